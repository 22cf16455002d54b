/*
 * Holds string codes for a migration sync job: sync state, run state, download state and the level
 * a sync parameter applies to. The fields are not final, so an assignment anywhere changes the
 * value every reader sees.
 */
package kd.imc.bds.common.constant;

public class NewMigrationConstant {
    /**
     * 同步状态
     */
    public static String SYN_STATUS_WAIT = "0";
    public static String SYN_STATUS_PART_FINISHED = "1";
    public static String SYN_STATUS_FINISHED = "2";
    public static String SYN_STATUS_FAILED = "3";

    /**
     * 运行状态 0待运行 1运行中 2 运行完毕
     */
    public static String RUNNING_STATUS_WAIT ="0";
    public static String RUNNING_STATUS_RUNNING ="1";
    public static String RUNNING_STATUS_FINISHED ="2";

    /**
     * 下载状态
     */
    public static String DOWNLOAD_FAILED_STATUS = "0";
    public static String DOWNLOAD_SUCCESS_STATUS = "1";
    public static String DOWNLOAD_WAITING_STATUS = "2";

    /**
     * 同步参数表级别 1 单据级  2 影像级 3附件级
     */
    public static String PARAM_LEVEL_BILL = "1";
    public static String PARAM_LEVEL_IMAGE = "2";
    public static String PARAM_LEVEL_FILE = "3";
}
