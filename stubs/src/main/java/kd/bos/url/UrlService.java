// Stand-in of the platform: addresses of stored files. No file server runs here, so a file's address is its
// stored path.
package kd.bos.url;

public class UrlService {

    public static String getAttachmentFullUrl(String path) {
        return path;
    }

    /** The server part in front of a stored path in a full address: none here. */
    public static String getAttachmentPrefixUrl(String url) {
        return "";
    }
}
