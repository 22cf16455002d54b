/*
 * Converts values read from DynamicObject records into strings, maps and longs. A nested
 * DynamicObject, such as a basedata reference, is treated as its primary key. fieldToString and
 * getDynamicObjectLongValue both recurse once on that key, so a reference is reduced to the same
 * text or number its id would give.
 */
package kd.imc.bds.common.utils;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * DynamicObject 取值工具类
 */
public class DynamicObjectUtil {

    /**
     * 日期字段默认格式
     */
    private static final String DEFAULT_DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /**
     * 字段值转字符串，null 为空字符串（不会是 "null"）
     * <p>
     * Dates use yyyy-MM-dd HH:mm:ss, decimals are written without exponent, and a basedata row
     * gives its primary key.
     */
    public static String fieldToString(Object value) {
        return fieldToString(value, DEFAULT_DATE_PATTERN);
    }

    /**
     * 字段值转字符串，日期按 datePattern 格式化
     */
    public static String fieldToString(Object value, String datePattern) {
        if (value == null) {
            return "";
        }
        if (value instanceof Date) {
            return DateUtils.format((Date) value, datePattern);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        if (value instanceof DynamicObject) {
            // The date pattern is passed on, so the key is formatted by the same rules as any
            // other value.
            return fieldToString(((DynamicObject) value).getPkValue(), datePattern);
        }
        return String.valueOf(value);
    }

    /**
     * DynamicObject 转 Map：属性名 -> 原始值（id 仍为 Long，日期仍为 Date）
     */
    public static Map<String, Object> dynamicObjectToMap(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj == null) {
            return map;
        }
        for (IDataEntityProperty property : obj.getDataEntityType().getProperties()) {
            String name = property.getName();
            // Values are copied as stored, so nested rows and collections stay as objects, and the
            // map keeps the property order.
            map.put(name, obj.get(name));
        }
        return map;
    }

    /**
     * 取 long 值：null 为 0，基础资料取主键，数字取其值，数字文本解析，其它为 0
     */
    public static long getDynamicObjectLongValue(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof DynamicObject) {
            return getDynamicObjectLongValue(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return 0L;
        }
        try {
            // Parsing through BigDecimal accepts 12.9, which truncates to 12, and 1E3, which gives
            // 1000. Text that is not a number gives 0.
            return new BigDecimal(text).longValue();
        } catch (NumberFormatException e) {
            return 0L;
        }
    }
}
