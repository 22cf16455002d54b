/*
 * Gives digit-string codes for download task type, handle state, file type and delete state. The
 * same digits recur across these groups, so a value has meaning only together with the field it is
 * stored in.
 */
package kd.imc.bds.common.constant;

/**
 * 下载任务常量
 */
public class DownloadTaskConstant {

    //下载任务类型
    public static final String DOWN_TASK_TYPE_1 = "1";
    public static final String DOWN_TASK_TYPE_2 = "2";
    public static final String DOWN_TASK_TYPE_3 = "3";
    public static final String DOWN_TASK_TYPE_4 = "4";
    //处理状态
    public static final String HANDLE_STATE_1 = "1";
    public static final String HANDLE_STATE_2 = "2";
    public static final String HANDLE_STATE_3 = "3";

    //文件类型
    public static final String FILE_TYPE_4 = "4";
    //删除状态
    public static final String DEL_STATE_1 = "1";
    public static final String DEL_STATE_2 = "2";

}
