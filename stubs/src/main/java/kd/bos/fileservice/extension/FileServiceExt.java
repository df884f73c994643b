// Stand-in of the platform: the file service extension; stored paths are their own real paths here.
package kd.bos.fileservice.extension;

public class FileServiceExt {

    public String getRealPath(String path) {
        return path;
    }
}
