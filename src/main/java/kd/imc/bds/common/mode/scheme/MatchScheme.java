/*
 * Answers matching questions from the config given to the constructor, reading it with the
 * inherited getStringVal and getCollVal. Each override reads at most one key and needs no other
 * call first. Most treat only the exact string "1" as on, while signFinishAutoSubmit treats
 * anything but "0" as on. matchCountVerify alone also checks the isTempBill flag.
 */
package kd.imc.bds.common.mode.scheme;

import com.alibaba.fastjson.JSONObject;

import java.util.Set;

import kd.imc.bds.common.mode.AbstractScheme;

import org.apache.commons.lang3.StringUtils;

public class MatchScheme extends AbstractScheme {


    public MatchScheme(JSONObject schemeConfig, boolean isTempBill) {
        super(schemeConfig, isTempBill);

    }

    @Override
    public String getImageMode() {
        Set<String> invoiceRule = getCollVal("invoice_rule");
        // "2" is checked before "1", so a rule set holding both, such as {"1","2"}, returns "3"; a
        // set holding neither returns "0".
        if (invoiceRule.contains("2")) {
            return "3";
        }
        if (invoiceRule.contains("1")) {
            return "1";
        }
        return "0";
    }

    @Override
    public boolean openManualBillSignWay() {
        String signWay = getStringVal("sign_way");
        return "1".equals(signWay);
    }

    @Override
    public boolean openBillAttachNeedSign() {
        String attachRule = getStringVal("attach_rule");
        // A null value, or any value other than "1", "2" or "3", gives false.
        return StringUtils.equalsAny(attachRule, "1", "2", "3");
    }

    @Override
    public boolean onlyCoverBillNoSubmit() {
        String onlyCoverBillSubmit = getStringVal("only_cover_bill_submit");
        return "1".equals(onlyCoverBillSubmit);
    }

    @Override
    public boolean signFinishAutoSubmit() {
        String val = getStringVal("sign_finish_auto_submit");
        // A missing or null setting is not "0", so the result is then true.
        return !"0".equals(val);
    }

    @Override
    public boolean submitSignStatus(String handlerStatus) {
        Set<String> submitSignStatusSet = getCollVal("submit_sign_status");
        String signStatus = "2";
        // Handler status "7" or "8" looks up "1" in the configured set; every other value, null
        // included, looks up "2".
        if (StringUtils.equalsAny(handlerStatus, "7", "8")) {
            signStatus = "1";
        }
        return submitSignStatusSet.contains(signStatus);
    }

    @Override
    public boolean notCanSyncStatus(String imageStatus) {
        // A null or empty status returns false before the configuration is read at all.
        if (StringUtils.isEmpty(imageStatus)) {
            return false;
        }
        Set<String> collVal = getCollVal("match_ele_sync_status");
        return !collVal.contains(imageStatus);
    }

    @Override
    public boolean matchCountVerify() {
        // Temporary bills return true whatever match_count_verify holds.
        if (isTempBill) {
            return true;
        }
        String val = getStringVal("match_count_verify");
        return "1".equals(val);

    }

    @Override
    public boolean allowAddImage() {
        return "1".equals(getStringVal("ele_need_add"));
    }

    // 是否可以做发票签收
    @Override
    public boolean canInvoiceSign() {
        return "1".equals(getStringVal("can_invoice_sign"));
    }

    // 是否有需要补录发票以及附件
    @Override
    public boolean hasNeeduploadInvoice() {
        return "1".equals(getStringVal("has_needupload_invoice"));
    }
}
