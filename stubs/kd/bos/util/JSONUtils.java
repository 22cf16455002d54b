package kd.bos.util;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

/**
 * Stand-in for the platform's JSON helper: reads JSON text into the given type. Objects become
 * ordered maps (nested ones too) and arrays lists, as a plain data binder gives them.
 */
public class JSONUtils {

    /** Null for blank text; IOException for text that is not JSON of that type. */
    public static <T> T cast(String json, Class<T> clazz) throws IOException {
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            Object plain = plain(JSON.parse(json, Feature.OrderedField));
            if (plain == null) {
                return null;
            }
            if (clazz.isInstance(plain)) {
                return clazz.cast(plain);
            }
            return JSON.parseObject(json, clazz);
        } catch (JSONException e) {
            throw new IOException(e.getMessage(), e);
        } catch (ClassCastException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private static Object plain(Object value) {
        if (value instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : ((JSONObject) value).entrySet()) {
                map.put(e.getKey(), plain(e.getValue()));
            }
            return map;
        }
        if (value instanceof JSONArray) {
            List<Object> list = new ArrayList<Object>();
            for (Object item : (JSONArray) value) {
                list.add(plain(item));
            }
            return list;
        }
        return value;
    }
}
