package kd.bos.dataentity.resource;

import java.util.IllegalFormatException;

/**
 * Stand-in for the platform's resource manager: returns the given text (one language), formatted
 * with String.format when arguments are given.
 */
public class ResManager {

    /**
     * resourceId and project are never read here, unlike the platform, which uses them to look up
     * the text in the user's language.
     */
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        if (text == null || args == null || args.length == 0) {
            return text;
        }
        try {
            return String.format(text, args);
        } catch (IllegalFormatException e) {
            return text;
        }
    }
}
