/*
 * Compares a scanned invoice with the matching invoice on an expense claim by counting fields that
 * agree. It also builds a unique match key and a display number for an invoice. The two comparison
 * methods first convert the expense invoice's AWS type string with
 * InputInvoiceTypeEnum.getInvoiceTypeByAwsType, then compare it with the scan's numeric type.
 * checkInvoiceDataIsSame returns "3" for a match and "2" for a mismatch, while
 * checkInvoiceDataPartialIsSame returns "1" or "2". getInvoiceMatchKey and getInvoiceNo convert
 * the other way, to an AWS code, and choose fields per code. The key they build joins parts with
 * underscores and comes out empty if any part is missing.
 */
package kd.imc.bds.common.match;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class InvoiceRuleUtil {

    private static Log LOGGER = LogFactory.getLog(InvoiceRuleUtil.class);


    /**
     * @param scanInvoice    扫描的发票数据
     * @param expenseInvoice 报销单中的发票信息
     * @param isC41          是否C41匹配流程
     * @return 2－不一致，3－一致
     */
    public static String checkInvoiceDataIsSame(JSONObject scanInvoice, JSONObject expenseInvoice, boolean isC41) {
        // Logs both full payloads at info level on every call.
        LOGGER.info("匹配C42-scanInvoice:{},expenseInvoice:{}", scanInvoice, expenseInvoice);
        // 开票类型为AWS的类型，转换一下
        String invoiceType = expenseInvoice.getString("invoiceType");
        // The scan carries a numeric type code, while the expense side carries an AWS type string
        // that is converted on the next line; either value can be null when the type is absent or
        // unknown.
        Long scanInvoiceType = scanInvoice.getLong("invoiceType");
        Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

        // 简单规则：两项及以上一致且发票类型一致，匹配成功
        boolean simpleRule = BdsConfigContant.simpleMatchRule();
        // Once one of these equals checks succeeds, invoiceTypeLong is non-null, so calling
        // invoiceTypeLong.equals inside the branch cannot throw.
        if ((InputInvoiceTypeEnum.TRAIN_ELE_INVOICE.getCode().equals(invoiceTypeLong))
                || (InputInvoiceTypeEnum.AIR_ELE_INVOICE.getCode().equals(invoiceTypeLong))
                || InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceTypeLong)
                || InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceTypeLong)) {
            // 电子票：发票类型、发票号码一致
            if (invoiceTypeLong.equals(scanInvoiceType)) {
                // For electronic invoices, only the type and the invoice number decide the result;
                // an empty expense number gives "2" even when the scan's number is also empty.
                if (StringUtils.isNotEmpty(expenseInvoice.getString("invoiceNo"))
                        && expenseInvoice.getString("invoiceNo").equals(scanInvoice.getString("invoiceNo"))) {
                    return "3";
                } else {
                    return "2";
                }
            } else {
                return "2";
            }
        } else if (InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceTypeLong)) {
            // 发票类型、金额一致
            if (invoiceTypeLong.equals(scanInvoiceType)
                    && StringUtils.isNotEmpty(expenseInvoice.getString("totalAmount"))
                    && StringUtils.isNotEmpty(scanInvoice.getString("totalAmount"))
                    && expenseInvoice.getBigDecimal("totalAmount").compareTo(scanInvoice.getBigDecimal("totalAmount")) == 0) {
                return "3";
            } else {
                return "2";
            }
        } else {
            // 发票代码、发票号码、总金额、印刷序号、车次、电子客票号码、打印号、完税凭证号、报关单号等比对
            // 三个及以上一致，匹配成功
            int matchNum = Optional.ofNullable(expenseInvoice.getString("invoiceCode"))
                    .filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("invoiceCode")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                    + Optional.ofNullable(expenseInvoice.getString("invoiceNo")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("invoiceNo")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                    + Optional.ofNullable(expenseInvoice.getBigDecimal("totalAmount")).map(s -> {
                try {
                    // The scan amount can be null, or the value may not parse as a number, so
                    // compareTo or getBigDecimal can throw; the catch counts that field as a
                    // non-match instead of failing the whole comparison.
                    return s.compareTo(scanInvoice.getBigDecimal("totalAmount")) == 0 ? 1 : 0;
                } catch (Exception e) {
                    return 0;
                }
            }).orElseGet(InvoiceRuleUtil::getDefaultValue)
                    + Optional.ofNullable(expenseInvoice.getString("printingSequenceNo")).filter(StringUtils::isNotEmpty).map(s -> s.equals(CommonUtils.getJsonValue(scanInvoice, String.class, "sequenceNo", "printingSequenceNo")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                    + Optional.ofNullable(expenseInvoice.getString("trainNum")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("trainNum")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                    + Optional.ofNullable(expenseInvoice.getString("electronicTicketNum")).filter(StringUtils::isNotEmpty).map(s -> s.equals(CommonUtils.getJsonValue(scanInvoice, String.class, "eticketNo", "electronicTicketNum")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                    + Optional.ofNullable(expenseInvoice.getString("printNum")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("printNum")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                    + Optional.ofNullable(expenseInvoice.getString("taxPaidProofNo")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("taxPaidProofNo")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                    + Optional.ofNullable(expenseInvoice.getString("customDeclarationNo")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("customDeclarationNo")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue);

            // 需要多一个购方纳税人识别号
            if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceTypeLong)) {
                // For tax payment proofs, the buyer tax number is one more field that can count
                // toward the total.
                matchNum += Optional.ofNullable(expenseInvoice.getString("buyerTaxNo")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("buyerTaxNo")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue);
            }

            // 出租车、火车、飞机、过路过桥费、境外发票需要加多一个开票日期
            if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceTypeLong)
                    || InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeLong)
                    || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeLong)
                    || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceTypeLong)
                    || InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceTypeLong)) {
                // Dates must be equal to the millisecond under Date.compareTo; a missing scan date
                // throws NullPointerException inside the lambda, and the catch turns it into 0.
                matchNum += Optional.ofNullable(expenseInvoice.getDate("invoiceDate")).map(s -> {
                    try {
                        return s.compareTo(scanInvoice.getDate("invoiceDate")) == 0 ? 1 : 0;
                    } catch (Exception e) {
                        return 0;
                    }
                }).orElseGet(InvoiceRuleUtil::getDefaultValue);
            }

            // 其他发票、铁路退票：一项及以上一致且发票类型一致，匹配成功
            if ((InputInvoiceTypeEnum.OTHER_INVOICE.getCode().equals(invoiceTypeLong)
                    || InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceTypeLong))
                    && matchNum >= 1 && invoiceTypeLong.equals(scanInvoiceType)) {
                // The order of these branches matters. Other invoices and train refunds need only
                // one agreeing field, but also need the same type. Customs payment slips need two
                // agreeing fields plus the same type. Any type with three or more agreeing fields
                // matches even when the type differs. Example: OTHER_INVOICE with matchNum 1 and a
                // different scan type reaches no branch and returns "2".
                return "3";
            } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceTypeLong)
                    && matchNum >= 2 && invoiceTypeLong.equals(scanInvoiceType)) {
                //海关进口缴款书：两项及以上一致且发票类型一致
                return "3";
            } else if (matchNum >= 3) {
                return "3";
            } else if (simpleRule && isC41 && matchNum >= 2 && invoiceTypeLong != null && invoiceTypeLong.equals(scanInvoiceType)) {
                return "3";
            } else {
                return "2";
            }
        }

    }

    /**
     * @param scanInvoice    扫描的发票数据
     * @param expenseInvoice 报销单中的发票信息
     * @return 1－部分匹配，2－不一致
     */
    public static String checkInvoiceDataPartialIsSame(JSONObject scanInvoice, JSONObject expenseInvoice) {
        // Unlike the full check, type equality here is just one counted field, not a gate, and
        // invoiceCode is not compared. So an invoice that agrees only in type already counts as a
        // partial match.
        LOGGER.info("匹配C41-scanInvoice:{},expenseInvoice:{}", scanInvoice, expenseInvoice);

        // 开票类型为AWS的类型，转换一下
        String invoiceType = expenseInvoice.getString("invoiceType");
        Long scanInvoiceType = scanInvoice.getLong("invoiceType");
        Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

        // 发票号码、总金额、印刷序号、发票类型、报关单号、车次、电子客票号码、打印号、完税凭证号等比对
        int matchNum = Optional.ofNullable(expenseInvoice.getString("invoiceNo")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("invoiceNo")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                + Optional.ofNullable(expenseInvoice.getBigDecimal("totalAmount")).map(s -> {
            try {
                return s.compareTo(scanInvoice.getBigDecimal("totalAmount")) == 0 ? 1 : 0;
            } catch (Exception e) {
                return 0;
            }
        }).orElseGet(InvoiceRuleUtil::getDefaultValue)
                + Optional.ofNullable(expenseInvoice.getString("printingSequenceNo")).filter(StringUtils::isNotEmpty).map(s -> s.equals(CommonUtils.getJsonValue(scanInvoice, String.class, "sequenceNo", "printingSequenceNo")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                + Optional.ofNullable(invoiceTypeLong).map(s -> s.equals(scanInvoiceType) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                + Optional.ofNullable(expenseInvoice.getString("customDeclarationNo")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("customDeclarationNo")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                + Optional.ofNullable(expenseInvoice.getString("trainNum")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("trainNum")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                + Optional.ofNullable(expenseInvoice.getString("electronicTicketNum")).filter(StringUtils::isNotEmpty).map(s -> s.equals(CommonUtils.getJsonValue(scanInvoice, String.class, "eticketNo", "electronicTicketNum")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                + Optional.ofNullable(expenseInvoice.getString("printNum")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("printNum")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue)
                + Optional.ofNullable(expenseInvoice.getString("taxPaidProofNo")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("taxPaidProofNo")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue);

        // 需要多一个购方纳税人识别号
        if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceTypeLong)) {
            matchNum += Optional.ofNullable(expenseInvoice.getString("buyerTaxNo")).filter(StringUtils::isNotEmpty).map(s -> s.equals(scanInvoice.getString("buyerTaxNo")) ? 1 : 0).orElseGet(InvoiceRuleUtil::getDefaultValue);
        }

        // 出租车、火车、飞机、过路过桥费发票加多一个开票日期
        if (InputInvoiceTypeEnum.TAXI_INVOICE.getCode().equals(invoiceTypeLong)
                || InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceTypeLong)
                || InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceTypeLong)
                || InputInvoiceTypeEnum.ROAD_BRIDGE.getCode().equals(invoiceTypeLong)) {
            // The extra date field covers only taxi, train, air and road-bridge invoices; overseas
            // invoices do not get it here, unlike in checkInvoiceDataIsSame.
            matchNum += Optional.ofNullable(expenseInvoice.getDate("invoiceDate")).map(s -> {
                try {
                    return s.compareTo(scanInvoice.getDate("invoiceDate")) == 0 ? 1 : 0;
                } catch (Exception e) {
                    return 0;
                }
            }).orElseGet(InvoiceRuleUtil::getDefaultValue);
        }

        // 大于等于1的情况下，满足匹配条件
        if (matchNum >= 1) {
            // One agreeing field is enough for a partial match; zero gives "2".
            return "1";
        } else {
            return "2";
        }
    }


    /**
     * Supplies 0 for the orElseGet calls, so an absent or empty expense field neither adds to nor
     * breaks the sum.
     */
    private static int getDefaultValue() {
        return 0;
    }


    /**
     * 获取发票唯一key
     */
    public static String getInvoiceMatchKey(JSONObject invJson) {
        // Null input yields an empty key, the same value returned for types that have no key.
        String matchKey = "";
        if (invJson == null) {
            return matchKey;
        }
        String invoiceType = invJson.getString("invoiceType");
        // Converts the stored invoice type into the AWS code string that selects which fields form
        // the key.
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);

        // 1,2,3,4,5,15,23,8,7,14,17,16,13,12,20,25
        if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "1", "2", "3", "4", "5", "15", "23", "8", "7", "14", "17", "16", "13", "12", "20", "25")) {
            // The key is type_invoiceNo_invoiceCode. Example: ("1","N1","C1") gives "1_N1_C1",
            // while a missing invoiceCode makes the whole key "".
            matchKey = getMatchKey(awsType, invJson.getString("invoiceNo"), invJson.getString("invoiceCode"));
        }
        // 9
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "9")) {
            String invoiceDate = invJson.getString("invoiceDate");
            String printingSequenceNo = invJson.getString("printingSequenceNo");
            // 时间戳转成开票日期
            if (StringUtils.isNotEmpty(invoiceDate) && CommonUtils.isNumeric(invoiceDate)) {
                // A purely numeric invoiceDate is read as epoch milliseconds and rewritten as
                // yyyy-MM-dd, so both numeric and formatted inputs yield the same key text; a
                // non-numeric date is used as given.
                invoiceDate = DateUtils.format(new Date(Long.parseLong(invoiceDate)), "yyyy-MM-dd");
            }
            if (StringUtils.isEmpty(printingSequenceNo)) {
                // sequenceNo is used as an alternative field name when printingSequenceNo is
                // empty.
                printingSequenceNo = invJson.getString("sequenceNo");
            }
            // 发票类型_印刷序号_开票日期
            matchKey = getMatchKey(awsType, printingSequenceNo, invoiceDate);
        }
        // 10
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "10")) {
            String ticketNum = invJson.getString("electronicTicketNum");
            if (StringUtils.isEmpty(ticketNum)) {
                // eticketNo is used as an alternative name when electronicTicketNum is empty.
                ticketNum = invJson.getString("eticketNo");
            }
            matchKey = getMatchKey(awsType, ticketNum, invJson.getString("printNum"));
        }
        // 19
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "19")) {
            // 发票类型_税票号码_税务机关
            matchKey = getMatchKey(awsType, invJson.getString("taxPaidProofNo"), invJson.getString("taxAuthorityName"));
        }
        // 21,27,26,28,29,83,84,72
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "21", "27", "26", "28", "29", "83", "84", "72")) {
            String invoiceNo = invJson.getString("invoiceNo");
            if (StringUtils.isEmpty(invoiceNo)) {
                invoiceNo = invJson.getString("customDeclarationNo");
            }
            // These types are keyed by type plus one number, which falls back to
            // customDeclarationNo when invoiceNo is empty.
            matchKey = getMatchKey(awsType, invoiceNo);
        }
        // 24
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "24")) {
            String invoiceNo = invJson.getString("number");
            matchKey = getMatchKey(awsType, invoiceNo);
        }
        // 11
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "11")) {
            // Type 11, and any code not listed above, keeps an empty key unless the configuration
            // below supplies one.
            matchKey = "";
        }

        // 按配置的字段生成匹配key
        String matchKeyConfigStr = ImcConfigUtil.getValue("bds_config", "invoiceMatchKeyConfig");
        if (StringUtils.isNotEmpty(matchKeyConfigStr)) {
            JSONObject matchKeyConfig = JSONObject.parseObject(matchKeyConfigStr);
            String configByType = matchKeyConfig.getString(awsType);
            if (configByType != null) {
                // Each spec is resolved by getMatchVal; a field that resolves to null or empty
                // makes getMatchKey return "" for the whole key.
                List<String> matchValList = Arrays.stream(configByType.split(",")).map(key -> getMatchVal(invJson, key)).collect(Collectors.toList());
                // The AWS code is put first, so keys from different types cannot collide even when
                // their field values are equal.
                matchValList.add(0, awsType);
                matchKey = getMatchKey(matchValList.toArray(new String[]{}));
            }
        }

        return matchKey;
    }

    /**
     * Reads one field by a spec of the form name or name#type. The type defaults to string, and
     * date and decimal are also recognized. An unrecognized type or an absent field returns null.
     */
    public static String getMatchVal(JSONObject invJson, String key) {
        if (key == null || invJson == null) {
            return null;
        }
        String type = "string";
        // 字段名#类型
        if (key.contains("#")) {
            String[] split = key.split("#");
            key = split[0];
            type = split[1];
        }
        String val = null;
        // Testing the raw value first keeps getDate and getBigDecimal from being called on a
        // missing field.
        if (invJson.get(key) != null) {
            if ("string".equals(type)) {
                val = invJson.getString(key);
            } else if ("date".equals(type)) {
                Date date = invJson.getDate(key);
                // Dates are formatted to the second, so two timestamps in the same second give the
                // same text.
                val = new SimpleDateFormat("yyyyMMdd-HHmmss").format(date);
            } else if ("decimal".equals(type)) {
                // BigDecimal.toString keeps the scale, so 10.0 and 10.00 produce different key
                // text.
                val = invJson.getBigDecimal(key).toString();
            }
        }
        return val;
    }

    /**
     * Returns the number shown for an invoice, chosen by AWS code with the same alternative field
     * names that getInvoiceMatchKey uses. It returns "--" for null input, an unlisted code or an
     * empty value. Codes 83 and 84 are not listed here, so they get "--", and type 11 uses
     * invoiceNo although it has no default match key.
     */
    public static String getInvoiceNo(JSONObject invJson) {
        String matchNo = "--";
        if (invJson == null) {
            return matchNo;
        }
        String invoiceType = invJson.getString("invoiceType");
        String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);

        // 1,2,3,4,5,15,23,8,7,14,17,16,13,12,20,25
        if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "1", "2", "3", "4", "5", "15", "23", "8", "7", "14", "17", "16", "13", "12", "20", "25")) {
            matchNo = invJson.getString("invoiceNo");
        }
        // 9
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "9")) {
            String printingSequenceNo = invJson.getString("printingSequenceNo");
            if (StringUtils.isEmpty(printingSequenceNo)) {
                printingSequenceNo = invJson.getString("sequenceNo");
            }
            matchNo = printingSequenceNo;
        }
        // 10
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "10")) {
            String ticketNum = invJson.getString("electronicTicketNum");
            if (StringUtils.isEmpty(ticketNum)) {
                ticketNum = invJson.getString("eticketNo");
            }
            matchNo = ticketNum;
        }
        // 19
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "19")) {
            matchNo = invJson.getString("taxPaidProofNo");
        }
        // 21,27,26,28,29,72
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "21", "27", "26", "28", "29", "72")) {
            String invoiceNo = invJson.getString("invoiceNo");
            if (StringUtils.isEmpty(invoiceNo)) {
                invoiceNo = invJson.getString("customDeclarationNo");
            }
            matchNo = invoiceNo;
        }
        // 24
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "24")) {
            matchNo = invJson.getString("number");
        }
        // 11
        else if (org.apache.commons.lang3.StringUtils.equalsAny(awsType, "11")) {
            matchNo = invJson.getString("invoiceNo");
        }
        // Replaces an empty or null result with "--", so callers always get displayable text.
        if (StringUtils.isEmpty(matchNo)) {
            matchNo = "--";
        }
        return matchNo;
    }

    /**
     * Joins the parts with "_" and returns "" as soon as any part is null or empty, so a partial
     * key is never produced. Example: ("10","T1","P1") gives "10_T1_P1", while ("10","T1",null)
     * gives "". A null array also gives "".
     */
    private static String getMatchKey(String... keys) {
        StringBuilder builder = new StringBuilder();
        if (keys != null) {
            for (String k : keys) {
                if (StringUtils.isEmpty(k)) {
                    return "";
                }
                if (builder.length() != 0) {
                    builder.append("_");
                }
                builder.append(k);
            }
            return builder.toString();
        }
        return "";
    }

}
