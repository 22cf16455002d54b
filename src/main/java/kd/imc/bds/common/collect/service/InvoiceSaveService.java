/*
 * Turns recognised invoice JSON into bds_invoice records and saves them. saveData builds or loads
 * one record per JSON element and fills it from the JSON, the current request context and fixed
 * status values. save persists these records for one file and bill. saves combines the records of
 * many files into a single save call and returns the new ids. getSerialNo makes the per-invoice
 * key used for the lookup. globalCovertToInvoiceData flattens overseas recognition results into
 * the same flat keys that saveData reads, so its output can be fed to saveData.
 */
package kd.imc.bds.common.collect.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.match.InvoiceRuleUtil;
import kd.imc.bds.common.utils.MD5;
import kd.imc.bds.common.utils.MapUtils;
import kd.imc.bds.common.utils.UUID;

public class InvoiceSaveService {

    private static Log log = LogFactory.getLog(InvoiceSaveService.class);

    /**
     * Map keys are file ids and values are their invoice arrays; every record built here gets bill
     * id 0. All records go into one save call, and the ids are read back from the saved objects in
     * the same order.
     */
    public List<Long> saves(Map<Long, JSONArray> saves) {
        List<DynamicObject> dynamicObjects = Lists.newArrayList();

        for (Map.Entry<Long, JSONArray> entry : saves.entrySet()) {
            dynamicObjects.addAll(saveData(entry.getValue(), 0L, entry.getKey()));
        }

        DynamicObject[] invoiceColl = SaveServiceHelper.save(dynamicObjects.toArray(new DynamicObject[0]));
        return Arrays.stream(invoiceColl).map(t -> t.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Only builds the objects and does not save them; the caller must pass the list to
     * SaveServiceHelper. An empty array gives an empty list.
     */
    public List<DynamicObject> saveData(JSONArray invoiceArray, Long billId, Long fileId) {
        List<DynamicObject> lists = Lists.newArrayListWithExpectedSize(invoiceArray.size());
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoiceJson = invoiceArray.getJSONObject(i);
            // The serial number is used both to look up an existing record and as the value stored
            // on it.
            String serialNo = getSerialNo(invoiceJson, fileId);
            QFilter filter = new QFilter("serial_no", "=", serialNo);

            // At most one key is fetched; if a record is found it is loaded and overwritten,
            // otherwise a new one is created.
            List<Object> pkList = QueryServiceHelper.queryPrimaryKeys("bds_invoice", new QFilter[]{filter}, "id", 1);
            DynamicObject invoiceObj = null;
            RequestContext requestContext = RequestContext.get();
            // is_revise, creation time and creator are set only on new records, so updates keep
            // their original values.
            if (CollectionUtils.isEmpty(pkList)){
                invoiceObj = BusinessDataServiceHelper.newDynamicObject("bds_invoice");
                invoiceObj.set("is_revise", "0");
                invoiceObj.set("createtime", new Date());
                invoiceObj.set("creator", requestContext.getUserId());

            }else {
                invoiceObj = BusinessDataServiceHelper.loadSingle(pkList.get(0), "bds_invoice");
            }

            // Missing invoiceType defaults to 0, which matches none of the special branches below.
            Long invoiceType = MapUtils.getJSONValue(invoiceJson, 0L, Long.class, "invoiceType");

            invoiceObj.set("billid", billId);
            invoiceObj.set("fileid", fileId);
            invoiceObj.set("delete_status", "0");
            invoiceObj.set("serial_no", serialNo);
            invoiceObj.set("billstatus", "C");
            // billno always joins the raw invoiceCode and invoiceNo, even where a branch below
            // replaces invoice_code or invoice_no; code "123" and number "456" give "123456".
            invoiceObj.set("billno", MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceCode") + MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceNo"));
            invoiceObj.set("invoice_code", MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceCode"));
            invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceNo"));

            // Ticket-like types keep their number in other fields: train tickets use trainNum and
            // sequenceNo, air tickets clear the code and take the e-ticket number, and customs,
            // tax-proof and train-refund documents take their own number field.
            if (InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)) {
                invoiceObj.set("invoice_code", MapUtils.getJSONValue(invoiceJson, "", String.class, "trainNum"));
                invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "sequenceNo"));
            } else if (InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)) {
                invoiceObj.set("invoice_code", "");
                invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "eticketNo", "electronicTicketNum"));
            } else if (InputInvoiceTypeEnum.HGJKS.getCode().equals(invoiceType)) {
                invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceNo", "jkshm", "customDeclarationNo"));
            } else if (InputInvoiceTypeEnum.TAX_PROOF.getCode().equals(invoiceType)) {
                invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "taxPaidProofNo"));
            }else if (InputInvoiceTypeEnum.TRAIN_REFUND.getCode().equals(invoiceType)) {
                invoiceObj.set("invoice_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "number"));
            }

            invoiceObj.set("invoice_date", MapUtils.getJSONValue(invoiceJson, null, Date.class, "invoiceDate"));
            invoiceObj.set("invoice_status", MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceStatus"));
            invoiceObj.set("invoice_amount", MapUtils.getJSONValue(invoiceJson, BigDecimal.ZERO, BigDecimal.class, "invoiceAmount"));
            invoiceObj.set("total_tax_amount", MapUtils.getJSONValue(invoiceJson, BigDecimal.ZERO, BigDecimal.class, "totalTaxAmount"));
            invoiceObj.set("total_amount", MapUtils.getJSONValue(invoiceJson, BigDecimal.ZERO, BigDecimal.class, "totalAmount"));
            invoiceObj.set("saler_name", MapUtils.getJSONValue(invoiceJson, "", String.class, "salerName"));
            invoiceObj.set("saler_tax_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "salerTaxNo"));
            invoiceObj.set("buyer_name", MapUtils.getJSONValue(invoiceJson, "", String.class, "buyerName"));
            invoiceObj.set("buyer_tax_no", MapUtils.getJSONValue(invoiceJson, "", String.class, "buyerTaxNo"));
            invoiceObj.set("check_status", MapUtils.getJSONValue(invoiceJson, "", String.class, "checkStatus"));
            invoiceObj.set("invoice_type", MapUtils.getJSONValue(invoiceJson, 0L, Long.class, "invoiceType"));

            // Copy names map to "1", "2" and "3"; any other value, including a missing one, stores
            // an empty form_name.
            String formName = MapUtils.getJSONValue(invoiceJson, "", String.class, "formName");
            String formNameValue = "";
            if (formName.equals("发票联")){
                formNameValue = "1";
            }else if (formName.equals("抵扣联")){
                formNameValue = "2";
            }else if (formName.equals("记账联")){
                formNameValue = "3";
            }
            invoiceObj.set("form_name", formNameValue);


            // The org, modifier and modify time come from the current request, so every record in
            // one call gets the same org and user.
            invoiceObj.set("org", requestContext.getOrgId());
            // New and updated records are both reset to match status "2" with an empty rim serial
            // number.
            invoiceObj.set("match_status", "2");
            invoiceObj.set("region", MapUtils.getJSONValue(invoiceJson, "", String.class, "region"));
            invoiceObj.set("rim_serial_no","");
            // The full source JSON is kept on the record alongside the mapped fields.
            invoiceObj.set("invoice_json_tag", invoiceJson.toJSONString());
            invoiceObj.set("match_key", InvoiceRuleUtil.getInvoiceMatchKey(invoiceJson));
            invoiceObj.set("modifier", requestContext.getUserId());
            invoiceObj.set("modifytime", new Date());
            lists.add(invoiceObj);
        }
        return lists;
    }

    /**
     * Builds and saves the records for one file and bill in a single call.
     */
    public void save(JSONArray invoiceArray, Long billId, Long fileId) {
        SaveServiceHelper.save(saveData(invoiceArray, billId, fileId).toArray(new DynamicObject[0]));
    }

    /**
     * The key is the MD5 of the file id, invoice type, code, number, sequence number and serialNo,
     * with missing values as "". A random UUID is appended, so two calls with the same invoice
     * give different keys.
     */
    public static String getSerialNo(JSONObject invoiceJson, Long fileId) {
        //流水号：影像id(文件id)+发票类型+发票代码+发票号码+序号+serialNo+随机UUID，再取MD5
        StringBuilder sb = new StringBuilder();
        sb.append(fileId);
        sb.append(MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceType"));
        sb.append(MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceCode"));
        sb.append(MapUtils.getJSONValue(invoiceJson, "", String.class, "invoiceNo"));
        sb.append(MapUtils.getJSONValue(invoiceJson, "", String.class, "sequenceNo"));
        sb.append(MapUtils.getJSONValue(invoiceJson, "", String.class, "serialNo"));
        sb.append(UUID.randomUUID());
        return MD5.md5Hex(sb.toString());
    }

    /**
     * Changes the input object in place and returns the same object; null input or a missing data
     * array is returned unchanged.
     */
    public static JSONObject globalCovertToInvoiceData(JSONObject globalRetJson){
        log.info("海外发票识别原始结果 {}", globalRetJson);
        if (globalRetJson != null) {
            JSONArray data = globalRetJson.getJSONArray("data");
            if (data != null) {
                for (int i = 0; i < data.size(); i++) {
                    // If header or basic is missing, the element gets the OTHER_INVOICE type and
                    // empty strings for all flattened keys.
                    Long invoiceType = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
                    String invoiceNo = "";
                    String currency = "";
                    String salerTaxNo = "";
                    String salerName = "";
                    String buyerTaxNo = "";
                    String buyerName = "";
                    String totalAmount = "";
                    String invoiceDate= "";
                    JSONObject globalInvData = data.getJSONObject(i);
                    JSONObject header = globalInvData.getJSONObject("header");
                    if (header != null) {
                        JSONObject basic = header.getJSONObject("basic");
                        if (basic != null) {
                            String docType =basic.getString("docType");
                            // docType "invoice" maps to an overseas invoice, "receipt" to an
                            // overseas receipt, and anything else, including null, to other
                            // invoice.
                            if ("invoice".equals(docType)) {
                                invoiceType = InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode();
                            } else if ("receipt".equals(docType)) {
                                invoiceType = InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode();
                            } else {
                              invoiceType=InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
                            }
                            // Values read from a present header block come straight from
                            // getString, so an absent key stores null instead of "".
                            invoiceNo=basic.getString("invoiceNumber");
                            currency = basic.getString("currency");
                            totalAmount = basic.getString("totalAmount");
                            invoiceDate = basic.getString("invoiceDate");
                        }
                        JSONObject billFrom = header.getJSONObject("billFrom");
                        if (billFrom != null) {
                            salerTaxNo = billFrom.getString("billFromTaxIdentificationNumber");
                            salerName =billFrom.getString("billFromName");
                        }
                        JSONObject billTo = header.getJSONObject("billTo");
                        if (billTo != null) {
                            buyerTaxNo = billTo.getString("billToTaxIdentificationNumber");
                            buyerName = billTo.getString("billToName");
                        }
                    }
                    // The flat keys are added next to the original nested header, which stays in
                    // each element.
                    globalInvData.put("invoiceType", invoiceType);
                    globalInvData.put("invoiceNo", invoiceNo);
                    globalInvData.put("currency", currency);
                    globalInvData.put("salerTaxNo", salerTaxNo);
                    globalInvData.put("salerName", salerName);
                    globalInvData.put("buyerTaxNo", buyerTaxNo);
                    globalInvData.put("buyerName", buyerName);
                    globalInvData.put("totalAmount", totalAmount);
                    globalInvData.put("invoiceDate", invoiceDate);
                }
            }
        }
        return globalRetJson;
    }
}
