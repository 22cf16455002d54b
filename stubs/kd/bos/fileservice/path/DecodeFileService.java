/**
 * Stand-in for the platform's attachment-path decoder: paths arrive URL-encoded and are decoded;
 * stored files are kept unencrypted, so streams pass through.
 */
package kd.bos.fileservice.path;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class DecodeFileService {

    public String getDecodeFilePath(String path) {
        if (path == null || path.indexOf('%') < 0) {
            return path;
        }
        try {
            return URLDecoder.decode(path, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return path;
        }
    }

    public InputStream getDecodeFileStream(InputStream in) {
        return in;
    }
}
