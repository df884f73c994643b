// Stand-in of the platform: a cache of temporary files, each reachable by URL until it times out (never, here).
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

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
            return FileService.upload(fileName, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
