// Stand-in of the platform: the file services; the attachment file service is the in-memory one.
package kd.bos.fileservice;

public class FileServiceFactory {

    public static FileService getAttachmentFileService() {
        return FileService.INSTANCE;
    }
}
