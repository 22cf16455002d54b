/*
 * Task handling states as string codes: "1" unprocessed, "2" failed, "3" succeeded.
 */
package kd.imc.bds.common.constant;

public class TaskStatusConstant {
    //未处理
    public static final String DEAL_UN = "1";
    //失败
    public static final String DEAL_FAIL = "2";
    //成功
    public static final String DEAL_SUCCESS = "3";
}
