/*
 * Builds the AbstractScheme that governs a bill, either from the scheme JSON already stored on its
 * bds_bill row or by searching bds_scheme_config by organization and expense type. Both paths end
 * in newSchemeConfig, which substitutes the default JSON when none is given and picks the scheme
 * subclass from apply_rule. The default JSON comes from the bds_config key defSchemeConfig when
 * that is set, else from built-in values marked as the default scheme. The temporary-bill flag
 * comes from the image number for stored schemes and is false for searched ones.
 */
package kd.imc.bds.common.mode;

import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.BdsSchemeConstant;
import kd.imc.bds.common.mode.scheme.BasisScheme;
import kd.imc.bds.common.mode.scheme.MatchScheme;
import kd.imc.bds.common.mode.scheme.SyncScheme;
import kd.imc.bds.common.utils.BillNoUtils;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MetadataUtil;

import org.apache.commons.lang3.StringUtils;

public class SchemeConfigUtils {
    private static Log logger = LogFactory.getLog(SchemeConfigUtils.class);

    /**
     * 获取方案配置
     */
    public static AbstractScheme getSchemeConfig(long billId) {
        // bds_bill根据BillId获取到imageNo
        DynamicObjectCollection billObjs = QueryServiceHelper.query("bds_bill","image_no,scheme_config_tag,bill_type,org"
                , new QFilter[]{new QFilter("id", "=", billId)});
        // Stays false when no bill row matches the id, so the returned scheme is then built as a
        // non-temporary bill.
        boolean isTempBill = false;
        if (CollUtils.isNotEmpty(billObjs)) {
            DynamicObject billObj = billObjs.get(0);
            String imageNo = billObj.getString("image_no");
            isTempBill = BillNoUtils.isTempBillNo(imageNo);
            String schemeConfig = billObj.getString("scheme_config_tag");
            // A bill without a stored scheme tag gets the default scheme, not a fresh database
            // search.
            if (StringUtils.isNotEmpty(schemeConfig)) {
                return newSchemeConfig(JSONObject.parseObject(schemeConfig), isTempBill);
            }
        }
        return newSchemeConfig(null, isTempBill);
    }
    
    /**
     * 获取方案配置
     */
    public static AbstractScheme getSchemeConfigByImageNo(String imageNo) {
        boolean isTempBill = BillNoUtils.isTempBillNo(imageNo);
        // An empty image number skips the query and yields the default scheme.
        if (StringUtils.isNotEmpty(imageNo)) {
            // bds_bill根据imageNo获取方案配置
            DynamicObjectCollection billObjs = QueryServiceHelper.query("bds_bill", "scheme_config_tag,bill_type,org",
                    new QFilter[] { new QFilter("image_no", "=", imageNo) });
            if (CollUtils.isNotEmpty(billObjs)) {
                DynamicObject billObj = billObjs.get(0);
                String schemeConfig = billObj.getString("scheme_config_tag");
                if (StringUtils.isNotEmpty(schemeConfig)) {
                    return newSchemeConfig(JSONObject.parseObject(schemeConfig), isTempBill);
                }
            }
        }
        return newSchemeConfig(null, isTempBill);
    }

    public static AbstractScheme findSchemeConfig(String orgIdStr, String expenseType) {
        long orgId = 0l;
        long expenseTypeId = 0l;
        // A blank org id means the current request's organization; a non-numeric one makes
        // Long.parseLong throw.
        if (StringUtils.isBlank(orgIdStr)) {
            orgId = RequestContext.get().getOrgId();
        } else {
            orgId = Long.parseLong(orgIdStr);
        }
        // The expense type number is resolved to its rim_expense_type id; an empty or unknown
        // number leaves 0, which skips the expense-type steps of the database search.
        if (StringUtils.isNotEmpty(expenseType)) {
            QFilter numberFilter = new QFilter("number", "=", expenseType);
            DynamicObject typeObj = QueryServiceHelper.queryOne("rim_expense_type", "id", new QFilter[]{numberFilter});
            if (typeObj != null) {
                expenseTypeId = typeObj.getLong("id");
            }
        }
        logger.info("查询影像模式[{} {}] [{} {}]", orgIdStr, expenseType, orgId, expenseTypeId);
        AbstractScheme schemeConfig = SchemeConfigUtils.findSchemeConfig(orgId, expenseTypeId);
        logger.info("查询影像模式结果{}", schemeConfig.toString());
        return schemeConfig;
    }

    /**
     * Takes the first row found, which is the most recently created because every query sorts by
     * createdatefield descending; with no rows the default scheme is used. Searched schemes are
     * always built as non-temporary bills.
     */
    private static AbstractScheme findSchemeConfig(long orgId, long expenseTypeId) {
        DynamicObjectCollection schemeColl = querySchemeConfigFromDB(orgId, expenseTypeId);
        if (schemeColl == null || CollUtils.isEmpty(schemeColl)) {
            return newSchemeConfig(defSchemeConfig(), false);
        }
        DynamicObject schemeObj = schemeColl.get(0);
        return newSchemeConfig(covertSchemeObj(schemeObj), false);
    }

    private static JSONObject covertSchemeObj(DynamicObject schemeObj) {
        JSONObject schemeJson = new JSONObject();
        // Scalar keys listed in SCHEME_CONFIG_KEY_ARR0 are copied over as strings.
        for (int i = 0; i < BdsSchemeConstant.SCHEME_CONFIG_KEY_ARR0.length; i++) {
            schemeJson.put(BdsSchemeConstant.SCHEME_CONFIG_KEY_ARR0[i], schemeObj.getString(BdsSchemeConstant.SCHEME_CONFIG_KEY_ARR0[i]));
        }
        for (int i = 0; i < BdsSchemeConstant.SCHEME_CONFIG_KEY_ARR1.length; i++) {
            // List keys are stored as comma-separated text and become sets with empty pieces
            // dropped; for example "1,,2" becomes {"1","2"}.
            String[] valArr = schemeObj.getString(BdsSchemeConstant.SCHEME_CONFIG_KEY_ARR1[i]).split(",");
            HashSet<String> contain = new HashSet<>();
            for (String val : valArr) {
                if (StringUtils.isNotEmpty(val)) {
                    contain.add(val);
                }
            }
            schemeJson.put(BdsSchemeConstant.SCHEME_CONFIG_KEY_ARR1[i], contain);
        }
        return schemeJson;
    }

    private static JSONObject defSchemeConfig() {
        String value = ImcConfigUtil.getValue("bds_config", "defSchemeConfig");
        // A non-empty bds_config value replaces the built-in defaults entirely; it is parsed as
        // JSON and not merged with them.
        if (StringUtils.isNotEmpty(value)) {
            logger.info("默认影像模式1 {}", value);
            return JSONObject.parseObject(value);
        } else {
            JSONObject schemeJson = new JSONObject();
            schemeJson.put("apply_rule", "match");
            schemeJson.put("scheme_name", "默认方案配置");
            schemeJson.put("invoice_rule", Collections.singletonList("1"));
            schemeJson.put("only_cover_bill_submit", "1");
            schemeJson.put("attach_rule", "0");
            schemeJson.put("sign_finish_auto_submit", "1");
            schemeJson.put("sync_need_add_recog", "1");
            schemeJson.put("can_sync_status",
                    Arrays.asList("11", "22", "12", "13", "14", "15", "16", "17", "18", "19", "0", "1", "2", "3", "4", "5", "9", "20", "10", "21"));
            schemeJson.put("submit_sign_status", Collections.singletonList("1"));
            schemeJson.put("match_ele_sync_status",
                    Arrays.asList("11", "22", "12", "13", "14", "15", "16", "17", "18", "19", "0", "1", "2", "3", "4", "5", "9", "20", "10", "21"));
            schemeJson.put("sync_file_type", Arrays.asList("1", "2"));
            schemeJson.put("can_invoice_sign", "0");
            schemeJson.put("ele_need_add", "1");
            schemeJson.put("match_count_verify", "0");
            schemeJson.put("sync_need_add", "0");
            schemeJson.put("sign_way", "0");
            schemeJson.put("basis_recog", "1");
            // Marks the built-in config as the default scheme, which lets ModeUtils apply the
            // bds_mode record's submit settings.
            schemeJson.put("def", "1");
            logger.info("默认影像模式2 {}", schemeJson.toJSONString());
            return schemeJson;
        }
    }

    /**
     * Searches from most to least specific and stops at the first step that returns rows: expense
     * type with organization, expense type with global scope, organization-scoped without expense
     * types, then global without expense types. Steps that need an id are skipped when that id is
     * 0; the last step runs whenever the earlier ones found nothing.
     */
    private static DynamicObjectCollection querySchemeConfigFromDB(long orgId, long expenseTypeId) {
        String fields = MetadataUtil.getFields("bds_scheme_config");
        DynamicObjectCollection schemeColl = null;
        if (orgId != 0L && expenseTypeId != 0L) {
            QFilter qf = new QFilter("expense_type_list.fbasedataid", "=", expenseTypeId)
                    .and(new QFilter("org_list.fbasedataid", "=", orgId));
            schemeColl = QueryServiceHelper.query("bds_scheme_config", fields, new QFilter[] { qf }, "createdatefield desc");
            logger.info("单据类型和组织匹配 {}", CollUtils.size(schemeColl));
        }
        if (CollUtils.isEmpty(schemeColl) && expenseTypeId != 0L) {
            QFilter qf = new QFilter("expense_type_list.fbasedataid", "=", expenseTypeId)
                    .and(new QFilter("scope", "=", "1"));
            schemeColl = QueryServiceHelper.query("bds_scheme_config", fields, new QFilter[] { qf }, "createdatefield desc");
            logger.info("单据类型和全局共享的 {}", CollUtils.size(schemeColl));
        }

        if (CollUtils.isEmpty(schemeColl) && orgId != 0L) {
            // Scope "0" together with no expense type limits this step to org-only schemes, so a
            // global scheme is reached only in the final step.
            QFilter qf = new QFilter("scope", "=", "0").and(QFilter.isNull("expense_type_list.id"))
                    .and(new QFilter("org_list.fbasedataid", "=", orgId));
            schemeColl = QueryServiceHelper.query("bds_scheme_config", fields, new QFilter[] { qf }, "createdatefield desc");
            logger.info("组织匹配的 {}", CollUtils.size(schemeColl));
        }
        if (CollUtils.isEmpty(schemeColl)) {
            QFilter qf = new QFilter("scope", "=", "1")
                    .and(QFilter.isNull("expense_type_list.id"));
            schemeColl = QueryServiceHelper.query("bds_scheme_config", fields, new QFilter[] { qf }, "createdatefield desc");
            logger.info("全局共享的 {}", CollUtils.size(schemeColl));
        }
        return schemeColl;
    }


    private static AbstractScheme newSchemeConfig(JSONObject schemeConfig, boolean isTempBill) {
        // A null config means no stored or found scheme, so the default JSON is used.
        if (schemeConfig == null) {
            schemeConfig = defSchemeConfig();
        }
        String applyRule = schemeConfig.getString("apply_rule");
        // apply_rule "basis" and "sync" select their own classes; any other value, a missing one
        // included, gives MatchScheme.
        if ("basis".equals(applyRule)) {
            return new BasisScheme(schemeConfig, isTempBill);
        } else if ("sync".equals(applyRule)) {
            return new SyncScheme(schemeConfig, isTempBill);
        } else {
            return new MatchScheme(schemeConfig, isTempBill);
        }
    }
}
