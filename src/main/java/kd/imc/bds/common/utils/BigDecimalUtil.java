/*
 * Converts loose values to BigDecimal and formats or rounds amounts as text, falling back to zero
 * or the empty string on null or non-numeric input instead of throwing.
 */
package kd.imc.bds.common.utils;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * BigDecimal 工具
 *
 */
public class BigDecimalUtil {
    public static final BigDecimal ZERO = new BigDecimal(0);

    /**
     * Null, the empty string and text BigDecimal cannot parse all become BigDecimal.ZERO; a
     * BigDecimal comes back as the same instance, anything else is parsed from its String.valueOf
     * form.
     */
    public static BigDecimal transDecimal(Object val) {
        if (null == val || "".equals(val)) {
            return BigDecimal.ZERO;
        }
        if (val instanceof BigDecimal) {
            return (BigDecimal) val;
        }
        try {
            return new BigDecimal(String.valueOf(val));
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    public static String format(BigDecimal val, String format) {
        if (val == null) {
            return "";
        }
        DecimalFormat decimalFormat = new DecimalFormat(format);
        return decimalFormat.format(val);
    }

    public static String format(BigDecimal val) {
        if (val == null) {
            return "";
        }
        // DecimalFormat rounds half-even by default, so 2.345 gives 2.34 and 1234.5 gives 1234.50.
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        return decimalFormat.format(val);
    }

    public static String transToPoint(String val, int scale) {
        if (!isNumber(val)) {
            return "";
        }
        // Unlike format this rounds half up: 2.345 at scale 2 gives 2.35; null or non-numeric text
        // gives the empty string.
        return new BigDecimal(val).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString();
    }


    public static boolean isNumber(String number) {
        try {
            new BigDecimal(number);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * 金额格式化，保留两位小数，千分位分隔
     *
     * @param value 金额
     * @return 格式化后金额字符串
     */
    public static String decimalFormat(BigDecimal value) {
        if (null != value) {
            // For example 1234567.891 gives 1,234,567.89.
            DecimalFormat df4 = new DecimalFormat("##,##0.00");
            return df4.format(value);
        }
        return "";

    }

}
