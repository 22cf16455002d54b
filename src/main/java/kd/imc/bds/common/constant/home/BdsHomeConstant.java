/*
 * Groups string keys for the image home page into three nested holders: summary counters, the
 * unsigned voucher list and today's totals. For the unsigned list, the radio values "1" to "5"
 * select last month, this month, this quarter, this year or a custom range. The custom range is
 * bounded by the startTime and endTime keys.
 */
package kd.imc.bds.common.constant.home;

/**
 * BDS影像首页相关常量
 **/
public class BdsHomeConstant {

    /**
     * BDS影像首页信息汇总常量
     **/
    public static class BdsSummaryConstant {
        public static final String BDS_SIGNED_NUM = "bds_signed_num";
        public static final String BDS_WAIT_MATCH = "bds_wait_match";
        public static final String BDS_RESCAN_NUM = "bds_rescan_num";
        public static final String BDS_ABNORMAL_IMAGE_NUM = "bds_abnormal_image_num";
    }

    /**
     * BDS影像首页未签章凭证列表常量
     **/
    public static class BdsNoSignedBillListConstant {
        public static final String BDS_NO_SIGNED_BILL_NUM = "bds_no_signed_bill_num";
        public static final String LAST_MONTH = "1";
        public static final String CUR_MONTH = "2";
        public static final String CUR_QUARTER = "3";
        public static final String CUR_YEAR = "4";
        public static final String CUSTOM = "5";
        public static final String START_TIME = "startTime";
        public static final String END_TIME = "endTime";
        public static final String RADIO_GROUP = "date_radio_group";
        /**
         * Key of the delay-days field that sits next to the date radio group.
         */
        public static final String DELAY_DAYS = "delay_days";
    }

    /**
     * BDS影像首页今日汇总常量
     **/
    public static class BdsTodayGatherSum {
        /**
         * These three fields are not final, so code anywhere can reassign them at runtime and
         * every later reader sees the new value.
         */
        public static String BDS_BILL_NUM = "bds_bill_num";
        public static String BDS_IMAGE_TOTAL_NUM = "bds_image_total_num";
        public static String BDS_BILL_SIGNED_NUM = "bds_bill_signed_num";
    }

}
