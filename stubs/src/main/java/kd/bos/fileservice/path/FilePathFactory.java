// Stand-in of the platform: the file path service.
package kd.bos.fileservice.path;

public class FilePathFactory {

    public static FilePath getFilePath() {
        return new FilePath();
    }
}
