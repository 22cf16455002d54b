package kd.bos.util;

/** Stand-in for the platform's other string helpers (null-safe). */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static boolean isBlank(String s) {
        return org.apache.commons.lang3.StringUtils.isBlank(s);
    }

    public static boolean isNumeric(String s) {
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }
}
