/*
 * Stand-in for the platform's JSON serialization (through fastjson). A DynamicObject is written as
 * an object of its properties.
 */
package kd.bos.dataentity.serialization;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.JSONSerializer;
import com.alibaba.fastjson.serializer.ObjectSerializer;
import com.alibaba.fastjson.serializer.SerializeConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;

public class SerializationUtils {
    private static final SerializeConfig CONFIG = new SerializeConfig();

    static {
        CONFIG.put(DynamicObject.class, new ObjectSerializer() {
            @Override
            public void write(JSONSerializer serializer, Object object, Object fieldName, Type fieldType,
                              int features) throws IOException {
                if (object == null) {
                    serializer.writeNull();
                    return;
                }
                DynamicObject d = (DynamicObject) object;
                Map<String, Object> m = new LinkedHashMap<>();
                for (String n : d.propertyNames()) {
                    m.put(n, d.get(n));
                }
                serializer.write(m);
            }
        });
    }

    private SerializationUtils() {
    }

    public static String toJsonString(Object obj) {
        return JSON.toJSONString(obj, CONFIG, SerializerFeature.DisableCircularReferenceDetect);
    }

    public static <T> T fromJsonString(String json, Class<T> type) {
        return JSON.parseObject(json, type);
    }
}
