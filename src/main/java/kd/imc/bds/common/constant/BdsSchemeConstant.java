/*
 * Names the fields of the scheme configuration and groups some of them into two key arrays.
 * Because this is an interface, every member is implicitly public, static and final, and a class
 * that implements it can use the names unqualified.
 */
package kd.imc.bds.common.constant;

/**
 * 方案配置
 */
public interface BdsSchemeConstant {
    // 匹配规则
    String APPLY_RULE = "apply_rule";
    String APPLY_RULE_MATCH = "match";
    String APPLY_RULE_SYNC = "sync";
    String APPLY_RULE_BASIS = "basis";
    String SCHEME_NAME = "scheme_name";
    String SCHEME_NO = "scheme_no";
    // 签收方案
    String BASIS_RECOG = "basis_recog";
    String SIGN_WAY = "sign_way";
    String INVOICE_RULE = "invoice_rule";

    String ATTACH_RULE = "attach_rule";
    String ONLY_COVER_BILL_SUBMIT = "only_cover_bill_submit";
    // 补单规则
    String ELE_NEED_ADD = "ele_need_add";
    String SIGN_FINISH_AUTO_SUBMIT = "sign_finish_auto_submit";
    // 关联单据
    String SUBMIT_SIGN_STATUS = "submit_sign_status";
    String MATCH_ELE_SYNC_STATUS = "match_ele_sync_status";
    String MATCH_COUNT_VERIFY = "match_count_verify";
    // 基础策略
    String CAN_INVOICE_SIGN = "can_invoice_sign";
    String HAS_NEEDUPLOAD_INVOICE = "has_needupload_invoice";
    String SYNC_NEED_ADD = "sync_need_add";
    String SYNC_NEED_ADD_RECOG = "sync_need_add_recog";
    String CAN_SYNC_STATUS = "can_sync_status";
    String SYNC_FILE_TYPE = "sync_file_type";
    String EXPENSE_TYPE_LIST = "expense_type_list";
    String ORG_LIST = "org_list";
    String SCOPE = "scope";

    /**
     * 方案分配类型
     */
    String SCHEME_3 = "3";
    /**
     * SCHEME_3 down to SCHEME_0 are digit codes for the scheme assignment type, compared as
     * strings.
     */
    String SCHEME_2 = "2";
    String SCHEME_1 = "1";
    String SCHEME_0 = "0";

    /**
     * 已配置字段列表
     */
    String[] SCHEME_CONFIG_KEY_ARR0 = {APPLY_RULE, SCHEME_NAME, BASIS_RECOG, SIGN_WAY, ATTACH_RULE,
            ONLY_COVER_BILL_SUBMIT, ELE_NEED_ADD, SIGN_FINISH_AUTO_SUBMIT, MATCH_COUNT_VERIFY,
            SYNC_NEED_ADD, SYNC_NEED_ADD_RECOG, CAN_INVOICE_SIGN, HAS_NEEDUPLOAD_INVOICE};


    /**
     * No key appears both here and in SCHEME_CONFIG_KEY_ARR0. SCHEME_NO, SCOPE, ORG_LIST,
     * EXPENSE_TYPE_LIST and the APPLY_RULE_ values are in neither list. A new config field is in a
     * list only after it is added to one of these arrays.
     */
    String[] SCHEME_CONFIG_KEY_ARR1 = {SUBMIT_SIGN_STATUS, INVOICE_RULE, SYNC_FILE_TYPE, MATCH_ELE_SYNC_STATUS, CAN_SYNC_STATUS};

}
