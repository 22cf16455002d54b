/*
 * Defines the parameter keys of a scan bill submission, together with the string values that each
 * flag may take. These include a file list whose items carry a file number, a source path and a
 * save type.
 */
package kd.imc.bds.common.open.constant;

/**
 * @Description 扫描提交常量
 */
public class ScanBillSubmitConstant {

    // 影像单号
    public static final String PARAM_SCAN_BILL_NO = "scanBillNo";

    // 服务编号
    public static final String PARAM_RESOURCE = "resource";

    // 单据类型
    public static final String PARAM_BILL_TYPE = "billType";

    // 单据编号
    public static final String PARAM_BILL_NO = "billNo";

    // 报销单ID
    public static final String PARAM_EXPENSE_ID = "expenseId";

    // 文件列表
    public static final String PARAM_FILE_LIST = "fileList";

    // 文件编号
    public static final String PARAM_FILE_NO = "fileNo";

    // 源文件路径
    public static final String PARAM_SRC_PATH = "srcPath";

    // 文件上传类型
    public static final String PARAM_SAVE_TYPE = "saveType";
    /**
     * These are the two allowed values of saveType. Both are lowercase words and are compared as
     * strings.
     */
    public static final String PARAM_SAVE_TYPE_ADD = "add";
    public static final String PARAM_SAVE_TYPE_UPLOAD = "upload";

    // 模板类型
    public static final String PARAM_MODEL_TYPE = "modelType";
    /**
     * modelType, isSupplement and isSubmitErp each use the string "1" for new or yes and "0" for
     * none or no. They are strings, not numbers or booleans.
     */
    public static final String PARAM_MODEL_TYPE_NEW = "1";
    public static final String PARAM_MODEL_TYPE_NONE = "0";

    // 是否补扫
    public static final String PARAM_IS_SUPPLEMENT = "isSupplement";
    public static final String PARAM_IS_SUPPLEMENT_YES = "1";
    public static final String PARAM_IS_SUPPLEMENT_NO = "0";

    // 是否提交ERP
    public static final String PARAM_IS_SUBMIT_ERP = "isSubmitErp";
    public static final String PARAM_IS_SUBMIT_ERP_YES = "1";
    public static final String PARAM_IS_SUBMIT_ERP_NO = "0";
}
