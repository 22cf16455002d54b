/** Stand-in for the platform's file-service factory: one attachment service on a local folder. */
package kd.bos.fileservice;

public class FileServiceFactory {

    private static volatile LocalFileService attachment;

    public static FileService getAttachmentFileService() {
        if (attachment == null) {
            synchronized (FileServiceFactory.class) {
                if (attachment == null) {
                    attachment = new LocalFileService();
                }
            }
        }
        return attachment;
    }
}
