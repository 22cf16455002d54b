/** Stand-in for the platform's file service (attachments): store, read, delete, preview. */
package kd.bos.fileservice;

import java.io.InputStream;
import java.util.Map;

public interface FileService {

    /** Stores the item's stream at its path and returns the stored path. */
    String upload(FileItem item);

    /** Content of a stored path (or file id); throws if there is none. */
    InputStream getInputStream(String path);

    void delete(String path);

    boolean exists(String path);

    /**
     * Preview of a file: keys PreviewParams.STATUS (status name) and PreviewParams.RESULT (stream);
     * Word files are converted to PDF.
     */
    Map<String, Object> preview(String fileName, String url, String userAgent);
}
