/*
 * Extends commons-collections MapUtils with a lookup that tries several keys of a fastjson object
 * in turn, and with an isNotEmpty overload for values of unknown type.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Map;

public class MapUtils extends org.apache.commons.collections.MapUtils {
    /**
     * 解析JSON，多键值依次获取
     */
    public static <T> T getJSONValue(JSONObject invoiceJson, Object defValue, Class<T> clazz, String... keys) {
        T value;
        // Keys are tried in order: a missing value, or one that fails to convert, moves on to the
        // next key. When none succeeds, defValue is returned, cast unchecked to T.
        for (String key : keys) {
            try {
                // Taken when clazz is BigDecimal or a supertype such as Number or Object. Example:
                // "¥ 12.50" becomes 12.50; text that is still not a number throws inside the try,
                // and the next key is tried.
                if (clazz.isAssignableFrom(BigDecimal.class)) {
                    // 解析金额，去除¥符号
                    String str = invoiceJson.getString(key);
                    if (str == null) {
                        continue;
                    }
                    str = str.replace("¥", "").trim();
                    //noinspection unchecked
                    return (T) new BigDecimal(str);
                }
                value = invoiceJson.getObject(key, clazz);
                if (value == null) {
                    continue;
                }
                return value;
            } catch (Exception ignored) {
            }
        }
        // 未找到值，返回默认值
        //noinspection unchecked
        return (T) defValue;
    }

    public static boolean isNotEmpty(Object obj) {
        // true only for a non-empty Map; null and every other type give false. The cast sends the
        // call to the inherited Map overload.
        return obj instanceof Map && isNotEmpty((Map<?, ?>) obj);
    }
}
