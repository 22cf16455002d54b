package kd.imc.bds.common.constant;

/**
 * 影像查看通用的常量
 */
public class ViewImageConstant {

    // 缓存key：当前选中的影像索引
    public static final String VIEW_FILE_INDEX = "view_file_index";
}
