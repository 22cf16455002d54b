/*
 * Names the imageNo callback URL parameter and the 1 and 0 flags for whether an image callback is
 * accepted.
 */
package kd.imc.bds.common.constant;

public class ImageCallBackErpConstant {

    /**
     * URL 回调接口参数
     */
    public static final String PARAM_IMAGE_NO = "imageNo";


    /**
     * 是否接受回调影像传底单 -1 接收回调
     */
    public static final String RESULT_YES = "1";

    /**
     * 是否接受回调影像传底单 -0 不接收回调
     */
    public static final String RESULT_NO = "0";
}
