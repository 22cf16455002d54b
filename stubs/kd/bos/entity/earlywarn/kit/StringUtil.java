package kd.bos.entity.earlywarn.kit;

/** Stand-in for the platform's early-warning string helper. */
public class StringUtil {

    /** Null, empty or whitespace-only text is blank. */
    public static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }
}
