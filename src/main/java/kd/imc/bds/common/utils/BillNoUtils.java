/*
 * Makes and recognises temporary bill numbers: getTempBillNo expands a configurable template in
 * which each ${date:pattern} placeholder becomes the current date, and the isTempBillNo checks
 * look for the fixed 未签收影像 marker that the default template ends with.
 */
package kd.imc.bds.common.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 发票工具类
 */
public class BillNoUtils {

    /**
     * 获取 临时发票号
     * @return
     */
    public static String getTempBillNo(){
        // 临时发票默认规则
        String generaRule = "${date:yyyyMMdd}-未签收影像";
        String value = ImcConfigUtil.getValue("bds_config","temp_bill_no_genera_rule");
        // A non-empty bds_config value temp_bill_no_genera_rule replaces the default template.
        if(StringUtils.isNotEmpty(value)){
            generaRule = value;
        }
        // 生成临时发票号
        return BillNoUtils.generaStr(generaRule);
    }

    public static boolean isTempBillNo(String scanNo){
        if (StringUtils.contains(scanNo,"未签收影像")) {
            return true;
        }
        return false;
    }

    /**
     * 通过简单查询 判断是否为临时影像
     * 不建议使用
     * @return 是，返回true
     */
    public static boolean isTempBillNo(long billId){
        boolean isTempBillNo = false;
        // Reads image_no of the bds_bill row with this id; when no row exists the result is false.
        DynamicObjectCollection billInfo = QueryServiceHelper.query("bds_bill", "image_no", new QFilter("id","=",billId).toArray());
        if (billInfo!=null && !billInfo.isEmpty()){
            String image_no = billInfo.get(0).getString("image_no");
            isTempBillNo = isTempBillNo(image_no);
        }
        return isTempBillNo;
    }

    /**
     * 按规则生成字符
     * @param generaStr 生成字符规则
     *                  例：${date:yyyyMMdd}-未签收影像
     *                  使用区分：date:dateFormat 日期生成规则，小写（具体格式代码网上查询），取括号内字符使用
     *                  $为括号内部分使用标识，内部括起的为特殊字符，返回时取内部结果返回
     * @return
     */
    public static String generaStr(String generaStr){
        int start = generaStr.indexOf("${");
        if(start >= 0){
            // end is one past the first } in the string and remain is expanded recursively, so
            // several placeholders are each replaced, while text without ${ comes back unchanged.
            // For the default template prefix is empty, rule is ${date:yyyyMMdd} and remain is
            // -未签收影像.
            int end = generaStr.indexOf("}")+1;
            String prefix = generaStr.substring(0,start);
            String rule = generaStr.substring(start,end);
            String remain = generaStr.substring(end);
            generaStr = prefix + generaStrByRule(rule) + generaStr(remain);
        }
        return generaStr;
    }

    /**
     * 通过规则生成返回值
     * @param rule
     */
    public static String generaStrByRule(String rule){
        if(rule.contains("date")){
            // Splitting ${date:yyyyMMdd} on : leaves yyyyMMdd} as the second part, and dropping
            // its last character gives the SimpleDateFormat pattern; a rule without date comes
            // back unchanged, braces included.
            String[] split = rule.split(":");
            String dateRule = split[1];
            dateRule = dateRule.substring(0,dateRule.length()-1);
            rule = new SimpleDateFormat(dateRule).format(new Date());
        }
        return rule;
    }
}
