/*
 * Stores request parameters in CacheHelper under a random event code and reads them back by that
 * code. A later request can then pass the short code instead of the full JSON.
 */
package kd.imc.bds.common.open.utils;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.UUID;

public class EventCodeUtils {

    public static final String PARAM_KEY = "eventCode";

    public static String getEventCode(JSONObject paramsJSON) {
        String eventCode = UUID.randomUUIDZero();
        CacheHelper.put(PARAM_KEY+eventCode, paramsJSON.toJSONString(), 2*60*60);
        return eventCode;
    }


    public static JSONObject getParam4EventCode(String eventCode) {
        String paramsStr = CacheHelper.get(PARAM_KEY+eventCode);
        // A missing or blank entry returns null.
        if(StringUtils.isNotBlank(paramsStr)) {
            return JSONObject.parseObject(paramsStr);
        }
        return null;
    }



}
