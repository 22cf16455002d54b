/*
 * Describes one field shown in an image view by its number, name and value class, built either
 * from a ViewImageFieldEnum or from a field configuration record. TYPE_MAP turns the record's
 * "filed_type" code into a class. Both the config constructor and resolveClass fall back to String
 * for unknown codes.
 */
package kd.imc.bds.common.enums;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class ViewImageField {

    /**
     * 字段类型code到clazz的映射
     * 1- String , 2- String , 3- Date , 4- BigDecimal
     */
    private static final Map<String, Class> TYPE_MAP = new HashMap<>();
    static {
        TYPE_MAP.put("1", String.class);
        TYPE_MAP.put("2", String.class);
        TYPE_MAP.put("3", Date.class);
        TYPE_MAP.put("4", BigDecimal.class);
    }

    private String number; //字段编码
    private String name;
    private Class clazz;
    private String visionType;
    private DynamicObject configEntity;

    //构造器，自定义字段传入
    public ViewImageField(String number, String name, Class clazz) {
        this.number = number;
        this.name = name;
        this.clazz = clazz;
    }

    //构造器，由字段配置获得
    public ViewImageField(String number, String name, DynamicObject configEntity) {
        this.number = number;
        this.name = name;
        this.configEntity = configEntity;
        String fieldType = configEntity != null ? configEntity.getString("filed_type") : null;
        this.clazz = TYPE_MAP.getOrDefault(fieldType, String.class);
        this.visionType = "1";
    }

    /**
     * 根据字段类型编码获取对应Class对象，未知类型按String处理
     */
    public static Class resolveClass(String fieldType) {
        return TYPE_MAP.getOrDefault(fieldType, String.class);
    }

    //从枚举（固定字段/自定义字段）创建
    public static ViewImageField fromEnum(ViewImageFieldEnum e) {
        return new ViewImageField(e.getNumber(), e.getName(), e.getClazz());
    }

    /**
     * 将枚举数组转换为ViewImageField数组
     */
    public static ViewImageField[] fromEnumArray(ViewImageFieldEnum[] enums) {
        // The result has the same length and order as the input, with one new object per constant.
        ViewImageField[] result = new ViewImageField[enums.length];
        for (int i = 0; i < enums.length; i++) {
            result[i] = fromEnum(enums[i]);
        }
        return result;
    }

    public String getNumber() {
        return number;
    }

    public String getName() {
        return name;
    }

    public Class getClazz() {
        return clazz;
    }

    public String getVisionType() {
        return visionType;
    }

    public DynamicObject getConfigEntity() {
        return configEntity;
    }
}
