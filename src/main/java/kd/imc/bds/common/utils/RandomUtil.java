/*
 * Builds random strings from a 62-character alphabet of letters and digits. Each character is
 * drawn independently from one shared SecureRandom instance.
 */
package kd.imc.bds.common.utils;

import java.security.SecureRandom;

/**
 * 随机字符串工具类
 */
public class RandomUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 生成指定长度的随机字符串，只含大小写字母和数字，可直接用作文件名
     */
    public static String generateRandomString(int length) {
        // A length of 0 or less gives an empty string.
        StringBuilder builder = new StringBuilder(Math.max(length, 0));
        for (int i = 0; i < length; i++) {
            // nextInt(62) returns 0 to 61, so every alphabet index is reachable with equal chance.
            builder.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return builder.toString();
    }
}
