/*
 * Names the fields of the invoice records kept under image management, maps recognition-result
 * keys onto those field names, and copies an invoice record between DynamicObjects.
 * INVOICE_CONVERT_MAP is filled once by the static initializer when the class loads, so it is
 * complete before any caller can read it. copy has to be kept in step with the field constants by
 * hand.
 */
package kd.imc.bds.common.constant;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 影像管理发票数据实体
 *
 */
public class BdsInvoiceConstant {

    /**
     * 票据 billno
     */
    public static final String BILLNO = "billno";
    /**
     * 单据状态 billstatus
     */
    public static final String BILLSTATUS = "billstatus";
    /**
     * 流水号 serial_no
     */
    public static final String SERIAL_NO = "serial_no";
    /**
     * 创建人 creator
     */
    public static final String CREATOR = "creator";
    /**
     * auditor
     */
    public static final String AUDITOR = "auditor";
    /**
     * invoice_code
     */
    public static final String INVOICE_CODE = "invoice_code";
    /**
     * form_name
     */
    public static final String FORM_NAME = "form_name";
    /**
     * invoice_no
     */
    public static final String INVOICE_NO = "invoice_no";
    /**
     * invoice_date
     */
    public static final String INVOICE_DATE = "invoice_date";
    /**
     * invoice_status
     */
    public static final String INVOICE_STATUS = "invoice_status";
    /**
     * invoice_amount
     */
    public static final String INVOICE_AMOUNT = "invoice_amount";
    /**
     * total_tax_amount
     */
    public static final String TOTAL_TAX_AMOUNT = "total_tax_amount";
    /**
     * total_amount
     */
    public static final String TOTAL_AMOUNT = "total_amount";
    /**
     * saler_name
     */
    public static final String SALER_NAME = "saler_name";
    /**
     * saler_tax_no
     */
    public static final String SALER_TAX_NO = "saler_tax_no";
    /**
     * buyer_name
     */
    public static final String BUYER_NAME = "buyer_name";
    /**
     * buyer_tax_no
     */
    public static final String BUYER_TAX_NO = "buyer_tax_no";
    /**
     * check_status
     */
    public static final String CHECK_STATUS = "check_status";
    /**
     * check_time
     */
    public static final String CHECK_TIME = "check_time";
    /**
     * check_result
     */
    public static final String CHECK_RESULT = "check_result";
    /**
     * tenant_no
     */
    public static final String TENANT_NO = "tenant_no";
    /**
     * is_revise
     */
    public static final String IS_REVISE = "is_revise";
    /**
     * invoice_type
     */
    public static final String INVOICE_TYPE = "invoice_type";
    /**
     * 组织
     */
    public static final String ORG = "org";
    /**
     * 最后修改人
     */
    public static final String MODIFIER = "modifier";
    /**
     * 审核日期
     */
    public static final String AUDITDATE = "auditdate";
    /**
     * 创建时间
     */
    public static final String CREATETIME = "createtime";
    /**
     * 修改时间
     */
    public static final String MODIFYTIME = "modifytime";
    /**
     * 匹配状态
     */
    public static final String MATCH_STATUS = "match_status";
    /**
     * 匹配类型
     */
    public static final String MATCH_TYPE = "match_type";
    /**
     * 匹配人员
     */
    public static final String MATCH_USER = "match_user";
    /**
     * 影像管理 的地区
     */
    public static final String REGION = "region";
    /**
     * 影像管理 billid
     */
    public static final String BILLID = "billid";
    /**
     * 影像管理 fileid
     */
    public static final String FILEID = "fileid";
    /**
     * invoice_json：发票识别数据
     */
    public static final String INVOICE_JSON = "invoice_json";
    /**
     * invoice_json_tag
     */
    public static final String INVOICE_JSON_TAG = "invoice_json_tag";
    /**
     * rim_serial_no：星瀚 票据流水号
     */
    public static final String RIM_SERIAL_NO = "rim_serial_no";
    /**
     * delete_status：删除状态
     */
    public static final String DELETE_STATUS = "delete_status";
    /**
     * match_key：匹配key
     */
    public static final String MATCH_KEY = "match_key";

    //发票字段key转换map
    public static Map<String, String> INVOICE_CONVERT_MAP = new HashMap<>();

    static {
        // There are ten entries, each turning a camelCase recognition key into its snake_case
        // field name. A lookup for any other key, such as invoiceType or invoiceStatus, returns
        // null, so the result must be checked before it is used as a field name.
        INVOICE_CONVERT_MAP.put("invoiceCode", INVOICE_CODE);
        INVOICE_CONVERT_MAP.put("invoiceNo", INVOICE_NO);
        INVOICE_CONVERT_MAP.put("invoiceDate", INVOICE_DATE);
        INVOICE_CONVERT_MAP.put("invoiceAmount", INVOICE_AMOUNT);
        INVOICE_CONVERT_MAP.put("totalAmount", TOTAL_AMOUNT);
        INVOICE_CONVERT_MAP.put("totalTaxAmount", TOTAL_TAX_AMOUNT);
        INVOICE_CONVERT_MAP.put("salerTaxNo", SALER_TAX_NO);
        INVOICE_CONVERT_MAP.put("salerName", SALER_NAME);
        INVOICE_CONVERT_MAP.put("buyerTaxNo", BUYER_TAX_NO);
        INVOICE_CONVERT_MAP.put("buyerName", BUYER_NAME);
    }

    /**
     * Copies every field constant declared above, plus manual_create, from src to des with one
     * get/set pair per field. Fields outside this list keep their current value in des. A constant
     * added later is copied only once a line is added here. A null src or des throws
     * NullPointerException.
     */
    public static void copy(DynamicObject src, DynamicObject des) {
        des.set(BILLNO, src.get(BILLNO));
        des.set(BILLSTATUS, src.get(BILLSTATUS));
        des.set(SERIAL_NO, src.get(SERIAL_NO));
        des.set(CREATOR, src.get(CREATOR));
        des.set(AUDITOR, src.get(AUDITOR));
        des.set(INVOICE_CODE, src.get(INVOICE_CODE));
        des.set(INVOICE_NO, src.get(INVOICE_NO));
        des.set(INVOICE_DATE, src.get(INVOICE_DATE));
        des.set(INVOICE_STATUS, src.get(INVOICE_STATUS));
        des.set(INVOICE_AMOUNT, src.get(INVOICE_AMOUNT));
        des.set(TOTAL_TAX_AMOUNT, src.get(TOTAL_TAX_AMOUNT));
        des.set(TOTAL_AMOUNT, src.get(TOTAL_AMOUNT));
        des.set(SALER_NAME, src.get(SALER_NAME));
        des.set(SALER_TAX_NO, src.get(SALER_TAX_NO));
        des.set(BUYER_NAME, src.get(BUYER_NAME));
        des.set(BUYER_TAX_NO, src.get(BUYER_TAX_NO));
        des.set(CHECK_STATUS, src.get(CHECK_STATUS));
        des.set(CHECK_TIME, src.get(CHECK_TIME));
        des.set(CHECK_RESULT, src.get(CHECK_RESULT));
        des.set(TENANT_NO, src.get(TENANT_NO));
        des.set(IS_REVISE, src.get(IS_REVISE));
        des.set(INVOICE_TYPE, src.get(INVOICE_TYPE));
        des.set(ORG, src.get(ORG));
        des.set(MODIFIER, src.get(MODIFIER));
        des.set(AUDITDATE, src.get(AUDITDATE));
        des.set(CREATETIME, src.get(CREATETIME));
        des.set(MODIFYTIME, src.get(MODIFYTIME));
        des.set(MATCH_STATUS, src.get(MATCH_STATUS));
        des.set(MATCH_TYPE, src.get(MATCH_TYPE));
        des.set(MATCH_USER, src.get(MATCH_USER));
        des.set(REGION, src.get(REGION));
        des.set(BILLID, src.get(BILLID));
        des.set(FILEID, src.get(FILEID));
        des.set(INVOICE_JSON, src.get(INVOICE_JSON));
        des.set(INVOICE_JSON_TAG, src.get(INVOICE_JSON_TAG));
        des.set(RIM_SERIAL_NO, src.get(RIM_SERIAL_NO));
        des.set(DELETE_STATUS, src.get(DELETE_STATUS));
        des.set(FORM_NAME, src.get(FORM_NAME));
        des.set(MATCH_KEY, src.get(MATCH_KEY));
        // manual_create has no constant in this class; BdsFileConstant.copy uses the same literal
        // key.
        des.set("manual_create", src.get("manual_create"));
    }

}
