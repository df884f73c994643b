// Stand-in of the platform: the file service. It keeps uploaded and generated files in memory by URL.
package kd.bos.fileservice;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FileService {
    private static final Map<String, byte[]> FILES = new LinkedHashMap<>();

    private FileService() {
    }

    /** Stores a file and gives the URL it is served under. */
    public static synchronized String upload(String fileName, byte[] content) {
        String url = "fileservice/" + (FILES.size() + 1) + "/" + fileName;
        FILES.put(url, content.clone());
        return url;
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
