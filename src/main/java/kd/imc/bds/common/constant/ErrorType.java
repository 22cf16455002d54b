/*
 * Enumerates result codes with Chinese messages for image operations, ranging from success and
 * parameter errors to image, mode and login failures.
 */
package kd.imc.bds.common.constant;

public enum ErrorType {

    SUCCESS("0000","成功"),
    FAIL("9999","失败"),
    PARAM_NULL("2001","参数为空"),
    PARAM_ERROR("2002","参数错误"),
    COVER_EMPTY("2003","封面为空"),
    ATTACH_EMPTY("2004","附件为空"),
    IMAGE_NO_EMPTY("3000","影像不存在"),
    STATUS_ERROR("3001","当前影像状态不允许此操作"),
    MODE_ERROR("3002","该模式不允许此操作"),
    IMAGE_SYNC_FAIL("3003","影像数据同步失败"),
    QUERY_COVER_FAIL("3004","影像数据获取失败"),
    NONE_IMAGE_FILE("4000","当前单据未采集过影像文件。"),
    SOME_NO_IMAGE_FILE("4001","存在未采集过影像文件。"),
    NO_IMAGE_BILL("4002","请先同步影像单据。"),
    CAN_NOT_SUPPLEMENT("4003","请先同步影像单据。"),
    RECOGNITION_FILE_FAIL("4004","存在未识别的影像"),
    IMAGE_REMATCH("4005","当前影像状态不允许再次匹配操作"),
    NEED_LOGIN("99711", "需要手工登录"),
    ALl_E_LOGIN_FAIL("99712", "登录失败"),
    GET_FILE_TYP_FAIL("99713","获取文件分类失败");

    private String code;
    private String name;

    /**
     * Codes are kept as Strings so that leading zeros survive, as in 0000 for SUCCESS, and getCode
     * returns them exactly as written.
     */
    ErrorType(String code,String name){
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
