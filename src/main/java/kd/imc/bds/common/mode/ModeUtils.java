/*
 * Resolves image-mode settings for a bill by combining the per-organization bds_mode records with
 * the bill's scheme from SchemeConfigUtils. getMode loads enabled bds_mode rows that are global or
 * assigned to the organization, and keeps the row that getLevel ranks highest. The image-mode
 * method consults that record only under the legacy switch, and the submit methods only when the
 * scheme is the default one; otherwise the scheme decides. Further helpers turn an invoice-content
 * mask (bit 1 paper, bit 2 electronic) and an image-mode string into the sync decision and the
 * sign parameters of the image notification.
 */
package kd.imc.bds.common.mode;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * <p>影像模式工具类</p>
 *
 */
public class ModeUtils {

    private static Log LOGGER = LogFactory.getLog(ModeUtils.class);
    public static final String MODE_YES = "1";
    public static final String MODE_NO = "0";
    public static final String MODE_ELE = "3";
    public static final int PAPER = 0x01;
    public static final int ELE = 0x02;

    public static final String ATTACH_NEED_SIGN_YES = "1";
    public static final String ATTACH_NEED_SIGN_NO = "0";

    /**
     * Indexed by the invoice-content mask 0..3: masks 0, 1, 2 and 3 give "1", "0", "3" and "0";
     * because "0" appears twice, a reverse lookup of "0" lands on a single index.
     */
    private static final String [] CONTAIN_INV_ARR = new String[]{MODE_YES, MODE_NO, MODE_ELE, MODE_NO};

    /**
     * <p>根据 attachNeedSignFlag 获取 boolean 类型的是否需要签章</p>
     *
     * @param attachNeedSignFlag 影像模式值
     * @return boolean
     */
    public static boolean attachNeedSign(String attachNeedSignFlag) {
        // Only "1" counts as needing a sign; null or any other value gives false.
        return ATTACH_NEED_SIGN_YES.equals(attachNeedSignFlag);
    }

    /**
     * 设置单据是否需要签章
     * @param billObj 单据
     * @param scheme 方案
     */
    public static void setAttachNeedSignFlag(DynamicObject billObj, AbstractScheme scheme) {
        // Either the scheme or the global BdsConfigContant switch is enough on its own to set the
        // flag to "1".
        String attachNeedSign = scheme.openBillAttachNeedSign() || BdsConfigContant.openBillAttachNeedSign() ? ModeUtils.ATTACH_NEED_SIGN_YES : ModeUtils.ATTACH_NEED_SIGN_NO;
        billObj.set("attach_need_sign", attachNeedSign);
    }

    /**
     * <p>根据 orgIdStr billType 获取 影像模式</p>
     *
     * @param orgIdStr 组织id
     * @param billType 单据类型
     * @param scheme 方案
     * @return 影像模式值
     */
    public static String getImageMode(String orgIdStr, String billType, AbstractScheme scheme) {
        // The bds_mode record is consulted only when the bds_config key getImageModeOfOld is "1"
        // or in unit-test runs; otherwise, or when no record is found, the scheme's own image mode
        // is returned.
        if ("1".equals(ImcConfigUtil.getValue("bds_config", "getImageModeOfOld")) || BdsConfigContant.isUnitTest()) {
            DynamicObject mode = getMode(orgIdStr, billType);
            if (mode != null) {
                String paperMustMatch = getResult(mode, "paper_must_match");
                String electricMustMatch = getResult(mode, "electric_must_match");
                // Electronic must-match takes precedence: electric true gives "3"; otherwise paper
                // false gives "0" and paper true gives "1".
                if (MODE_YES.equals(electricMustMatch)) {
                    return MODE_ELE;
                } else {
                    if (MODE_NO.equals(paperMustMatch)) {
                        return MODE_NO;
                    } else {
                        return MODE_YES;
                    }
                }
            }
        }
        return scheme.getImageMode();
    }

    private static String getResult(DynamicObject mode, String key) {
        // Maps the record's boolean field to the "1"/"0" strings used by the mode constants.
        return mode.getBoolean(key) ? "1" : "0";
    }

    /**
     *<p>根据imageNo获取 是否允许重复提交(旧模式和方案配置)</p>
     *
     * @param imageNo 影像编号
     * @return 参数值
     */
    public static String getAllowDuplicateSubmit(String imageNo) {
        DynamicObject imageBill = BusinessDataServiceHelper.loadSingle("bds_bill", "org,bill_type", new QFilter[]{new QFilter("image_no", "=", imageNo)});
        // With no bill for the image number, duplicates are refused ("0") without loading any
        // scheme.
        if (imageBill == null) {
            return MODE_NO;
        }
        DynamicObject org = imageBill.getDynamicObject("org");
        // An empty org id makes getMode fall back to the current request's organization.
        String orgIdStr = "";
        if (org != null) {
            orgIdStr = org.getLong("id") + "";
        }
        DynamicObject billTypeDO = imageBill.getDynamicObject("bill_type");
        String billType = "";
        if (billTypeDO != null) {
            billType = billTypeDO.getString("number");
        }
        DynamicObject mode = getMode(orgIdStr, billType);

        AbstractScheme scheme = SchemeConfigUtils.getSchemeConfigByImageNo(imageNo);
        boolean allowAddOfScheme = scheme.allowAddImage();
        // The record's allow_duplicate_submit overrides the scheme only for the default scheme and
        // only when a record was found; otherwise the scheme's allowAddImage decides.
        if (scheme.isDefScheme() && mode != null) {
            return getResult(mode, "allow_duplicate_submit");
        }
        return allowAddOfScheme ? "1" : "0";
    }

    /**
     * Returns the enabled bds_mode row that best fits the organization and bill type, or null when
     * none qualifies. A blank org id uses the request context's organization; a non-numeric one
     * makes Long.parseLong throw.
     */
    private static DynamicObject getMode(String orgIdStr, String billType) {
        // 添加组织id相关数据
        QFilter filter = new QFilter("scope", "=", "1");

        long orgId = 0L;
        if (StringUtils.isBlank(orgIdStr)) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = Long.parseLong(orgIdStr);
        }
        // A row is a candidate if it is globally shared or assigned to this organization; the
        // enable filter applies to both kinds.
        filter.or(new QFilter("org.orgid", "=", orgId));

        QFilter enableQf = new QFilter("enable", "=", "1");
        String selectFields = String.join(",","scope", "org.orgid", "billtype.number"
                , "paper_must_match", "electric_must_match", "allow_duplicate_submit"
                , "allow_only_cover_submit");
        DynamicObject[] load = BusinessDataServiceHelper.load("bds_mode",
                selectFields,
            new QFilter[]{filter, enableQf});

        if (load == null || load.length < 1) {
            return null;
        }
        DynamicObject mode = null;
        int level = 0;
        for (DynamicObject mainObject : load) {
            Set<String> configBillType = mainObject.getDynamicObjectCollection("billtype").stream()
                    .map(v -> v.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
            Set<Long> configOrgId = mainObject.getDynamicObjectCollection("org").stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
            Boolean globalFlag = mainObject.getBoolean("scope");
            Integer tmpLevel = getLevel(globalFlag, configBillType, billType, configOrgId, orgId);
            // The strict greater-than keeps the first of several equally scored rows, so ties go
            // to load order.
            if (tmpLevel > level) {
                level = tmpLevel;
                mode = mainObject;
            }
        }

        if (mode == null) {
            mode = load[0];
        }
        return mode;

    }

    /**
     * 影像模式匹配优先级，数值越大越优先
     * 组织匹配高于全局共享，单据类型精确匹配高于未配置单据类型
     */
    private static Integer getLevel(Boolean globalFlag, Set<String> configBillType, String paramBillType, Set<Long> configOrgId, Long paramOrgId) {
        LOGGER.info("影像模式匹配规则 [{}] [{}] [{}] [{}] [{}]", globalFlag, configBillType, paramBillType, configOrgId, paramOrgId);
        // Example ranking: an org-assigned row with no bill types (23) beats a global row naming
        // the exact bill type (15), while an org row listing only other bill types (9) loses even
        // to a global row listing other types (10); rows for other organizations score 1.
        if (globalFlag) {
            if (configBillType.isEmpty()) {
                return 13;
            } else {
                // A blank bill type never counts as an exact match, so it scores like a
                // non-matching list.
                if (StringUtils.isNotEmpty(paramBillType) && configBillType.contains(paramBillType)) {
                    return 15;
                } else {
                    return 10;
                }
            }
        } else {
            if (configOrgId.contains(paramOrgId)) {
                if (configBillType.isEmpty()) {
                    return 23;
                } else {
                    if (StringUtils.isNotEmpty(paramBillType) && configBillType.contains(paramBillType)) {
                        return 25;
                    } else {
                        return 9;
                    }
                }
            } else {
                return 1;
            }
        }
    }

    /**
     * <p>是否覆盖其他单据获取，根据参数值获取</p>
     *
     * @param billId 单据id
     * @param orgIdStr 组织
     * @param billType 单据类型
     * @return 参数值
     */
    public static boolean getModeForCoverSubmit(long billId, String orgIdStr, String billType) {
        // 添加组织id相关数据
        long orgId = 0L;
        if (StringUtils.isBlank(orgIdStr)) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = Long.parseLong(orgIdStr);
        }
        // Unlike getMode, this first query takes only rows assigned to the organization, so
        // org-specific records win; global rows are reached through the getMode fallback only when
        // no org row is enabled.
        QFilter filter = new QFilter("org.orgid", "=", orgId);
        QFilter enableQf = new QFilter("enable", "=", "1");
        String selectFields = String.join(",","scope", "org.orgid", "billtype.number"
                , "paper_must_match", "allow_duplicate_submit"
                , "allow_only_cover_submit");
        DynamicObject[] load = BusinessDataServiceHelper.load("bds_mode",
                selectFields,
                new QFilter[]{filter,enableQf});

        DynamicObject mode = null;
        if (load != null && load.length >= 1) {
            int level = 0;
            for (DynamicObject mainObject : load) {
                Set<String> configBillType = mainObject.getDynamicObjectCollection("billtype").stream()
                        .map(v -> v.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toSet());
                Set<Long> configOrgId = mainObject.getDynamicObjectCollection("org").stream().map(v -> v.getLong("id")).collect(Collectors.toSet());
                Boolean globalFlag = mainObject.getBoolean("scope");
                Integer tmpLevel = getLevel(globalFlag, configBillType, billType, configOrgId, orgId);
                if (tmpLevel > level) {
                    level = tmpLevel;
                    mode = mainObject;
                }
            }
            if (mode == null) {
                mode = load[0];
            }
        } else {
            mode = getMode(orgIdStr, billType);
        }

        AbstractScheme scheme = SchemeConfigUtils.getSchemeConfig(billId);
        // For the default scheme the record decides, and only the exact string "true" enables
        // cover-submit; for any other scheme, or with no record, the result is the negation of
        // onlyCoverBillNoSubmit.
        if (mode != null && scheme.isDefScheme()) {
            String allowOnlyCoverSubmit = mode.getString("allow_only_cover_submit");
            if ("true".equals(allowOnlyCoverSubmit)) {
                return true;
            } else {
                return false;
            }
        }

        return !scheme.onlyCoverBillNoSubmit();
    }


    /**
     * 同步发票方式判断
     * @param containInv 包含的发票类型
     * @param imageMode 影像模式
     * @return true 同步 false 不同步
     */
    private static boolean getSyncMode(int containInv, String imageMode) {
        // Bit PAPER (1) marks paper invoices and bit ELE (2) electronic ones; the result is true
        // only when every type present needs no matching. Example: mask 3 with mode "1" gives
        // false because paper must match; mask 2 with mode "1" gives true; mask 2 with mode "3"
        // gives false.
        boolean notPaper = (containInv & PAPER) == 0;
        boolean notEle = (containInv & ELE) == 0;
        // 纸票：影像模式为不可匹配时无需匹配；电票：影像模式不是电票必须匹配时无需匹配
        boolean paperNotMatch = StringUtils.equalsAny(imageMode, MODE_NO);
        boolean electricNotMatch = StringUtils.equalsAny(imageMode, MODE_YES, MODE_NO);
        return (paperNotMatch || notPaper) && (electricNotMatch || notEle);
    }

    /**
     * 同步发票方式判断
     * @param imageMode 影像模式
     * */
    public static boolean getSyncMode(String imageMode) {
        // Assumes both paper and electronic invoices (mask 3), so only mode "0" yields true.
        return getSyncMode(3, imageMode);
    }

    /**
     * 获取影像通知报文中的签章参数
     * @param containInv 包含的发票类型
     * @param imageMode 影像模式
     */
    public static JSONObject getNeedSignBill(int containInv, String imageMode) {
        JSONObject resJson = new JSONObject();
        // true 同步 false 不同步
        boolean isSyncMode = getSyncMode(containInv, imageMode);

        // Sync cases get handleStatus "7" and signFlag "0", the rest "5" and "1"; containInv must
        // lie in 0..3 because getAllEle indexes CONTAIN_INV_ARR with it.
        String handleStatus = isSyncMode ? "7" : "5";
        String signFlag = isSyncMode ? "0" : "1";
        String allEle = getAllEle(containInv);

        resJson.put("handleStatus", handleStatus);
        resJson.put("signFlag", signFlag);
        resJson.put("allEle", allEle);
        return resJson;
    }

    public static String getAllEle(int containInv) {
        return CONTAIN_INV_ARR[containInv];
    }


    public static boolean getSyncMode(String allEle, String imageMode) {
        // Turns the allEle code back into a mask through its position in CONTAIN_INV_ARR; "1"
        // gives 0 and "3" gives 2.
        int containInv = ArrayUtils.indexOf(CONTAIN_INV_ARR, allEle);
        return getSyncMode(containInv, imageMode);
    }


    /**
     * 识别阶段 是否需要电票匹配
     * @param imageMode 影像模式
     */
    public static boolean electricNeedMatch(String imageMode) {
        // Only mode "3" requires electronic invoices to be matched during recognition.
        return StringUtils.equals(imageMode, MODE_ELE);
    }
}
