/*
 * Looks up the credentials for an open-platform client id and returns them as a map with keys
 * orgId, clientId, clientSecret and encryptKey. Only enabled rows with a matching client_id count.
 * The per-organisation entity er_bd_kdinvoicecloudcfg is tried first, and the group entity
 * er_bd_kdinvoicecloudcfgct only when that query returns nothing. If neither has a row, the
 * returned map is empty.
 */
package kd.imc.bds.common.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class InvoiceCloudCfgUtils {

    /**
     * 获取云定制-开放平台参数-参数配置界面的clientid配置
     *
     * @param clientId
     * @return
     */
    public static Map<String, String> getClient(String clientId) {
        Map<String, String> client = new HashMap<>(4);
        boolean enable = true;
        QFilter filter = new QFilter("client_id", "=", clientId);
        QFilter enableQFilter = new QFilter("enable", "=", enable);
        // When several enabled rows share the client id, only the first row of the result is used.
        DynamicObjectCollection configResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfg", "id,org,taxregnum,firmname,client_id,client_secret,encrypt_key", new QFilter[]{enableQFilter, filter});
        if (configResult != null && !configResult.isEmpty()) {
            // 配置信息优先级：单组织配置有值使用单组织配置
            DynamicObject obj = configResult.get(0);
            // Here orgId comes from the org field; the group branch takes it from createorg
            // instead.
            client.put("orgId", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(obj.get("org"))));
            // String.valueOf renders a null column as the text "null" rather than leaving the key
            // out.
            client.put("clientId", String.valueOf(obj.get("client_id")));
            client.put("clientSecret", String.valueOf(obj.get("client_secret")));
            client.put("encryptKey", String.valueOf(obj.get("encrypt_key")));
            return client;
        } else {
            // 单组织未查询到结果集时，使用集团配置
            DynamicObjectCollection groupResult = QueryServiceHelper.query("er_bd_kdinvoicecloudcfgct", "client_id,client_secret,encrypt_key,createorg,taxregnum,firmname", new QFilter[]{enableQFilter, filter});
            if (groupResult != null && !groupResult.isEmpty()) {
                DynamicObject obj = groupResult.get(0);
                client.put("orgId", String.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(obj.get("createorg"))));
                client.put("clientId", String.valueOf(obj.get("client_id")));
                client.put("clientSecret", String.valueOf(obj.get("client_secret")));
                client.put("encryptKey", String.valueOf(obj.get("encrypt_key")));
                return client;
            }
        }
        // Reached only when both queries find nothing, so callers get an empty map, never null.
        return client;
    }

}
