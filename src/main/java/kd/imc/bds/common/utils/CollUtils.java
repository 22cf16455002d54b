/*
 * Null-tolerant emptiness and size checks for collections, plus a general isNotEmpty that
 * dispatches on the runtime type. The overload is chosen by static type: an argument declared as a
 * Collection goes to the Collection version, and one declared as Object goes to the general one.
 * Both give the same answer for collections.
 */
package kd.imc.bds.common.utils;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

/**
 * 集合工具类，null 视为空
 */
public class CollUtils {

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.isEmpty();
    }

    public static boolean isNotEmpty(Collection<?> coll) {
        return !isEmpty(coll);
    }

    /**
     * 判断任意对象非空：集合、Map、数组看元素个数，字符串看长度，其它对象非 null 即非空
     */
    public static boolean isNotEmpty(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Collection) {
            return !((Collection<?>) obj).isEmpty();
        }
        if (obj instanceof Map) {
            return !((Map<?, ?>) obj).isEmpty();
        }
        if (obj.getClass().isArray()) {
            return Array.getLength(obj) > 0;
        }
        if (obj instanceof CharSequence) {
            return ((CharSequence) obj).length() > 0;
        }
        // Any other object, such as the number 0 or Boolean.FALSE, counts as non-empty.
        return true;
    }

    /**
     * 集合大小，null 为 0
     */
    public static int size(Collection<?> coll) {
        return coll == null ? 0 : coll.size();
    }
}
