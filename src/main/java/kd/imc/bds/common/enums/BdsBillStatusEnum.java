/*
 * Defines the lifecycle states of an image bill, each with a numeric string code and a display
 * name, plus predicates that group codes by the actions they allow. Most predicates first map the
 * code to a constant through getStatus and compare constants, while isMatchSuccess and isPushErp
 * compare code strings directly. canAuditStatus lets the "bds_config" setting auditImageStatus
 * override its built-in rule.
 */
package kd.imc.bds.common.enums;

import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.utils.ImcConfigUtil;

public enum BdsBillStatusEnum {
    STATUS_CANCEL("0", "作废"),
    STATUS_WAITING("1", "待采集"),
    STATUS_SUBMIT("2", "已上传"),
    STATUS_REJECT("3", "退回重扫"),
    STATUS_RESUBMIT("4", "已重新上传"),
    STATUS_SIGN_SUCCESS("9", "签收成功"),
    STATUS_SIGN_FAIL("5","签收失败"),
    STATUS_SUBMIT_ERP_SUCCESS("10","提交ERP成功"),
    STATUS_SUBMIT_ERP_FAIL("11","提交ERP失败"),
    STATUS_AUDIT_SUCCESS("12","审核通过"),
    STATUS_RE_SIGN_SUCCESS("13", "重新签收成功"),
    STATUS_RE_SIGN_FAIL("14","重新签收失败"),
    STATUS_RE_SUBMIT_ERP_SUCCESS("15","重新提交ERP成功"),
    STATUS_RE_SUBMIT_ERP_FAIL("16","重新提交ERP失败"),
    STATUS_RECORDED("17","已入账"),
    STATUS_ALL_READY("18","影像已就绪"),
    STATUS_WAITING_ADD("19","待补扫"),
    STATUS_ADD_SUBMIT_ERP_SUCCESS("20","补扫提交ERP成功"),
    STATUS_ADD_SUBMIT_ERP_FAIL("21","补扫提交ERP失败"),
    STATUS_ADD_SUBMIT("22","补扫已上传")
    ;



    BdsBillStatusEnum(String status, String name) {
        this.status = status;
        this.name = name;
    }

    private String status;
    private String name;
    public String getStatus() {
        return status;
    }
    public String getName() {
        return name;
    }

    /**
     * Maps a code back to its constant. An unknown code gives null, and every predicate built on
     * this method then answers as for no state. A null code throws NullPointerException, because a
     * String switch dereferences its argument.
     */
    public static BdsBillStatusEnum getStatus(String status) {
        switch (status) {
            case "0":
                return STATUS_CANCEL;
            case "1":
                return STATUS_WAITING;
            case "2":
                return STATUS_SUBMIT;
            case "3":
                return STATUS_REJECT;
            case "4":
                return STATUS_RESUBMIT;
            case "9":
                return STATUS_SIGN_SUCCESS;
            case "5":
                return STATUS_SIGN_FAIL;
            case "10":
                return STATUS_SUBMIT_ERP_SUCCESS;
            case "11":
                return STATUS_SUBMIT_ERP_FAIL;
            case "12":
                return STATUS_AUDIT_SUCCESS;
            case "13":
                return STATUS_RE_SIGN_SUCCESS;
            case "14":
                return STATUS_RE_SIGN_FAIL;
            case "15":
                return STATUS_RE_SUBMIT_ERP_SUCCESS;
            case "16":
                return STATUS_RE_SUBMIT_ERP_FAIL;
            case "17":
                return STATUS_RECORDED;
            case "18":
                return STATUS_ALL_READY;
            case "19":
                return STATUS_WAITING_ADD;
            case "20":
                return STATUS_ADD_SUBMIT_ERP_SUCCESS;
            case "21":
                return STATUS_ADD_SUBMIT_ERP_FAIL;
            case "22":
                return STATUS_ADD_SUBMIT;
            default:
                return null;
        }
    }

    /**
     * Holds codes 10, 15, 12, 17, 18 and 20. A new list is built on each call and wrapped
     * read-only, so add or remove throws UnsupportedOperationException.
     */
    public static List<BdsBillStatusEnum> getStatusOfSupplementList() {
        List<BdsBillStatusEnum> list = Lists.newArrayList(
                STATUS_SUBMIT_ERP_SUCCESS,
                STATUS_RE_SUBMIT_ERP_SUCCESS,
                STATUS_AUDIT_SUCCESS,
                STATUS_RECORDED,
                STATUS_ALL_READY,
                STATUS_ADD_SUBMIT_ERP_SUCCESS
                );
        return Collections.unmodifiableList(list);
    }

    /**
     * 是否可以重新推送ERP
     */
    public static boolean canSubmit(String status) {
        return canSubmit(getStatus(status));
    }

    /**
     * True for every state except the ERP success and failure states (10, 11, 15, 16, 20, 21),
     * audit success (12) and recorded (17). A null or unknown state also passes: "9" gives true
     * and "11" gives false.
     */
    public static boolean canSubmit(BdsBillStatusEnum status) {
        return STATUS_SUBMIT_ERP_SUCCESS != status && STATUS_RE_SUBMIT_ERP_SUCCESS != status &&
                STATUS_ADD_SUBMIT_ERP_SUCCESS != status && STATUS_AUDIT_SUCCESS != status &&
                STATUS_RECORDED != status && STATUS_SUBMIT_ERP_FAIL != status && STATUS_RE_SUBMIT_ERP_FAIL != status
                && STATUS_ADD_SUBMIT_ERP_FAIL != status;
    }

    /**
     * 是否匹配成功
     */
    public static boolean isMatchSuccess(String status) {
        // Compares strings, so a null code just gives false; true for 9, 10, 11, 12, 13, 15, 16
        // and 18.
        return STATUS_SIGN_SUCCESS.getStatus().equals(status) || STATUS_SUBMIT_ERP_SUCCESS.getStatus().equals(status)
                || STATUS_SUBMIT_ERP_FAIL.getStatus().equals(status) || STATUS_AUDIT_SUCCESS.getStatus().equals(status) || STATUS_RE_SIGN_SUCCESS.getStatus().equals(status)
                || STATUS_RE_SUBMIT_ERP_SUCCESS.getStatus().equals(status) || STATUS_RE_SUBMIT_ERP_FAIL.getStatus().equals(status) || STATUS_ALL_READY.getStatus().equals(status);
    }

    /**
     * 是否可扫描
     */
    public static boolean scan(String status) {
        BdsBillStatusEnum statusEnum = getStatus(status);
        // True for 1, 2, 9, 5 and 11, the first-pass states before any ERP success.
        return STATUS_WAITING == statusEnum || STATUS_SUBMIT == statusEnum || STATUS_SIGN_SUCCESS == statusEnum || STATUS_SIGN_FAIL == statusEnum || STATUS_SUBMIT_ERP_FAIL == statusEnum;
    }

    /**
     * 是否重扫
     */
    public static boolean rescan(String status) {
        BdsBillStatusEnum statusEnum = getStatus(status);
        // True for 3, 4, 16, 13 and 14, the states reached after a bill is returned for
        // rescanning.
        return STATUS_REJECT == statusEnum || STATUS_RESUBMIT == statusEnum || STATUS_RE_SUBMIT_ERP_FAIL == statusEnum || STATUS_RE_SIGN_SUCCESS == statusEnum || STATUS_RE_SIGN_FAIL == statusEnum;
    }

    /**
     * 是否推送ERP
     */
    public static boolean isPushErp(String status) {
        // Covers the same codes as getStatusOfSupplementList except 18.
        return STATUS_SUBMIT_ERP_SUCCESS.getStatus().equals(status)
                || STATUS_RE_SUBMIT_ERP_SUCCESS.getStatus().equals(status)
                || STATUS_AUDIT_SUCCESS.getStatus().equals(status)
                || STATUS_RECORDED.getStatus().equals(status)
                || STATUS_ADD_SUBMIT_ERP_SUCCESS.getStatus().equals(status);
    }

    /**
     * 是否补扫
     */
    public static boolean addscan(String status) {
        BdsBillStatusEnum statusEnum = getStatus(status);
        // True for 22 and 19, the states of an open supplementary scan.
        return STATUS_ADD_SUBMIT == statusEnum
                || STATUS_WAITING_ADD == statusEnum;
    }

    /**
     * 是否可以补扫
     */
    public static boolean canAddscan(String status) {
        BdsBillStatusEnum statusEnum = getStatus(status);
        // True for 19, 15, 10, 12, 20 and 18; recorded (17) is the only code of
        // getStatusOfSupplementList left out.
        return STATUS_WAITING_ADD == statusEnum
                || STATUS_RE_SUBMIT_ERP_SUCCESS == statusEnum
                || STATUS_SUBMIT_ERP_SUCCESS == statusEnum
                || STATUS_AUDIT_SUCCESS == statusEnum
                || STATUS_ADD_SUBMIT_ERP_SUCCESS == statusEnum
                || STATUS_ALL_READY == statusEnum;
    }

    /**
     * 是否可以人工处理
     */
    public static boolean canManual(String status) {
        BdsBillStatusEnum statusEnum = getStatus(status);
        // Covers the union of the scan and rescan sets plus 19 and 22, so a change to either of
        // those sets should be mirrored here.
        return STATUS_WAITING == statusEnum
                || STATUS_SUBMIT == statusEnum
                || STATUS_SIGN_SUCCESS == statusEnum
                || STATUS_SIGN_FAIL == statusEnum
                || STATUS_SUBMIT_ERP_FAIL == statusEnum
                || STATUS_REJECT == statusEnum
                || STATUS_RESUBMIT == statusEnum
                || STATUS_RE_SUBMIT_ERP_FAIL == statusEnum
                || STATUS_RE_SIGN_SUCCESS == statusEnum
                || STATUS_RE_SIGN_FAIL == statusEnum
                || STATUS_WAITING_ADD == statusEnum
                || STATUS_ADD_SUBMIT == statusEnum;
    }

    /**
     * 是否提交ERP成功
     */
    public static boolean isSuccessErp(String status) {
        BdsBillStatusEnum statusEnum = getStatus(status);
        // True only for 10, 15 and 20; audit success and recorded do not count.
        return STATUS_SUBMIT_ERP_SUCCESS == statusEnum
                || STATUS_RE_SUBMIT_ERP_SUCCESS == statusEnum
                || STATUS_ADD_SUBMIT_ERP_SUCCESS == statusEnum;
    }

    /**
     * 是否可以入库，优先取配置的状态，未配置时按是否提交ERP成功判断
     */
    public static boolean canAuditStatus(String status) {
    	String auditImageStatus = ImcConfigUtil.getValue("bds_config", "auditImageStatus");
    	// A non-empty setting replaces the built-in rule entirely, and the check goes to
    	// BdsConfigContant.containKey with the status and the setting. Only a missing or empty
    	// setting falls back to isSuccessErp.
    	if(StringUtils.isNotEmpty(auditImageStatus)) {
    		return BdsConfigContant.containKey(status, auditImageStatus);
    	} 
    	return isSuccessErp(status);
    }
}
