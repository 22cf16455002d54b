/*
 * Decides, as each form opens, whether opening may go on, and cancels it with a localized message
 * otherwise. preOpenForm tries these in order: a per-tenant configured bypass value, then a
 * platform license group with a positive count and a future expiry. Failing those, it reads a
 * license JSON from the cache, or decodes one from local config. That JSON must have resource
 * RESOURCE_SYS and a start/end window that contains now. The decoded JSON is kept in the cache
 * under BDS_LICENSE_KEY for later opens. The two platform lookups turn exceptions into -1 or null.
 */
package kd.imc.bds.common.license;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.util.StringUtils;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MD5;
import kd.imc.bds.common.utils.license.MachineLicenseUtil;

/**
 * 许可相关方法
 *
 *
 */
public class LicenseService {
    private static Log LOGGER = LogFactory.getLog(LicenseService.class);

    /** 影像系统_标准 **/
    public static final String RESOURCE_SYS = "1";

    /** 财务云_标准 **/
    public static final String RESOURCE_SDJ = "0";

    public static final String BDS_LICENSE_KEY = "bds_license";

    /**
     * 打开页面前校验影像许可，无有效许可时取消打开
     * 
     * @param e
     */
    public static void preOpenForm(PreOpenFormEventArgs e) {

        // Set before any check, so the show parameter carries isIgnoreLicense true even when the
        // open is later cancelled.
        e.getFormShowParameter().setCustomParam("isIgnoreLicense", Boolean.TRUE);
        // 配置值与租户标识摘要一致时跳过许可校验
        RequestContext request = RequestContext.get();
        String tenantId = request.getTenantId();
        String configValue = ImcConfigUtil.getValue("bds_config", "bds_permission");
        // The expected value is the MD5 hex of the tenant id plus a fixed suffix. A configured
        // bds_permission equal to it ends the check with no cancellation.
        String key = MD5.md5Hex(tenantId + "28880808");
        if (!StringUtils.isEmpty(configValue) && configValue.equals(key)) {
            return;
        }
        // A valid platform license group also skips every JSON check below.
        if (hasCosmicBdsLicense()) {
            return;
        }
        // 获取缓存中的影像许可
        String bdsLicenseStr = CacheHelper.get(BDS_LICENSE_KEY);
        JSONObject bdsLicense = null;
        if (StringUtils.isNotEmpty(bdsLicenseStr)) {
            bdsLicense = JSONObject.parseObject(bdsLicenseStr);
        }
        // An empty cache string or an empty parsed object both fall back to the local config
        // value.
        if (bdsLicense == null || bdsLicense.isEmpty()) {
            // 缓存中没有时读取本地配置的许可
            String localLicense = ImcConfigUtil.getBdsConfigValue("sys_license");
            if (StringUtils.isEmpty(localLicense)) {
                setCancel(e, ResManager.loadKDString("无影像许可，请购买许可或联系管理员。", "LicenseService_1", "imc-bds-common", new Object[0]));
                return;
            }
            // The second argument is passed as true to the decoder. A null or empty result is
            // rejected just below.
            bdsLicense = MachineLicenseUtil.getLicenseDetail(localLicense, true);
        }
        if (bdsLicense == null || bdsLicense.isEmpty()) {
            setCancel(e, ResManager.loadKDString("影像许可信息为空，请购买许可或联系管理员。", "LicenseService_2", "imc-bds-common", new Object[0]));
            return;
        }
        LOGGER.info("【影像许可】，当前影像许可：" + bdsLicense.toJSONString());
        String resource = bdsLicense.getString("resource");
        if (!RESOURCE_SYS.equals(resource)) {
            setCancel(e, ResManager.loadKDString("非影像系统许可，请购买许可或联系管理员。", "LicenseService_3", "imc-bds-common", new Object[0]));
            return;
        }
        // Both dates are required, and start may equal end but not follow it.
        Date start = bdsLicense.getDate("start");
        Date end = bdsLicense.getDate("end");
        if (start == null || end == null) {
            setCancel(e, ResManager.loadKDString("当前许可无起止时间，请联系管理员。", "LicenseService_4", "imc-bds-common", new Object[0]));
            return;
        }
        if (start.after(end)) {
            setCancel(e, ResManager.loadKDString("许可起止时间错误，请联系管理员。", "LicenseService_5", "imc-bds-common", new Object[0]));
            return;
        }
        if (new Date().before(start)) {
            setCancel(e, ResManager.loadKDString("当前未到许可时间%1$s，请联系管理员。", "LicenseService_6", "imc-bds-common", new Object[]{DateUtils.format(start)}));
            return;
        }
        // The end date is extended by one day. When end holds a midnight, forms keep opening
        // through that whole day and are refused only after the next midnight.
        if (new Date().after(DateUtils.addDay(end, 1))) {
            setCancel(e, ResManager.loadKDString("当前许可已过期【%1$s】，请及时续费或联系管理员。", "LicenseService_7", "imc-bds-common", new Object[]{DateUtils.format(end)}));
        }
        // Writes the cache only when it held no usable license, that is, when the license came
        // from local config. Otherwise the cached entry is left as is.
        if (StringUtils.isEmpty(bdsLicenseStr)
                || JSONObject.parseObject(bdsLicenseStr) == null
                || JSONObject.parseObject(bdsLicenseStr).isEmpty()) {
            CacheHelper.put(BDS_LICENSE_KEY, bdsLicense.toJSONString(), 86400);
        }
    }

    public static boolean hasCosmicBdsLicense() {
        Date expire = getCosmicLicenseExpire(2286263435035459584L);
        int number = getCosmicLicenseNumber(2286263435035459584L);
        // A count of -1 or a null expiry from a failed lookup makes this false, as does an expiry
        // that is not after now.
        boolean hasLicense = number > 0 && expire != null && expire.after(new Date());
        LOGGER.info("影像许可校验结果 expire:{} number:{} hasLicense:{}", expire, number, hasLicense);
        return hasLicense;
    }

    /**
     * Logs any exception from the platform and returns -1, which callers read as no license.
     */
    public static int getCosmicLicenseNumber(Long groupId) {
        int number = -1;
        try {
            number = LicenseServiceHelper.getTotalNumber(groupId);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return number;
    }

    /**
     * Logs any exception from the platform and returns null, which hasCosmicBdsLicense treats as
     * no license.
     */
    public static Date getCosmicLicenseExpire(Long groupId) {
        Date expire = null;
        try {
            expire = LicenseServiceHelper.getExpireDateByGroup(groupId);
        } catch (Exception e) {
            LOGGER.error(e);
        }
        return expire;
    }

    /**
     * Cancels the open and attaches the message shown to the user.
     */
    private static void setCancel(PreOpenFormEventArgs e, String cancelMsg) {
        e.setCancel(true);
        e.setCancelMessage(cancelMsg);
    }
}
