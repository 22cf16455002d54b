package kd.bos.servicehelper.parameter;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Stand-in for the platform's public system parameters: read from stored rows of
 * "bos_public_param" with fields "key" (a parameter name or a settings form id) and "value"
 * (text; for a form id, a JSON object of its settings).
 */
public class SystemParamServiceHelper {

    public static final String PARAM_ENTITY = "bos_public_param";

    /** The stored text of one public parameter, or null. */
    public static Object loadPublicParameterFromCache(String key) {
        return value(key);
    }

    /** The settings stored under a form id, as a map; empty when none are stored. */
    public static Map<String, Object> loadPublicParametersFromCache(String formId) {
        String text = value(formId);
        Map<String, Object> result = new LinkedHashMap<String, Object>();
        if (text != null && !text.trim().isEmpty()) {
            JSONObject json = JSON.parseObject(text);
            if (json != null) {
                result.putAll(json);
            }
        }
        return result;
    }

    private static String value(String key) {
        if (key == null) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(PARAM_ENTITY, "key,value",
                new QFilter[]{new QFilter("key", "=", key)});
        if (rows == null || rows.isEmpty()) {
            return null;
        }
        return rows.get(0).getString("value");
    }
}
