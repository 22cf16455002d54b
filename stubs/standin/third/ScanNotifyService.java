/**
 * Stand-in for a third party's notify service, the target that bds_config submit_notify_third (and the
 * other *_notify_third keys) name as "factory|third|ScanNotifyService|notify"; reached through
 * DispatchServiceHelper.invokeService. notify(map) records the call in the store (entity
 * third_notify_log: bill_ids, user_id, create_time) and answers success.
 */
package standin.third;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class ScanNotifyService {

    public static final String ENTITY = "third_notify_log";

    public Map<String, Object> notify(Map<String, Object> param) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        row.set("bill_ids", JSON.toJSONString(param.get("billId")));
        row.set("user_id", String.valueOf(param.get("currUserId")));
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        Map<String, Object> ret = new HashMap<>(2);
        ret.put("success", Boolean.TRUE);
        ret.put("id", row.getPkValue());
        return ret;
    }
}
