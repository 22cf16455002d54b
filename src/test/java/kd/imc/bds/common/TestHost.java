/*
 * Gives each test a blank start: it clears the data store, the common cache and the cached config,
 * then builds a request context with a fixed tenant, account, user and org. saveConfig writes
 * config rows through Example.
 */
package kd.imc.bds.common;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.impl.DataStore;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 测试宿主：清空平台替身的数据与共享缓存，设置请求上下文，保存配置行。
 */
public class TestHost {

    public static RequestContext reset() {
        DataStore.clear();
        CacheFactory.getCommonCacheFactory().clear();
        ImcConfigUtil.removeCache(ImcConfigUtil.BDS_CONFIG);
        RequestContext ctx = RequestContext.create();
        ctx.setTenantId("tenant_test");
        ctx.setAccountId("account_test");
        // This user id is what bill logs later record as creater.
        ctx.setUserId("10001");
        ctx.setOrgId(100000L);
        return ctx;
    }

    public static DynamicObject saveConfig(String type, String key, String value) {
        return Example.saveConfig(type, key, value);
    }
}
