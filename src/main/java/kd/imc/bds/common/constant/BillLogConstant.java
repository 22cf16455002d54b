/*
 * Lists the operation-type codes written to the business log for bill actions: submit, cancel,
 * reject, match, audit, archive and pushes to ERP, among others. The values are free-form text
 * rather than digits, so a log entry matches only when the exact text, including its case, is
 * used.
 */
package kd.imc.bds.common.constant;

/**
 * 业务日志
 */
public class BillLogConstant {

    public static final String OPERATE_TYPE_SUBMIT = "submit";
    public static final String OPERATE_TYPE_CANCEL = "cancel";
    public static final String OPERATE_TYPE_REJECT = "reject";
    /**
     * The code for cancelling a rejection is cancel2, so an exact-equality check for cancel does
     * not pick it up.
     */
    public static final String OPERATE_TYPE_REJECT_CANCEL = "cancel2";
    public static final String OPERATE_TYPE_MATCH = "match";
    public static final String OPERATE_TYPE_AUDIT = "audit";
    public static final String OPERATE_TYPE_ARCHIVE = "archive";
    /**
     * push_erp is a separate code from its _auto and _hand variants, so a check for push_erp alone
     * misses the other two.
     */
    public static final String OPERATE_TYPE_PUSH_ERP = "push_erp";
    public static final String OPERATE_TYPE_PUSH_ERP_AUTO = "push_erp_auto";
    public static final String OPERATE_TYPE_PUSH_ERP_HAND = "push_erp_hand";
    public static final String OPERATE_TYPE_GET_EXPENSE_ATTACH = "getExpenseAttach";
    public static final String OPERATE_TYPE_NO_COVER_SUBMIT = "noCoverSubmit";
    public static final String OPERATE_TYPE_COMMIT_ERP_LOG = "commitErpLog";
    public static final String OPERATE_TYPE_API_DELETE_LOG = "apiDelete";
    public static final String OPERATE_NEED_ADD = "needAdd";
}
