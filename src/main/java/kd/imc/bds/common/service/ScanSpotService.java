/*
 * Finds the scan spots set up for a user, reads the current user's default scan spot, and decides
 * whether a bill type and cost-bearing organisation may be scanned at a given scan spot. The
 * current user's id comes from RequestContext. getDefaultScanSpotId builds on getDefaultScanSpot,
 * getCurrentUserScanSpot builds on getScanSpotByUser, and allowScan loads its scan spot through
 * getScanSpotObj. showScanSpotSwitchView opens a modal form for switching scan spot and hands the
 * result back to the calling plugin through its close callback. The class holds no state apart
 * from the logger.
 */
package kd.imc.bds.common.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * 扫描点服务类
 */
public class ScanSpotService {
    /**
     * Only allowScan writes to this logger, to record why a scan was refused.
     */
    private static Log logger = LogFactory.getLog(ScanSpotService.class);

    /**
     * 查询用户扫描点
     *
     * @param userId 金蝶系统用户id
     */
    public static List<Long> getScanSpotByUser(Long userId) {
        // An empty list, not null, is returned for a null or zero user or when nothing matches, so
        // callers can iterate the result without a null check.
        List<Long> scanSpotIdList = new ArrayList<>();
        if (userId == null || userId == 0)
            return scanSpotIdList;

        // Matches configs whose user id, read through the org field, equals the given user and
        // whose enable flag is "1", so disabled configs are left out.
        QFilter userFilter = new QFilter("org.bos_user_id", "=", userId)
                .and(new QFilter("enable", "=", "1"));
        // Only the id column is queried, so the result holds plain rows, not full config objects.
        DynamicObjectCollection scanSpots = QueryServiceHelper.query("bds_scan_spot_config",
                "id",
                userFilter.toArray());
        if (scanSpots == null || scanSpots.isEmpty()) {
            return scanSpotIdList;
        }
        scanSpotIdList = scanSpots
                .stream()
                .map(t -> t.getLong("id"))
                .collect(Collectors.toList());
        return scanSpotIdList;
    }

    /**
     * The close callback is registered on the plugin under the same key as the form id, so the
     * plugin's close handler can tell this dialog apart; the current scan spot goes in as a custom
     * parameter so the form can mark it.
     */
    public static void showScanSpotSwitchView(AbstractFormPlugin plugin, Long currentScanSpot) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("bds_switch_scan_spot");
        showParameter.setCloseCallBack(new CloseCallBack(plugin, "bds_switch_scan_spot"));
        showParameter.setCustomParam("currentScanSpot", currentScanSpot);
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        plugin.getView().showForm(showParameter);
    }

    /**
     * 获取默认的扫描点对象
     */
    public static DynamicObject getDefaultScanSpot() {
        // An empty user id means the request has no logged-in user, and null is returned without
        // querying.
        String userId = RequestContext.get().getUserId();
        if (StringUtils.isEmpty(userId)) {
            return null;
        }
        QFilter userFilter = new QFilter("userfield", "=", Long.valueOf(userId));
        // The query gives no sort order, so if a user has several default records, which one comes
        // first depends on the load.
        DynamicObject[] defaultScanSpot = BusinessDataServiceHelper.load("bds_user_scan_spot",
                "scan_spot,userfield,modifytime,createtime", userFilter.toArray());

        if (defaultScanSpot == null || defaultScanSpot.length == 0) {
            return null;
        } else {
            return defaultScanSpot[0];
        }
    }

    /**
     * 获取默认的扫描点id
     */
    public static Long getDefaultScanSpotId() {
        DynamicObject defaultScanObj = getDefaultScanSpot();
        if (defaultScanObj == null) {
            return null;
        }
        // The dotted path reads the id of the scan spot that the default record points to.
        return defaultScanObj.getLong("scan_spot.id");
    }

    /**
     * 获取当前用户所拥有的扫描点
     */
    public static List<DynamicObject> getCurrentUserScanSpot() {
        String userId = RequestContext.get().getUserId();
        if (StringUtils.isEmpty(userId)) {
            return null;
        }
        // Reuses getScanSpotByUser, so only enabled configs are loaded; unlike that method, this
        // one returns null rather than an empty list when nothing is found.
        List<Long> scanSpotIds = getScanSpotByUser(Long.valueOf(userId));
        if (scanSpotIds == null || scanSpotIds.isEmpty()) {
            return null;
        }
        // Full config objects are loaded by primary key with the entity metadata, so entry
        // collections such as bill_types and cost_orgs are filled.
        DynamicObject[] scanSpotObjs = BusinessDataServiceHelper.load(
                scanSpotIds.toArray(),
                EntityMetadataCache.getDataEntityType("bds_scan_spot_config")
        );
        return Arrays.asList(scanSpotObjs);
    }

    /**
     * 根据扫描点id获取扫描点配置对象
     */
    public static DynamicObject getScanSpotObj(Long scanSpotId) {
        // A null id returns null without hitting the database.
        if (scanSpotId == null) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(
                scanSpotId,
                "bds_scan_spot_config"
        );
    }

    /**
     * 是否允许扫描
     *
     * @param billTypeId  单据类型id
     * @param orgId       费用承担组织id
     * @param scanSpotId  扫描点id
     */
    public static boolean allowScan(Long billTypeId, Long orgId, Long scanSpotId) {
        // Global switch: when the scan_spot_limit config is empty or "0", every call returns true
        // whatever its arguments.
        String scanSpotLimit = ImcConfigUtil.getValue("bds_config", "scan_spot_limit");
        if (StringUtils.isEmpty(scanSpotLimit) || "0".equals(scanSpotLimit)) {
            return true;
        }
        // With the limit on, a missing bill type, organisation or scan spot always refuses the
        // scan.
        if (billTypeId == null || orgId == null) {
            logger.info("【扫描点服务】-单据类型或扫描点为空");
            return false;
        }
        if (scanSpotId == null || scanSpotId == 0) {
            logger.info("【扫描点服务】-未配置扫描点");
            return false;
        }
        // 获取扫描点对象
        DynamicObject scanSpot = ScanSpotService.getScanSpotObj(scanSpotId);
        if (scanSpot == null) {
            logger.info("【扫描点服务】-找不到id为" + scanSpotId + "的扫描点");
            return false;
        }
        // 验证单据类型是否允许
        DynamicObjectCollection billTypeObjs = scanSpot.getDynamicObjectCollection("bill_types");
        if (billTypeObjs == null || billTypeObjs.isEmpty()) {
            logger.info("【扫描点服务】-id为" + scanSpotId + "的扫描点信息为空");
            return false;
        }
        boolean containBillType = false;
        for (DynamicObject billTypeObj : billTypeObjs) {
            if (billTypeObj == null) {
                continue;
            }
            // Null rows are skipped, and ids are compared with equals on Long values, not with ==.
            if (billTypeId.equals(billTypeObj.getDynamicObject("fbasedataid").getLong("id"))) {
                containBillType = true;
                break;
            }
        }
        if (!containBillType) {
            logger.info("【扫描点服务】-不存在id为" + billTypeId + "的单据类型");
            return false;
        }
        // 验证费用承担组织是否允许
        DynamicObjectCollection orgObjs = scanSpot.getDynamicObjectCollection("cost_orgs");
        if (orgObjs == null || orgObjs.isEmpty()) {
            logger.info("【扫描点服务】-不存在id为" + billTypeId + "费用承担组织");
            return false;
        }
        boolean containCostOrg = false;
        for (DynamicObject costOrgObj : orgObjs) {
            if (costOrgObj == null) {
                continue;
            }
            if (orgId.equals(costOrgObj.getDynamicObject("fbasedataid").getLong("id"))) {
                containCostOrg = true;
                break;
            }
        }
        if (!containCostOrg) {
            logger.info("【扫描点服务】-不存在id为" + orgId + "的费用承担组织");
            return false;
        }

        return true;
    }
}
