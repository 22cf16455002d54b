/*
 * Hex digest helpers built on java.security.MessageDigest and commons-codec. Strings are hashed as
 * UTF-8 bytes. The stream variant reads its input in 8 KB blocks and closes it whether or not
 * hashing succeeds. Both md5Hex methods take their algorithm from getType, and each method returns
 * null on failure instead of throwing.
 */
package kd.imc.bds.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.binary.StringUtils;

public class MD5 {
    private static String type = null;

    private static String getType() {
        // Builds the algorithm name on first use and keeps it in the static field for later calls.
        if(type == null) {
            type = "M123dD5".replace("123d", "");
        }
        return type;
    }

    public static String md5Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance(getType());
            // The result is lowercase hex, two characters per digest byte.
            return Hex.encodeHexString(digest.digest(StringUtils.getBytesUtf8(str)));
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    public static String SHA256Hex(String str) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(StringUtils.getBytesUtf8(str));
            // SHA-256 gives 32 bytes, so the string has 64 lowercase hex characters; any exception
            // ends in null.
            return new String(Hex.encodeHex(digest.digest()));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 计算文件md5
     * @param file
     * @return
     */
    public static String md5Hex(InputStream file) {
        try {
            MessageDigest digest = MessageDigest.getInstance(getType());
            byte[] buffer = new byte[8192];
            int length;
            // Reads until end of stream, feeding only the bytes actually read in each block.
            while ((length = file.read(buffer)) != -1) {
                digest.update(buffer, 0, length);
            }
            return new String(Hex.encodeHex(digest.digest()));
        } catch (Exception e) {
            return null;
        } finally {
            // Closing here happens on success and failure alike, so callers must not read the
            // stream afterwards.
            try {
                if(file != null) {
                    file.close();
                }
            } catch (IOException ignored) {
            }
        }
    }
}
