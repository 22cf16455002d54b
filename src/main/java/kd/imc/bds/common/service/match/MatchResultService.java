/*
 * Builds JSON views of a bill's scanned invoices and attachments for display.
 * getScanInvoiceAndAttachCount only counts top-level, undeleted bds_file records.
 * getManualInvoiceAndAttach works differently: it takes attachments from the bds_bill_file rows
 * and takes invoices from queryMatchInvoiceResult. That method walks the expense invoices from
 * ExpenseQueryService and enriches each one with the scan image from ImageQueryService that has
 * the same serial number. Status codes are turned into descriptions by the small mapping helpers,
 * and stored file URLs are turned into login-wrapped preview links. The only shared state is the
 * static logger.
 */
package kd.imc.bds.common.service.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.constant.MatchConstant;
import kd.imc.bds.common.open.utils.UrlUtils;
import kd.imc.bds.common.query.ExpenseQueryService;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.utils.DynamicObjectUtil;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/***
 * 匹配结果查询
 */
public class MatchResultService {

    /**
     * Static so that the static transForInvoiceDate can use it as well as the instance methods.
     */
    private static final Log log = LogFactory.getLog(MatchResultService.class);

    /**
     * 查询影后单的发票和附件数量
     * @param billid 影后单id
     * @return
     */
    public static JSONObject getScanInvoiceAndAttachCount(Object billid) {
        JSONObject countJson = new JSONObject();
        int invoiceCount = 0;
        int attachCount = 0;

        // The three filters keep only records that are not deleted (delete_status "0"), that
        // belong to the given bill, and whose file_parentid is 0L; records with any other parent
        // id are not counted.
        QFilter delStatusqf = new QFilter("delete_status", "=", "0");
        QFilter bdsFileFilter = new QFilter("billid", "=", billid);
        QFilter bdsParentIdFilter = new QFilter("file_parentid", "=", 0L);
        DynamicObject[] files = BusinessDataServiceHelper.load("bds_file", "id,file_type", new QFilter[]{delStatusqf, bdsFileFilter, bdsParentIdFilter});
        // With no records the method returns the same two keys, both 0, so callers always see the
        // same JSON shape.
        if (files == null || files.length == 0) {
            countJson.put("invoiceCount", invoiceCount);
            countJson.put("attachCount", attachCount);
            return countJson;
        }

        // A file_type other than "attach" or "invoice" is counted in neither total; for example,
        // attach, invoice, attach gives attachCount 2 and invoiceCount 1.
        for (DynamicObject file : files) {
            String file_type = file.getString("file_type");
            if ("attach".equals(file_type)) {
                attachCount++;
            } else if ("invoice".equals(file_type)) {
                invoiceCount++;
            }
        }

        countJson.put("invoiceCount", invoiceCount);
        countJson.put("attachCount", attachCount);
        return countJson;
    }


    /**
     * 查询影后单的发票和附件
     * @param billid 影后单id
     * @return
     */
    public JSONObject getManualInvoiceAndAttach(Object billid) {
        // The result carries invoiceArr, attachArr, their counts, four sign-state counters, the
        // bill-level signStatus code and the bill's imageNo.
        JSONObject countJson = new JSONObject();
        int invoiceCount = 0;
        int attachCount = 0;
        String imageNo = "";
        JSONArray invoiceArr = new JSONArray();
        JSONArray attachArr = new JSONArray();
        // 影后单
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billid, EntityMetadataCache.getDataEntityType("bds_bill"));

        // 查询发票、附件
        QFilter bdsFileFilter = new QFilter("billid", "=", billid);
        // Unlike the counting method, this query applies no delete-status or parent filter, and
        // its rows come back ordered by id.
        DynamicObject[] files = BusinessDataServiceHelper.load("bds_bill_file",
                "id,file_type,attach_type,sign_status,file_name,ele_image,sign_time,sign_batch_no",
                new QFilter[]{bdsFileFilter}, "id");

        // These three bill fields only feed getBillHandleStatusDes, whose returned code becomes
        // the top-level signStatus field.
        String attachSignStatus = billObj.getString("attach_sign_status");
        String invoiceSignStatus = billObj.getString("sign_flag");
        String invoiceHandleStatus = billObj.getString("handle_status");
        String billHandleStatus = getBillHandleStatusDes(attachSignStatus, invoiceSignStatus, invoiceHandleStatus);
        imageNo = billObj.getString("image_no");

        // Attachments and invoices add to the same counters, but each uses its own codes:
        // attachments use sign_status 0/1/2, and invoices use match status 4/2/3/1. Only invoices
        // can raise signFailedCount.
        int waitSignCount = 0;
        int signFailedCount = 0;
        int signSuccessCount = 0;
        int noNeedSignCount = 0;
        // Only "attach" rows are used here; invoice entries come from queryMatchInvoiceResult
        // instead.
        if (files != null && files.length != 0) {
            for (DynamicObject file : files) {
                String file_type = file.getString("file_type");
                if ("attach".equals(file_type)) {
                    attachCount++;
                    Map<String, Object> attachJson = DynamicObjectUtil.dynamicObjectToMap(file);
                    // 附件类型
                    attachJson.put("attach_type_des", MatchConstant.getAttachTypeDes(attachJson.get("attach_type")));
                    attachJson.put("file_type_des", "附件");
                    attachJson.put("ele_image_des", MatchConstant.getEleImageDes((String) attachJson.get("ele_image")));
                    attachJson.put("invoice_no", attachJson.get("file_name"));
                    // The raw code is read before sign_status is overwritten with its description,
                    // so the counting below still sees "0", "1" or "2".
                    String signStatus = (String) attachJson.get("sign_status");
                    // 签收状态
                    attachJson.put("sign_status", getBillFileSignStatusDes(signStatus));
                    if ("0".equals(signStatus)) {
                        noNeedSignCount++;
                    } else if ("1".equals(signStatus)) {
                        waitSignCount++;
                    } else if ("2".equals(signStatus)) {
                        signSuccessCount++;
                    }
                    // fid is copied from id so that attachment entries share the fid key that
                    // invoice entries also carry.
                    attachJson.put("fid", attachJson.get("id"));
                    attachJson.put("sign_batch_no", attachJson.get("sign_batch_no"));
                    attachJson.put("sign_time", attachJson.get("sign_time"));
                    attachArr.add(attachJson);
                }
            }
        }

        // The (long) cast unboxes billid, so the caller must pass a Long.
        JSONArray invoices = queryMatchInvoiceResult((long) billid);
        for (int i = 0; i < invoices.size(); i++) {
            invoiceCount++;
            JSONObject invoiceJson = invoices.getJSONObject(i);
            // 附件类型
            invoiceJson.put("attach_type_des", invoiceJson.get("invoiceTypeName"));
            invoiceJson.put("file_type_des", "发票");
            // 元素类别
            invoiceJson.put("ele_image_des", invoiceJson.getString("eleImageDes"));

            // Prefers invoiceNo and falls back to the printing sequence number; invoice_code
            // likewise falls back to trainNum. Example: invoiceNo blank and printingSequenceNo
            // "A1" gives "A1", and both blank gives "".
            invoiceJson.put("invoice_no", getFirstNotBlank("", invoiceJson.getString("invoiceNo"), invoiceJson.getString("printingSequenceNo")));
            invoiceJson.put("invoice_code", getFirstNotBlank("", invoiceJson.getString("invoiceCode"), invoiceJson.getString("trainNum")));
            invoiceJson.put("invoice_date", invoiceJson.getString("invoiceDate"));
            invoiceJson.put("total_amount", invoiceJson.getString("totalAmount"));
            // queryMatchInvoiceResult always yields "1" to "4" here, so each invoice raises
            // exactly one of the four counters.
            String matchStatus = invoiceJson.getString("matchStatus");
            // 签收状态
            invoiceJson.put("sign_status", getInvoiceMatchStatusDes(matchStatus));
            if ("4".equals(matchStatus)) {
                noNeedSignCount++;
            } else if ("2".equals(matchStatus)) {
                waitSignCount++;
            } else if ("3".equals(matchStatus)) {
                signSuccessCount++;
            } else if ("1".equals(matchStatus)) {
                signFailedCount++;
            }
            invoiceJson.put("sign_batch_no", invoiceJson.get("signBatchNo"));
            invoiceJson.put("sign_time", invoiceJson.get("signTime"));
            invoiceArr.add(invoiceJson);
        }

        countJson.put("invoiceArr", invoiceArr);
        countJson.put("attachArr", attachArr);
        countJson.put("invoiceCount", invoiceCount);
        countJson.put("attachCount", attachCount);
        countJson.put("noNeedSignCount", noNeedSignCount);
        countJson.put("waitSignCount", waitSignCount);
        countJson.put("signSuccessCount", signSuccessCount);
        countJson.put("signFailedCount", signFailedCount);
        countJson.put("signStatus", billHandleStatus);
        countJson.put("imageNo", imageNo);
        return countJson;
    }

    /**
     * 计算单据总的签收状态
     * @param attachSignStatus
     * @param invoiceSignStatus
     * @param invoiceHandleStatus
     * @return
     */
    private String getBillHandleStatusDes(String attachSignStatus, String invoiceSignStatus, String invoiceHandleStatus) {
        String signStatusDes = "";
        String handlerStatus = "";
        // Returns "8" when the attachment status is "0" or empty and sign_flag is "0". Otherwise
        // it returns "7" when the attachment status is not "1" and the handle status is "7", and
        // "5" in all other cases. A null attachment status skips the first branch. Example:
        // attachment "2" with handle status "7" gives "7", and attachment "1" always gives "5".
        if (("0".equals(attachSignStatus) || "".equals(attachSignStatus)) && "0".equals(invoiceSignStatus)) {
            signStatusDes = "无需签收";
            handlerStatus = "8";
        } else if (!"1".equals(attachSignStatus) && "7".equals(invoiceHandleStatus)) {
            signStatusDes = "签收成功";
            handlerStatus = "7";
        } else {
            signStatusDes = "待签收";
            handlerStatus = "5";
        }

        // 启用扫描上传匹配时直接取发票处理状态
        if (BdsConfigContant.scanUploadMatch()) {
            handlerStatus = invoiceHandleStatus;
        }

        return handlerStatus;
    }

    /**
     * 查询账单对应的匹配结果
     *
     * @param billId 影后单id
     * @return 发票数据
     */
    public JSONArray queryMatchInvoiceResult(long billId) {
        JSONArray invoiceDetails = new JSONArray();

        // Only expense invoices produce output entries; scan invoices are used just to add scan
        // URLs to them.
        JSONArray expenseInvoices = ExpenseQueryService.getExpenseInvoice(billId);

        JSONArray scanInvoices = ImageQueryService.getScanInvoice(billId);

        int electricNum = 0;
        int paperNum = 0;
        int errorNum = 0;

        // Indexes scan invoices by serialNo; when two share a serialNo, the later one wins through
        // the (a, b) -> b merge.
        Map<String, JSONObject> scanMap = Stream.iterate(0, idx -> idx + 1)
                .limit(scanInvoices.size())
                .map(scanInvoices::getJSONObject)
                .collect(Collectors.toMap(t -> t.getString("serialNo"), t -> t, (a, b) -> b));

        for (int i = 0; i < expenseInvoices.size(); i++) {
            JSONObject expenseInvoice = expenseInvoices.getJSONObject(i);

            String serialNo = expenseInvoice.getString("serialNo");
            String fid = expenseInvoice.getString("fid");
            String bdsSerialNo = expenseInvoice.getString("bdsSerialNo");
            String invoiceType = expenseInvoice.getString("invoiceType");
            // The raw type goes to an aws type and back to a Long code. The Long code drives the
            // electric check and the type name, while awsType drives the element description.
            String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsType);

            if (InputInvoiceTypeEnum.isElectricInvoice(invoiceTypeLong)) {
                electricNum++;
            } else {
                paperNum++;
            }

            String bdsMatchStatus = expenseInvoice.getString("matchStatus");
            String matchStatusRet = getInvoiceMatchStatusRet(bdsMatchStatus);

            if (!"3".equals(matchStatusRet) && !"4".equals(matchStatusRet)) {
                errorNum++;
            }

            // 扫描影像
            JSONObject scanInvoice = scanMap.get(bdsSerialNo);
            String scanFileUrl = "";
            String scanSnapshotUrl = "";
            String scanFileNo = "";
            if (scanInvoice != null) {
                scanFileUrl = scanInvoice.getString("downloadUrl");
                scanSnapshotUrl = scanInvoice.getString("snapshotUrl");
                scanFileNo = scanInvoice.getString("fileHash");
            }

            // The image URL is preferred, and downloadUrl is used only when imageUrl is null or
            // empty.
            String fileUrl = expenseInvoice.getString("imageUrl");
            if (StringUtils.isEmpty(fileUrl)) {
                fileUrl = expenseInvoice.getString("downloadUrl");
            }
            String snapshotUrl = expenseInvoice.getString("snapshotUrl");

            // 发票对象
            JSONObject invoice = new JSONObject();
            invoice.put("fid", fid);
            invoice.put("serialNo", serialNo);
            invoice.put("bdsSerialNo", bdsSerialNo);
            invoice.put("invoiceNo", expenseInvoice.getString("invoiceNo"));
            invoice.put("invoiceCode", expenseInvoice.getString("invoiceCode"));
            invoice.put("invoiceType", invoiceType);
            // 发票类型
            invoice.put("invoiceTypeName", getInvoiceTypeName(invoiceTypeLong));
            // 元素类别
            invoice.put("eleImageDes", MatchConstant.getEleTypeDesByInvoiceType(awsType));
            invoice.put("totalAmount", expenseInvoice.getString("totalAmount"));
            invoice.put("invoiceDate", transForInvoiceDate(expenseInvoice.get("invoiceDate")));
            // 匹配状态
            invoice.put("matchStatus", matchStatusRet);

            // 快照地址
            invoice.put("snapshotUrl", getViewUrl(snapshotUrl));
            // 原文件正常地址
            invoice.put("fileUrl", getViewUrl(fileUrl));

            // 扫描后的原文件地址
            invoice.put("scanFileUrl", getViewUrl(scanFileUrl));
            invoice.put("scanSnapshotUrl", getViewUrl(scanSnapshotUrl));
            invoice.put("scanFileNo", scanFileNo);
            invoice.put("signTime", expenseInvoice.getString("signTime"));
            invoice.put("signBatchNo", expenseInvoice.getString("signBatchNo"));
            // 印刷序号与列车车次
            invoice.put("printingSequenceNo", expenseInvoice.getString("printingSequenceNo"));
            invoice.put("trainNum", expenseInvoice.getString("trainNum"));
            // 其他信息都存这里
            invoice.put("invoiceJson", expenseInvoice);

            log.info("【外部接口】匹配结果查询返回{}", invoice);
            invoiceDetails.add(invoice);
        }
        return invoiceDetails;
    }

    /**
     * 发票匹配状态转换
     * @param bdsMatchStatus
     * @return
     */
    private String getInvoiceMatchStatusRet(String bdsMatchStatus) {
        // Null or unknown codes default to "3"; for example, "9" becomes "3" and
        // getManualInvoiceAndAttach counts it as sign success.
        String matchStatusRet = "3";
        if ("1".equals(bdsMatchStatus)) {
            matchStatusRet = "1";
        } else if ("2".equals(bdsMatchStatus)) {
            matchStatusRet = "2";
        } else if ("3".equals(bdsMatchStatus)) {
            matchStatusRet = "3";
        } else if ("4".equals(bdsMatchStatus)) {
            matchStatusRet = "4";
        }
        return matchStatusRet;
    }

    /**
     * 计算附件签收状态
     * @param signStatus 签收状态
     * @return
     */
    public static String getBillFileSignStatusDes(String signStatus) {
        // Any code other than "0", "1" or "2", including null, gives an empty description.
        if ("0".equals(signStatus)) {
            return "无需签收";
        } else if ("1".equals(signStatus)) {
            return "未签收";
        } else if ("2".equals(signStatus)) {
            return "签收成功";
        }
        return "";
    }

    /**
     * 计算发票签收状态
     * @param bdsMatchStatus
     * @return
     */
    private String getInvoiceMatchStatusDes(String bdsMatchStatus) {
        // Uses the normalized codes "1" to "4"; anything else, including null, gives "".
        if ("1".equals(bdsMatchStatus)) {
            return "签收失败";
        } else if ("2".equals(bdsMatchStatus)) {
            return "未签收";
        } else if ("3".equals(bdsMatchStatus)) {
            return "签收成功";
        } else if ("4".equals(bdsMatchStatus)) {
            return "无需签收";
        }
        return "";
    }

    /**
     * Splits a bill's scan invoices: those with a non-blank rimSerialNo go into the map under that
     * key, with later duplicates overwriting earlier ones, and the rest are appended to the list.
     */
    private void getScanInvoice(Long billId, HashMap<String, JSONObject> scanInvoiceMap, List<JSONObject> unUseScanInvoices) {
        JSONArray scanInvoices = ImageQueryService.getScanInvoice(billId);
        for (int i = 0; i < scanInvoices.size(); i++) {
            JSONObject scanInvoice = scanInvoices.getJSONObject(i);
            String rimSerialNo = scanInvoice.getString("rimSerialNo");
            if(StringUtils.isNotBlank(rimSerialNo)){
                scanInvoiceMap.put(rimSerialNo, scanInvoice);
            } else {
               unUseScanInvoices.add(scanInvoice);
            }
        }
    }

    /**
     * 开票日期返回格式转换
     * @param dateObj
     * @return
     */
    private static String transForInvoiceDate(Object dateObj) {

        // Date values are formatted as yyyy-MM-dd in the JVM default time zone.
        if (dateObj instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format(((Date) dateObj));
        }

        // A non-empty string without "-" is read as epoch milliseconds. A string containing "-",
        // or an empty one, is returned unchanged. A non-numeric string is logged and falls through
        // to the final "" return.
        if (dateObj instanceof String) {
            String dataStr = (String)dateObj;
            if (!dataStr.isEmpty() && !dataStr.contains("-")) {
                try {
                    long dataTimestamp = Long.parseLong(dataStr);
                    return new SimpleDateFormat("yyyy-MM-dd").format(new Date(dataTimestamp));
                } catch (NumberFormatException e) {
                    log.info("开票日期解析异常", e);
                }
            }else{
                return dataStr;
            }
        }

        // A Long is also taken as epoch milliseconds.
        if (dateObj instanceof Long) {
            try {
                long dateTimestamp = (long) dateObj;
                return new SimpleDateFormat("yyyy-MM-dd").format(new Date(dateTimestamp));
            } catch (NumberFormatException e) {
                log.info("开票日期解析异常", e);
            }
        }

        // Every other input, such as null or an Integer, is logged and yields "".
        log.info("开票日期解析异常{}", dateObj);
        return "";
    }

    /**
     * 获得预览地址
     * @param url
     * @return
     */
    private String getViewUrl(String url){
        // A blank URL returns "" so that no preview link is built for a missing file.
        if(StringUtils.isBlank(url)){
            return "";
        }

        // The attachment preview URL is wrapped in a login URL before it is returned.
        return UrlUtils.getLoginUrl(UrlServiceUtils.getAttachmentPreviewUrl(url));
    }

    /**
     * 获取发票类型描述
     * @param invoiceType
     * @return
     */
    private String getInvoiceTypeName(Long invoiceType){
        // An unknown or null type code gives an empty name rather than null.
        InputInvoiceTypeEnum invoiceTypeEnum = InputInvoiceTypeEnum.getInvoiceType(invoiceType);

        String invoiceTypeName = "";
        if(invoiceTypeEnum != null){
            invoiceTypeName = invoiceTypeEnum.getName();
        }

        return invoiceTypeName;
    }

    /**
     * 根据优先级返回第一个不为空值
     * @param def
     * @param val
     * @return
     */
    private String getFirstNotBlank(String def,String ...val){
        // Returns the first argument that is not blank, in the order given, and def when there is
        // none; a null varargs array also returns def.
        if (val == null) return def;

        for(String v : val){
            if(StringUtils.isNotBlank(v)){
                return v;
            }
        }
        return def;
    }
}
