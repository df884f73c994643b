// Stand-in of the platform: file paths; stored paths are their own real paths here.
package kd.bos.fileservice.path;

public class FilePath {

    public String getRealPath(String path) {
        return path;
    }
}
