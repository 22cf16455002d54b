/*
 * Sets a form control's foreground colour by sending the view a one-entry metadata update.
 */
package kd.imc.bds.common.utils;

import com.google.common.collect.Maps;

import java.util.Map;

import kd.bos.form.IFormView;

/**
 * 字段属性相关工具类
 */
public class FieldTypeUtils {

    /**
     *  设置前景颜色
     * @param view
     * @param key
     * @param color
     */
    public static void setForeColor(IFormView view, String key, String color){
        Map<String, Object> fieldMap = Maps.newHashMapWithExpectedSize(1);
        // The colour goes under key fc, and only the control named by key is updated.
        fieldMap.put("fc", color);
        view.updateControlMetadata(key, fieldMap);
    }
}
