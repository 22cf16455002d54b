/*
 * Decrypts a Base64 license blob with AES-128-GCM in one pass. It decodes the text, splits off the
 * IV, derives the key from the passphrase, and lets GCM check the tag while decrypting. Failures
 * from bad input, a wrong passphrase or altered data all leave as IllegalArgumentException, so
 * callers need to catch only one type.
 */
package kd.imc.bds.common.utils.license;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128-GCM 解密，用于读取绑定机器码的许可（只有解密，不含加密）
 * <p>
 * The cipher text is Base64 (URL-safe or standard alphabet) of a 12-byte IV followed by the
 * encrypted bytes and the 16-byte GCM tag. The 128-bit key is the first 16 bytes of the SHA-256
 * digest of the passphrase in UTF-8. A wrong passphrase fails the tag check.
 */
public class AESGCM128 {

    private static final String CIPHER_ALGORITHM = "AES/GCM/NoPadding";

    private static final int IV_LENGTH = 12;

    private static final int TAG_BITS = 128;

    private static final int KEY_LENGTH = 16;

    /**
     * 解密，失败（格式错误、口令不符、数据被改）时抛 IllegalArgumentException
     */
    public static String decrypt(String cipherText, String passphrase) {
        if (cipherText == null || cipherText.trim().isEmpty() || passphrase == null) {
            throw new IllegalArgumentException("许可密文或口令为空");
        }
        byte[] data = RSAUtil.decodeBase64(cipherText);
        // At least one byte beyond the 12-byte IV and the 16-byte tag is required, so 28 or fewer
        // decoded bytes are refused before any cipher is built.
        if (data.length <= IV_LENGTH + TAG_BITS / 8) {
            throw new IllegalArgumentException("许可密文长度不足");
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(passphrase),
                    new GCMParameterSpec(TAG_BITS, data, 0, IV_LENGTH));
            // The tag sits at the end of the passed range. doFinal checks it and throws, returning
            // no plaintext, when the check fails.
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("AES-GCM解密失败", e);
        }
    }

    private static SecretKeySpec deriveKey(String passphrase) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(passphrase.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(digest, KEY_LENGTH), "AES");
    }
}
