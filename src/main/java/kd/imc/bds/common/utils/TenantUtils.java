/*
 * Resolves an organization id from request parameters in a fixed order. An explicit non-zero orgId
 * wins first, then fapplyOrganizationCode if it is itself an existing bos_org id, then a lookup by
 * org number or tax number, and finally the logged-in org. When it falls back to the logged-in
 * org, getOrgId(JSONObject) writes ORG_ID_FROM="ctx" into the JSON it was given. The
 * three-argument overload builds that JSON and copies the marker into its result, so callers can
 * tell where the id came from.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 *
 *          获取组织工具类
 */
public class TenantUtils {

    private static final Log logger = LogFactory.getLog(TenantUtils.class);

    /**
     * Key of the source marker; the only value ever written under it is "ctx".
     */
    public static final String ORG_ID_FROM = "ORG_ID_FROM";

    public static final String ORG_ID = "orgId";

    /**
     * In the returned object, ORG_ID_FROM is null unless the id came from the request context.
     */
    public static JSONObject getOrgId(Long orgId, String taxNo, String orgNum) {
        JSONObject param = new JSONObject(3);
        param.put(ORG_ID, orgId);
        param.put("taxNo", taxNo);
        param.put("fapplyOrganizationCode", orgNum);
        JSONObject retJson = new JSONObject(2);
        retJson.put(ORG_ID, getOrgId(param));
        retJson.put(ORG_ID_FROM, param.getString(ORG_ID_FROM));
        return retJson;
    }

    /**
     * 获取组织id
     *
     * @param paramsJson
     * @return
     */
    public static Long getOrgId(JSONObject paramsJson) {
        Long orgId = paramsJson.getLong("orgId");
        // Zero counts as absent, the same as null.
        if (orgId != null && orgId != 0L) {
            return orgId;
        }
        String taxNo = paramsJson.getString("taxNo");
        String orgNum = paramsJson.getString("fapplyOrganizationCode");
        // A numeric code that matches an existing bos_org id is returned as that id before any
        // lookup by number.
        if (checkOrgId(orgNum)) {
            return Long.parseLong(orgNum);
        }
        if (StringUtils.isNotBlank(taxNo) || StringUtils.isNotBlank(orgNum)) {
            orgId = getOrgByNumberOrTaxNo(orgNum, taxNo);
            // getOrgByNumberOrTaxNo signals "not found" with 0.
            if (orgId != 0) {
                return orgId;
            }
        }
        // Writes into the caller's JSON, which is how the three-argument overload learns of the
        // fallback.
        paramsJson.put(ORG_ID_FROM, "ctx");
        Long loginOrgId = RequestContext.get().getOrgId();
        logger.info("当前登录组织 {}", loginOrgId);
        return loginOrgId;
    }

    /**
     * Returns false for an empty string, for non-numeric input, and for a failed query, because
     * the parse and the exists call share one catch.
     */
    public static boolean checkOrgId(String orgIdStr) {
        logger.info("检查组织id是否存在{}", orgIdStr);
        if (StringUtils.isNotEmpty(orgIdStr)) {
            try {
                long orgId = Long.parseLong(orgIdStr);
                QFilter filter = new QFilter("id", "=", orgId);
                return QueryServiceHelper.exists("bos_org", new QFilter[]{filter});
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * 获取组织id根据组织编码或者税号
     *
     * @param orgNumber
     * @param taxNo
     * @return
     */
    public static Long getOrgByNumberOrTaxNo(String orgNumber, String taxNo) {
        // Looks up by org number first, and uses the tax number only if that lookup finds nothing
        // or fails. Returns 0 when neither finds a positive id.
        logger.info("根据组织编码或者税号获取组织{},{}", orgNumber, taxNo);
        Long orgId = 0L;
        if (!StringUtils.isEmpty(orgNumber)) {
            try {
                QFilter filter = new QFilter("number", "=", orgNumber);
                // Fetches at most two keys, and only the first is used when several orgs share the
                // number.
                List<Object> pks = QueryServiceHelper.queryPrimaryKeys("bos_org", new QFilter[]{filter}, null, 2);
                if (!CollectionUtils.isEmpty(pks)) {
                    // The cast expects the bos_org primary key to be a Long.
                    orgId = (Long) pks.get(0);
                    return orgId;

                }
                logger.info("组织编码{}不存在", orgNumber);
            } catch (Exception e) {
                logger.info("组织编码{}查询组织失败:{}", orgNumber, e.getMessage());
            }

        }

        if (!StringUtils.isEmpty(taxNo)) {
            // The tax number is matched against the number field of bdm_enterprise_baseinfo.
            QFilter filter = new QFilter("number", "=", taxNo);
            DynamicObjectCollection collection = QueryServiceHelper.query("bdm_enterprise_baseinfo"
                    , "org_id"
                    , new QFilter[]{filter});
            if (!CollectionUtils.isEmpty(collection)) {
                // org_id is converted through BigDecimalUtil, and a non-positive result falls
                // through to the final 0. This query has no try/catch, unlike the number lookup,
                // so its exceptions reach the caller.
                orgId = BigDecimalUtil.transDecimal(collection.get(0).get("org_id")).longValue();
                if (orgId > 0L)
                    return orgId;
            }
            logger.info("税号没有对应组织:{}", taxNo);
        }

        return 0L;
    }
}
