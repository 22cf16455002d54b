/** Stand-in for the platform's temp-file cache: files kept for a time, reachable by http URL. */
package kd.bos.cache;

import java.io.InputStream;

public interface TempFileCache {

    /** Keeps the bytes for timeoutSeconds and returns the http URL that serves them. */
    String saveAsUrl(String fileName, byte[] data, int timeoutSeconds);

    /** Whether the URL (or its id) names a temp file that has not expired. */
    boolean exists(String url);

    /** The temp file's content, or null when absent or expired. */
    InputStream getInputStream(String url);
}
