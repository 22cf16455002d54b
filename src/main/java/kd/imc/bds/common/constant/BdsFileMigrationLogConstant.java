/*
 * Names the fields of the scan-entry data migration log and of its bds_file_mig_log_item entry
 * rows, together with the code strings those fields hold and a cap on the number of bills. Every
 * member is a static constant with no behavior. The codes are digit strings, so stored values must
 * be compared as text.
 */
package kd.imc.bds.common.constant;

/**
 * 扫描录入数据迁移日志实体
 */
public class BdsFileMigrationLogConstant {
    public static final String CREATEDATE = "createdate";
    public static final String EXECUTEDATE = "executedate";
    public static final String UUID = "uuid";
    public static final String SCAN_DATE = "scan_date";
    public static final String IMAGE_COUNT = "image_count";
    public static final String IMPORT_FILE = "import_file";
    public static final String ADD_TYPE = "add_type";
    /**
     * Codes for add_type, compared as strings.
     */
    public static final String ADD_TYPE_AUTO = "1";
    public static final String ADD_TYPE_HAND = "2";
    public static final String TYPE = "type";
    /**
     * Codes for the type field, running from not started, through executing, to success, some
     * failures, or no image.
     */
    public static final String TYPE_NO_START = "0";
    public static final String TYPE_EXECUTING = "1";
    public static final String TYPE_SUCCESS = "2";
    public static final String TYPE_HAS_FAIL = "3";
    public static final String TYPE_NO_IMAGE = "4";
    /**
     * 单号分录 【实体 bds_file_mig_log_item】
     */
    public static final String BDS_FILE_MIG_LOG_ITEM = "bds_file_mig_log_item";
    /**
     * Field names of the entry rows named by BDS_FILE_MIG_LOG_ITEM.
     */
    public static final String SCAN_BILL_NO = "scan_bill_no";
    public static final String DOWN_FILE_COUNT = "down_file_count";
    public static final String BDSBILLID = "bdsbillid";
    public static final String TIME_COUNT = "time_count";
    public static final String DOWN_AMOUNT = "down_amount";
    public static final String ERROR_MSG = "error_msg";
    public static final String DOWN_DATE = "down_date";
    public static final String SCAN_BILL_TYPE = "scan_bill_type";
    /**
     * Codes for scan_bill_type. They reuse the digits of the TYPE_ codes but belong to a different
     * field, so the two groups must not be mixed.
     */
    public static final String SCAN_BILL_TYPE_NO_START = "0";
    public static final String SCAN_BILL_TYPE_FINISH = "1";
    public static final String SCAN_BILL_TYPE_FAIL = "2";
    /**
     * 最大单据数
     */
    public static final int MAX_NUM = 20;
    public static final String ORG_NO = "org_no";


}
