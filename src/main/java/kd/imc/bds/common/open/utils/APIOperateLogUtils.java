/*
 * Writes request and result records to bds_api_operate_log in two steps. recordOperateLog creates
 * a row, or reloads the existing one, then saves it and puts its key into params and into
 * params.data. recordOperateLogResult reads that key and adds the timing and the response JSON.
 * Both calls must use the same params object, and the first must run before the second, or the
 * second finds no key and does nothing.
 */
package kd.imc.bds.common.open.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class APIOperateLogUtils {

    /**
     * 记录日志
     */
    public static void recordOperateLog(JSONObject params, String bdsBillId, String operateType, String scanBillNo) {
        DynamicObject apiLog = null;
        // If operateLogId is already present, an earlier call saved a row, so that row is updated
        // instead of a new one being created.
        if (params.get("operateLogId") != null) {
            apiLog = BusinessDataServiceHelper.loadSingle(params.get("operateLogId"), "bds_api_operate_log");
        } else {
            apiLog = BusinessDataServiceHelper.newDynamicObject("bds_api_operate_log");
        }
        apiLog.set("createtime", new Date());
        apiLog.set("image_no", scanBillNo);
        apiLog.set("opeate_type", operateType);
        String content = params.toJSONString();
        // The content field keeps at most the first 255 characters, while content_tag keeps the
        // full text. For example, a 300-character JSON is cut to 255 here.
        apiLog.set("content", content.length() > 255 ? content.substring(0, 255) : content);
        apiLog.set("content_tag", content);
        apiLog.set("bdsbillid", bdsBillId);
        apiLog.set("traceid", RequestContext.get().getTraceId());

        Object[] save = SaveServiceHelper.save(new DynamicObject[] {apiLog});
        if (save != null && save.length > 0) {
            params.put("operateLogId", ((DynamicObject)save[0]).getPkValue());
            if (params.getJSONObject("data") != null) {
                params.getJSONObject("data").put("operateLogId", ((DynamicObject)save[0]).getPkValue());
            }
        }
    }

    /**
     * 记录结果
     */
    public static void recordOperateLogResult(JSONObject params, Date beginTime, Date endTime, String json) {
        Object pkid = params.get("operateLogId");
        // When a data object exists, its operateLogId replaces the top-level one, even if that
        // leaves pkid null.
        if (params.getJSONObject("data") != null)
            pkid = params.getJSONObject("data").get("operateLogId");
        if (pkid == null)
            return;
        DynamicObject apiLog = BusinessDataServiceHelper.loadSingle(pkid, "bds_api_operate_log");
        apiLog.set("begin_time", beginTime);
        apiLog.set("end_time", endTime);
        apiLog.set("json_tag", json);
        Object[] save = SaveServiceHelper.save(new DynamicObject[] {apiLog});
        if (save != null && save.length > 0) {
            if (params.getJSONObject("data") != null)
                params.getJSONObject("data").put("operateLogId", ((DynamicObject)save[0]).getPkValue());
        }
    }

}
