/*
 * Turns a Base64 X.509 public-key text into an RSAPublicKey and uses that key to decrypt Base64
 * cipher text block by block, returning the UTF-8 plain text. getPublicKey and publicDecrypt both
 * go through decodeBase64, so keys and data may each use either Base64 alphabet. The key returned
 * by getPublicKey is the one publicDecrypt expects.
 */
package kd.imc.bds.common.utils.license;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

/**
 * RSA 公钥解密，用于读取许可内容（只有解密校验，不含加密与私钥）
 */
public class RSAUtil {

    private static final String KEY_ALGORITHM = "RSA";

    /**
     * PKCS#1 v1.5 填充：公钥解密即校验私钥签出的数据块
     */
    private static final String CIPHER_ALGORITHM = "RSA/ECB/PKCS1Padding";

    /**
     * 由 X.509 编码的 Base64 公钥文本得到公钥，URL 安全字母表与标准字母表均可，补位可省略
     */
    public static RSAPublicKey getPublicKey(String publicKey) throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] keyBytes = decodeBase64(publicKey);
        KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
        return (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(keyBytes));
    }

    /**
     * 公钥解密：密文为 Base64 文本，按密钥长度分段解密后以 UTF-8 还原明文
     * <p>
     * A 512-bit key reads the cipher text in 64-byte blocks. Any failure (bad Base64, a block
     * that was not made with the matching private key) throws IllegalArgumentException, so the
     * caller can fall back to another key.
     */
    public static String publicDecrypt(String data, RSAPublicKey publicKey) {
        if (data == null || publicKey == null) {
            throw new IllegalArgumentException("解密内容或公钥为空");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, publicKey);
            byte[] cipherBytes = decodeBase64(data);
            // Block size is the modulus length rounded up to whole bytes: 512 bits gives (512+7)/8
            // = 64, and 2048 bits gives 256. A 128-byte input under a 512-bit key is therefore
            // read as two blocks.
            int blockSize = (publicKey.getModulus().bitLength() + 7) / 8;
            if (cipherBytes.length == 0 || cipherBytes.length % blockSize != 0) {
                throw new IllegalArgumentException("密文长度" + cipherBytes.length + "不是分段长度" + blockSize + "的整数倍");
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream(cipherBytes.length);
            for (int offset = 0; offset < cipherBytes.length; offset += blockSize) {
                // doFinal returns the cipher to its initialised state, so the same instance can
                // decrypt each block in turn.
                out.write(cipher.doFinal(cipherBytes, offset, blockSize));
            }
            // Bytes from all blocks are joined before the UTF-8 decode, so a multi-byte character
            // split across two blocks still comes out whole.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IOException e) {
            // IOException is caught only because OutputStream.write(byte[]) declares it. Both
            // kinds are rethrown as IllegalArgumentException with the cause kept.
            throw new IllegalArgumentException("RSA公钥解密失败", e);
        }
    }

    /**
     * 兼容 URL 安全与标准两种 Base64 字母表
     */
    static byte[] decodeBase64(String text) {
        // Mapping '+' and '/' to '-' and '_' folds the standard alphabet into the URL-safe one, so
        // the URL decoder accepts both. Trimming first drops surrounding whitespace and line ends.
        String normalized = text.trim().replace('+', '-').replace('/', '_');
        return Base64.getUrlDecoder().decode(normalized);
    }
}
