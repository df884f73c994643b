// Stand-in of the platform: a cache of temporary files, each reachable by URL until it times out (never, here).
// Their URLs name the cache ("tempfile/..."), as the platform's do; the stand-in file service holds their content.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.UUID;

import kd.bos.fileservice.FileService;

public class TempFileCache {

    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(FileService.download(url));
    }

    /** Drops the temporary file (the stand-in file service keeps it). */
    public void remove(String url) {
    }

    public String saveAsUrl(String fileName, InputStream in, int timeout) {
        try {
            String url = "tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + fileName;
            FileService.store(url, in.readAllBytes());
            return url;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
