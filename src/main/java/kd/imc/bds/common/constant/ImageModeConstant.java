/*
 * Lists the entity and field keys for image mode settings with their coded values: scope 1 means
 * global, mode 1 is match and mode 0 is sync.
 */
package kd.imc.bds.common.constant;

public interface ImageModeConstant {
    /**
     * Interface fields are implicitly public static final, so every key here is a compile-time
     * constant.
     */
    String ENTITY_NAME = "bds_mode";
    // 影像模式
    String MODE = "mode";
    // 影像单据模式
    String IMAGE_BILL_MODE = "image_mode";
    // 产生电子影像自动流转签收
    String ATTACH_SIGN_STATUS = "attach_sign_status";

    // 影像模式作用域字段
    String SCOPE = "scope";
    // 全局生效
    String SCOPE_GLOBAL = "1";

    // 单据类型字段
    String BILL_TYPE = "billtype";

    // 匹配模式
    String MODE_MATCH = "1";
    // 同步模式
    String MODE_SYNC = "0";
}
