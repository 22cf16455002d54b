/*
 * Holds string codes and labels for invoice signing results, attachment and bill-file sign states,
 * paper or electronic image kinds and sign results for matched vouchers. The static helpers turn
 * these codes into display text. Attachment-type names come from LabelService, and the paper or
 * electronic label for an invoice type comes from InputInvoiceTypeEnum.isElectricInvoice.
 */
package kd.imc.bds.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.service.LabelService;

public class MatchConstant {
    private static Log LOGGER = LogFactory.getLog(MatchConstant.class);

    public static final String INCONSISTENT_MATCHING = "1";
    public static final String INCONSISTENT_MATCHING_DES = "签收失败";
    public static final String UNMATCHED = "2";
    public static final String UNMATCHED_DES = "未签收";
    public static final String MATCH_SUCCESSFUL = "3";
    public static final String MATCH_SUCCESSFUL_DES = "签收成功";
    public static final String MATCH_NOT_SIGN = "4";
    public static final String MATCH_NOT_SIGN_DES = "无需签收";
    //正式签收
    public static final String MATCH_TYPE_1 = "1";
    //重新校验签收
    public static final String MATCH_TYPE_2 = "2";
    //操作签收，特殊处理部分单据
    public static final String OPERATE_TYPE_YES = "1";
    public static final String OPERATE_TYPE_NO = "0";

    public static final String YES = "1";
    public static final String NO = "0";
    public static final String YES_ELE = "3";
    public static final String NO_IMAGE_KEY = "noimage_";

    /**附件签收状态**/
    public static final String ATTACH_SIGN_STATUS_0 = "0";
    public static final String ATTACH_SIGN_STATUS_1 = "1";
    public static final String ATTACH_SIGN_STATUS_2 = "2";
    // 0：未改转;1：待改转;  2：改转完成
    public static final String BILL_FILE_SIGN_STATUS_NOT_SIGN = "0";
    public static final String BILL_FILE_SIGN_STATUS_WAIT = "1";
    public static final String BILL_FILE_SIGN_STATUS_COMPLETE = "2";

    /**0：纸质*/
    public static final String PAPER_IMAGE = "0";
    public static final String PAPER_IMAGE_DES = "纸质";
    /**1：电子*/
    public static final String ELE_IMAGE = "1";
    public static final String ELE_IMAGE_DES = "电子";
    /**2：纸电待定*/
    public static final String UNDEF_IMAGE = "2";
    public static final String UNDEF_IMAGE_DES = "纸电待定";

    /**业务事项匹配凭证签收结果**/
    public static final String MATCH_SIGN_STATUS_NOTNEED = "0";
    public static final String MATCH_SIGN_STATUS_WAIT = "1";
    public static final String MATCH_SIGN_STATUS_SUCCESS = "2";

    /**
     * Statuses "0" and "2" count as success; "1", null and any other value give false.
     */
    public static boolean attachSignSuccess(String attachSignStatus){
        return MatchConstant.ATTACH_SIGN_STATUS_0.equals(attachSignStatus) || MatchConstant.ATTACH_SIGN_STATUS_2.equals(attachSignStatus);
    }

    /**
     * This never throws: null input, or any exception from LabelService, yields "" after the
     * failure is logged.
     */
    public static String getAttachTypeDes(Object attachType){
        LOGGER.info("getAttachTypeDes {} ", attachType);
        if (attachType == null) {
            return "";
        }
        try {
            return LabelService.getConfigTypeName(attachType);

        }catch (Exception e){
            LOGGER.info("getAttachTypeDes error", e);
            LOGGER.info("getAttachTypeDes error {}", attachType);
            return "";
        }

    }

    /**
     * A null or empty subAttachType returns null without asking LabelService; otherwise the
     * service's JSON is returned unchanged, and its exceptions are not caught here, unlike in
     * getAttachTypeDes.
     */
    public static JSONObject getAttachTypeInfo(String attachType,String subAttachType){
        LOGGER.info("getAttachTypeInfo {} {}", attachType,subAttachType);
        if (StringUtils.isEmpty(subAttachType)) {
            return null;
        }
        JSONObject attachTypeJson = LabelService.getConfigTypeByClassName(attachType, subAttachType);

        LOGGER.info("getAttachTypeInfo {}", attachTypeJson);

        return attachTypeJson;
    }

    //查询发票的发票种类，判断电子还是纸质
    public static String getEleTypeDesByInvoiceType(String invoiceTypeNum){
        // An empty or unknown type code maps to 0, and with no config value or record for 0 the
        // hard-coded fallback leaves 0 out, so the result is the paper label.
        boolean  electricInvoice = InputInvoiceTypeEnum.isElectricInvoice(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceTypeNum));
        return electricInvoice ? ELE_IMAGE_DES : PAPER_IMAGE_DES;
    }

    /**
     * Only "0" and "1" have their own labels; null, "2" and any other value get the undecided
     * paper-or-electronic label.
     */
    public static String getEleImageDes(String eleImage){
        if(PAPER_IMAGE.equals(eleImage)){
            return PAPER_IMAGE_DES;
        }else if(ELE_IMAGE.equals(eleImage)){
            return ELE_IMAGE_DES;
        }else {
            return UNDEF_IMAGE_DES;
        }
    }

}
