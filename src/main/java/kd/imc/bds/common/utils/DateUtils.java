/*
 * Static date helpers that work in the JVM default time zone. They cover formatting and strict
 * parsing by pattern, shifting by days or hours, and snapping to the start of a day or month.
 * Every method works on a fresh Calendar or SimpleDateFormat, so the passed Date is never changed
 * and no formatter is shared between threads. Day boundaries form half-open ranges: a day runs
 * from getDayStart up to, but not including, getDayEnd.
 */
package kd.imc.bds.common.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * 日期工具类
 */
public class DateUtils {

    /**
     * 默认日期格式
     */
    public static final String DEFAULT_PATTERN = "yyyy-MM-dd";

    /**
     * 按默认格式 yyyy-MM-dd 格式化日期
     */
    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }

    /**
     * 按指定格式格式化日期，日期为空时返回空字符串
     */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // SimpleDateFormat is not thread-safe, so a new one is made for each call.
        return new SimpleDateFormat(pattern).format(date);
    }

    /**
     * 按指定格式格式化日期，格式在前
     */
    public static String formatDate(String pattern, Date date) {
        return format(date, pattern);
    }

    /**
     * 按指定格式解析日期
     * <p>
     * Parsing is strict, so "2024-02-30" is refused. Blank or unparseable text throws
     * IllegalArgumentException; nothing is returned as null.
     */
    public static Date parseDate(String pattern, String text) {
        if (StringUtils.isBlank(text)) {
            throw new IllegalArgumentException("日期为空，无法按" + pattern + "解析");
        }
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // With lenient parsing, 2024-02-30 would roll over to 2024-03-01 instead of failing.
        format.setLenient(false);
        try {
            return format.parse(text.trim());
        } catch (ParseException e) {
            throw new IllegalArgumentException("日期" + text + "不符合格式" + pattern, e);
        }
    }

    /**
     * 增加天数，可为负数
     */
    public static Date addDay(Date date, int days) {
        return add(date, Calendar.DAY_OF_MONTH, days);
    }

    /**
     * 增加小时数，可为负数
     */
    public static Date addHour(Date date, int hours) {
        return add(date, Calendar.HOUR_OF_DAY, hours);
    }

    /**
     * 当天零点
     */
    public static Date getDayStart(Date date) {
        // The day and month helpers need a non-null date, because Calendar.setTime fails on null.
        // addDay and addHour instead return null for null.
        Calendar calendar = toCalendar(date);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * 当天结束，即次日零点，作为不含的上界使用（createtime &lt; dayEnd）
     */
    public static Date getDayEnd(Date date) {
        return getNextDayStart(date);
    }

    /**
     * 前一天零点
     */
    public static Date getLastDayStart(Date date) {
        // Example: 2024-03-01 10:30 gives 2024-02-29 00:00, because Calendar.add steps back across
        // month ends and leap days.
        return addDay(getDayStart(date), -1);
    }

    /**
     * 后一天零点
     */
    public static Date getNextDayStart(Date date) {
        return addDay(getDayStart(date), 1);
    }

    /**
     * 当月第一天零点
     */
    public static Date getFirstDateOfMonth(Date date) {
        Calendar calendar = toCalendar(date);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        clearTime(calendar);
        return calendar.getTime();
    }

    /**
     * 今天指定整点，如 getHourDay(6) 为今天 06:00:00
     */
    public static Date getHourDay(int hour) {
        Calendar calendar = toCalendar(new Date());
        clearTime(calendar);
        // hour goes straight into HOUR_OF_DAY, and the lenient Calendar rolls 24 over to tomorrow
        // at 00:00.
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        return calendar.getTime();
    }

    private static Date add(Date date, int field, int amount) {
        if (date == null) {
            return null;
        }
        Calendar calendar = toCalendar(date);
        // Adding days moves the calendar date and keeps the wall-clock time across daylight-saving
        // changes, whereas adding hours moves elapsed time.
        calendar.add(field, amount);
        return calendar.getTime();
    }

    private static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    private static void clearTime(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
