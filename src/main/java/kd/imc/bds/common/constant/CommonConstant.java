/*
 * Holds shared codes: the YES "1" and NO "0" flags, the bds_config entity name, the check-status
 * codes, and a key with the value that marks synced invoice data.
 */
package kd.imc.bds.common.constant;

/**
 * 通用常量
 */
public class CommonConstant {
    public static final String YES = "1";
    public static final String NO = "0";

    /**
     * 公共配置
     */
    public static final String BDS_CONFIG = "bds_config";
    /**
     * 验真状态 1 成功（验真成功）
     * 2 失败（验真失败）
     * 3 未验真
     * 4 无需验真
     */
    public static final String CHECK_STATUS_SUCCESS = "1";
    public static final String CHECK_STATUS_FAIL = "2";
    public static final String CHECK_STATUS_UNCHECK = "3";
    public static final String CHECK_STATUS_NOT_CHECK = "4";
    /**
     * A key name; SYNC_INVOICE_RESOURCE_1 is the value paired with it.
     */
    public static final String SYNC_INVOICE_RESOURCE = "syncInvoiceResource";
    /**
     * 星瀚同步数据值
     */
    public static final String SYNC_INVOICE_RESOURCE_1 = "1";
}
