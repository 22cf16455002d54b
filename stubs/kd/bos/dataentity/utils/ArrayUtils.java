package kd.bos.dataentity.utils;

/** Stand-in for the platform's array helpers. */
public class ArrayUtils {

    /** The first index of the value in the array (equals, nulls allowed), or -1. */
    public static int indexOf(Object[] array, Object value) {
        if (array == null) {
            return -1;
        }
        for (int i = 0; i < array.length; i++) {
            if (value == null ? array[i] == null : value.equals(array[i])) {
                return i;
            }
        }
        return -1;
    }
}
