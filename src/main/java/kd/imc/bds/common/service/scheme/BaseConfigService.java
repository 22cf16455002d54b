/*
 * Runs one maintenance action chosen by the text of operaType, using param as its input, and
 * returns a text result that is logged on every call. The actions reset a migration batch and its
 * bills to the waiting state, read licence figures for a numeric param, or get, remove and put
 * string values in a named distributed cache whose region and key come from JSON in param.
 */
package kd.imc.bds.common.service.scheme;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.NewMigrationConstant;
import kd.imc.bds.common.license.LicenseService;

public class BaseConfigService {
    private static final Log logger = LogFactory.getLog(BaseConfigService.class);
    /**
     * operaType is turned into text with toString, so it must not be null, and a name that matches
     * no branch simply returns the empty string. ret stays empty for the batch reset, removeCache
     * and putCache, so only the licence and getCache actions give a value back.
     */
    public String opera(Object operaType, Object param) {
        String opera = operaType.toString();
        String ret = "";
        if ("newMigrationBatchInit".equals(opera)) {
            // A null or empty param makes the batch reset a no-op with an empty result.
            if (param == null || StringUtils.isEmpty(param.toString())) {
                // 不传参数不处理
            } else {
                JSONObject paramJ = JSONObject.parseObject(param.toString());
                String batchNo=paramJ.getString("batchNo");
                String imageNo=paramJ.getString("imageNo");
                // Without batchNo nothing is reset, even when imageNo is given.
                if (!StringUtils.isEmpty(batchNo)) {

                    // Bills are matched on migration_batch_no and the batch on its own billno,
                    // both equal to batchNo; imageNo narrows only the bill filter, so the batch
                    // record goes back to waiting even when a single image is reset.
                    QFilter billQf = new QFilter("migration_batch_no", "=", batchNo);
                    QFilter batchQf = new QFilter("billno", "=", batchNo);
                    if (StringUtils.isNotEmpty(imageNo)) {
                        billQf.and(new QFilter("image_no","=",imageNo));
                    }
                    DynamicObject[] billObjs = BusinessDataServiceHelper.load("bds_migration_bill",
                            "retry_times,syn_status,running_status",
                            billQf.toArray());
                    DynamicObject[] batchObjs = BusinessDataServiceHelper.load("bds_migration_batch",
                            "running_status",
                            batchQf.toArray());
                    if (billObjs != null && billObjs.length > 0 ) {
                        for (DynamicObject billObj : billObjs) {
                            // Each bill gets its retry count zeroed and both running and sync
                            // status set to the wait constants.
                            billObj.set("retry_times", 0);
                            billObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_WAIT);
                            billObj.set("syn_status", NewMigrationConstant.SYN_STATUS_WAIT);
                        }
                        // Saving happens only when rows were found, so an unknown batchNo loads
                        // and saves nothing.
                        SaveServiceHelper.save(billObjs);
                    }
                    if (batchObjs != null && batchObjs.length > 0) {
                        for (DynamicObject batchObj : batchObjs) {
                            batchObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_WAIT);
                        }
                        SaveServiceHelper.save(batchObjs);
                    }
                }

            }
        } else if ("licenseNum".equals(opera)) {
            // 查看license购买产品数量
            ret = "" + LicenseService.getCosmicLicenseNumber(Long.valueOf(Long.parseLong(param + "")));
        } else if ("licenseExpire".equals(opera)) {
            // 查看license到期时间
            ret = Optional.ofNullable(LicenseService.getCosmicLicenseExpire(Long.parseLong(param + "")))
                    .map(t -> new SimpleDateFormat("yyyyMMdd HH:mm:ss").format(t))
                    .orElse("null");
        } else if ("getCache".equals(opera)) {
            // param must be JSON whose ly member names the cache region and whose key member names
            // the entry; a missing entry comes back as a null result.
            JSONObject paramJson = JSONObject.parseObject(param.toString());
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(paramJson.getString("ly"));
            ret = (String)cache.get(paramJson.getString("key"));
        }else if ("removeCache".equals(opera)) {
            JSONObject paramJson = JSONObject.parseObject(param.toString());
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(paramJson.getString("ly"));
            cache.remove(paramJson.getString("key"));
        }else if ("putCache".equals(opera)) {
            JSONObject paramJson = JSONObject.parseObject(param.toString());
            DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(paramJson.getString("ly"));
            // The stored value is the val member read as text.
            cache.put(paramJson.getString("key"),paramJson.getString("val"));
        }
        logger.info("{} {} {}", opera, param, ret);
        return ret;
    }
}
