/*
 * Small helpers around fastjson: null-safe emptiness checks for lists, a walk over a JSONArray as
 * JSONObjects, and factories for empty JSON containers.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * @Description json工具
 */
public class JSONUtils {

    public static boolean isNotEmpty(List list) {
        return !isEmpty(list);
    }

    public static boolean isEmpty(List list) {
        // null and an empty list both count as empty.
        return list == null || list.isEmpty();
    }

    /**
     * 设置object的字段抽象，可以遍历jsonArray里边的object
     *
     * @param arr
     * @param consumer
     */
    public static void setJsonArr(JSONArray arr, Consumer<JSONObject> consumer) {
        if (arr == null) {
            return;
        }
        // Generates indexes 0 to size−1 and hands the element at each index, read with
        // getJSONObject, to the consumer in order; a null array does nothing.
        Stream.iterate(0, (t) -> t + 1)
                .limit(arr.size())
                .map(arr::getJSONObject)
                .forEach(consumer);
    }

    /**
     * 获取新的JSONArray,用于设置json
     *
     * @return
     */
    public static JSONArray newJsonArray() {
        return new JSONArray();
    }

    /**
     * 获取新的JSONObject,用于设置json
     *
     * @return
     */
    public static JSONObject newJsonObject() {
        return new JSONObject();
    }
}
