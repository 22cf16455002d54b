/** Stand-in for the platform's factory of the attachment-path decoder. */
package kd.bos.fileservice.path;

public class DecodeFileFactory {

    private static final DecodeFileService SERVICE = new DecodeFileService();

    public static DecodeFileService getDecodeService() {
        return SERVICE;
    }
}
