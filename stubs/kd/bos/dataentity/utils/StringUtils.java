package kd.bos.dataentity.utils;

/** Stand-in for the platform's string helpers (null-safe; commons-lang3 semantics). */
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

    public static boolean isNotBlank(String s) {
        return !isBlank(s);
    }

    /** Null is blank; other values are blank when their text is. */
    public static boolean isNotBlank(Object o) {
        return o != null && !isBlank(o.toString());
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsAny(String s, String... candidates) {
        return org.apache.commons.lang3.StringUtils.equalsAny(s, candidates);
    }

    public static boolean contains(String s, String search) {
        return org.apache.commons.lang3.StringUtils.contains(s, search);
    }

    public static boolean isNumeric(String s) {
        return org.apache.commons.lang3.StringUtils.isNumeric(s);
    }

    public static String lowerCase(String s) {
        return s == null ? null : s.toLowerCase();
    }

    public static String substring(String s, int start, int end) {
        return org.apache.commons.lang3.StringUtils.substring(s, start, end);
    }

    public static String trim(String s) {
        return s == null ? null : s.trim();
    }
}
