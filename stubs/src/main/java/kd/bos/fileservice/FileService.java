// Stand-in of the platform: the file service. It keeps uploaded and generated files in memory by URL.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.fileservice.extension.FileServiceExt;

public final class FileService {
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();
    /** The attachment file service. */
    static final FileService INSTANCE = new FileService();

    private FileService() {
    }

    /**
     * Stores the item's content at its path, the URL it is served under. Where a file is there and
     * the item asks for a new file, the content goes to the path with "(n)" added.
     */
    public String upload(FileItem item) {
        try {
            byte[] content = item.getInputStream().readAllBytes();
            synchronized (FileService.class) {
                String path = item.getPath();
                for (int n = 1; item.isCreateNewFileWhenExists() && FILES.containsKey(path); n++) {
                    path = item.getPath() + "(" + n + ")";
                }
                FILES.put(path, content);
                return path;
            }
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    public InputStream getInputStream(String url) {
        return new ByteArrayInputStream(download(url));
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }

    /** Stores a file and gives the URL it is served under. */
    public static synchronized String upload(String fileName, byte[] content) {
        String url = "fileservice/" + (FILES.size() + 1) + "/" + fileName;
        FILES.put(url, content.clone());
        return url;
    }

    /** Stores a file under a given URL (a seeded file). */
    public static synchronized void store(String url, byte[] content) {
        FILES.put(url, content.clone());
    }

    /** The content of a stored file. */
    public static synchronized byte[] download(String url) {
        byte[] content = FILES.get(url);
        if (content == null) {
            throw new IllegalArgumentException("The file service holds no file " + url);
        }
        return content.clone();
    }

    /** Forgets every file (a new run of the stand-in). */
    public static synchronized void reset() {
        FILES.clear();
    }
}
