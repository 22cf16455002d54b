/*
 * Notifies the K2 system over SOAP that a scanned image batch is ready, and sends it the invoices
 * recognised from that batch. pushImageReadyToImagePlatform drives the flow. It first asks K2
 * which company owns the image number and stores that on the bds_bill record, keeping the page
 * count for later. It then gathers the batch's live invoices from bds_invoice, normalises each
 * with setField and groups those needing verification by check status. canSubmitK2 can stop the
 * push when a configured check status is present, recording the reason on the bill; otherwise the
 * image-ready and invoice messages are built as XML strings and posted through doPostToK2, which
 * logs each exchange. Every request uses the endpoint from getConfigInfo, so a missing enabled K2
 * configuration stops the notification.
 */
package kd.imc.bds.common.imageplatform.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.ErpPushTypeEnum;
import kd.imc.bds.common.enums.ImagePlatformEnum;
import kd.imc.bds.common.imageplatform.ImagePlatformService;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.service.CommitErpLogService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.common.utils.XmlUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.entity.StringEntity;
import org.dom4j.DocumentException;
import org.jsoup.Jsoup;

/**
 * K2 影像平台服务实现
 **/
public class ImagePlatformK2ServiceImpl implements ImagePlatformService {

    private static final Log LOGGER = LogFactory.getLog(ImagePlatformK2ServiceImpl.class);

    /**
     * ResponseCode value that counts as success in a K2 reply. The image-ready result is compared
     * to it to return "1"; the invoice push result is compared only for logging.
     */
    private static final String SUCCESS_CODE = "S000";


    /**
     * 推送影像就绪到影像平台
     *
     * @param param
     * @return 推送影像平台结果：0-失败，1-成功
     */
    @Override
    public String pushImageReadyToImagePlatform(Map<String, Object> param) {


        //校验参数, 如果为空，不通知
        if (param == null) {
            LOGGER.info("参数为空，不进行通知");
            return "0";
        }

        // A map with no entries is rejected the same way as null, before any database or K2
        // access.
        if (param.isEmpty()) {
            LOGGER.info("参数为空，不进行通知");
            return "0";
        }

        // The image number is the only value read from param; it selects the bds_bill row, becomes
        // the K2 document number and keys the call log.
        String imageNo = (String) param.get("imageNo");

        if (StringUtils.isBlank(imageNo)) {
            LOGGER.info("影像编码为空，不进行通知");
            return "0";
        }

        //获取K2配置
        Map<String, String> config = getConfigInfo();

        // getConfigInfo returns null, not an empty map, when no enabled K2 system configuration
        // exists, so this check is what stops the flow.
        if (config == null) {
            LOGGER.info("K2配置为空，不进行通知");
            return "0";
        }

        String url = config.get("url");
        // Millisecond timestamp used as both RequestID and CorrelationID by the two requests built
        // below, so the image-ready and invoice messages of one run carry the same id.
        String requestId = System.currentTimeMillis() + "";

        // Filled by updateK2CompanyName with the bill's image_page; getXmlStringBuilder1 reads it
        // as DataCount and falls back to 0 when nothing was put.
        JSONObject pageJson = new JSONObject();
        //更新K2组织信息
        updateK2CompanyName(imageNo, pageJson);
        // 查询影像对应的发票信息
        JSONObject scanInfo = getScanInvoice(imageNo);
        // scanInfo holds invoices and checkSet only when at least one invoice passed the type
        // filter, or when emptyInvoicePushK2 allows an empty list. Otherwise both are null,
        // canSubmitK2 lets the push through and the invoice message is skipped.
        JSONArray invoices = scanInfo.getJSONArray("invoices");

        JSONObject checkJson = scanInfo.getJSONObject("checkSet");

        // 检查发票有无查验异常的存在
        String submitFailMsg = canSubmitK2(checkJson);
        // A non-empty message means a blocked check status was found. The reason is written to the
        // bill and neither the image-ready nor the invoice message is sent.
        if (StringUtils.isNotEmpty(submitFailMsg)) {
            LOGGER.info("通知k2失败{}", submitFailMsg);
            updateBillFailDetail(imageNo, submitFailMsg);
            return "0";
        }

        // The image-ready message goes first and its response alone decides the return value; the
        // invoice message that follows is only logged.
        StringBuilder xmlStringBuilder = getXmlStringBuilder1(imageNo, requestId, pageJson);

        String result = doPostToK2(imageNo, url, xmlStringBuilder, ErpPushTypeEnum.K2_IMAGE_READY.getPushType()
                , "NoticeImageUploaded");
        //{"Body":{"NoticeImageUploadedResponse":{"NoticeImageUploadedResult":{"ResultInfo":{"ResponseCode":"S000"}
        LOGGER.info("pushImageReadyToImagePlatform result:{}", result);
        LOGGER.info("pushImageReadyToImagePlatform imageNo:{}", imageNo);

        // An empty but non-null array is still sent when emptyInvoicePushK2 allowed it.
        if (invoices != null) {
            StringBuilder xmlStringBuilder2 = getXmlStringBuilder2(imageNo, requestId, JSONArray.toJSONString(invoices));

            LOGGER.info("推送发票开始~");
            String result1 = doPostToK2(imageNo, url, xmlStringBuilder2, ErpPushTypeEnum.K2_NOTICE_INVOICE.getPushType()
                    , "NoticeInvoices");
            LOGGER.info("推送发票结束~");
            LOGGER.info("推送发票 result1:{},推送结果:{}", result1, SUCCESS_CODE.equals(result1) ? "成功" : "");
        }

        String code = null;
        try {
            // A parse error is caught and reported as "0". So is any level missing from Body down
            // to ResultInfo, because getJSONObject then returns null and the next call throws a
            // NullPointerException.
            JSONObject resultJson = XmlUtil.xml2Json(result);
            LOGGER.info("调用K2转为JSON={}", resultJson);
            code = resultJson.getJSONObject("Body").getJSONObject("NoticeImageUploadedResponse").getJSONObject("NoticeImageUploadedResult")
                    .getJSONObject("ResultInfo").getString("ResponseCode");
        } catch (DocumentException | RuntimeException e) {
            LOGGER.info("K2数据转换异常：", e);
            return "0";
        }

        // Only the exact code S000 counts as success; any other code, including a blank one,
        // returns "0".
        if (!StringUtils.isBlank(code) && code.equals(SUCCESS_CODE)) {
            return "1";
        } else {
            return "0";
        }

    }

    /**
     * 更新失败原因
     *
     * @param imageNo
     * @param submitFailMsg
     */
    private void updateBillFailDetail(String imageNo, String submitFailMsg) {
        if (StringUtils.isEmpty(submitFailMsg) || StringUtils.isEmpty(imageNo)) {
            return;
        }
        // Messages longer than 500 characters are cut to their first 450, so a 600-character
        // reason is stored as 450 characters, while one of exactly 500 is kept whole.
        if (submitFailMsg.length() > 500) {
            submitFailMsg = submitFailMsg.substring(0, 450);
        }
        QFilter qFilter = new QFilter("image_no", QCP.equals, imageNo);
        DynamicObject billDO = BusinessDataServiceHelper.loadSingle("bds_bill", MetadataUtil.getFields("bds_bill"), new QFilter[]{qFilter});
        // An image number with no matching bill leaves nothing to update and is ignored without
        // error.
        if (billDO != null) {
            billDO.set("sign_fail_detail",submitFailMsg);
            SaveServiceHelper.save(new DynamicObject[]{billDO});
        }
    }

    /**
     * 查询影像编号对应的发票信息
     *
     * @param imageNo
     * @return
     */
    private JSONObject getScanInvoice(String imageNo) {
        JSONObject scanInfo = new JSONObject();
        // Maps a check status to the invoices that have it, e.g. {"2":[inv1],"null":[inv2]};
        // canSubmitK2 later scans its keys.
        JSONObject checkJson = new JSONObject();
        if (StringUtils.isNotEmpty(imageNo)) {
            JSONArray invoices = new JSONArray();
            QFilter qFilter = new QFilter("image_no", "=", imageNo);
            DynamicObject idObject = BusinessDataServiceHelper.loadSingle("bds_bill", "id,image_page", new QFilter[]{qFilter});
            LOGGER.info("idObject:{}",idObject == null ? "为空":"不为空");
            if (idObject != null) {
                //  获取billId
                long billId = idObject.getLong("id");

                //获取相关联的fileID
                List<Long> fileIdList = ImageQueryService.queryFileIdByBillId(billId, true);

                QFilter fileIdFilter = new QFilter("fileid", QCP.in, fileIdList);

                // Rows marked deleted are excluded; only delete_status 0 counts as a live invoice.
                QFilter deleteStatus = new QFilter("delete_status", QCP.equals, "0");

                String selectField = String.join(",", "serial_no", "rim_serial_no","invoice_json_tag",
                        "region", "fileid");

                DynamicObjectCollection queryScanBill = QueryServiceHelper.query("bds_invoice", selectField, new QFilter[]{fileIdFilter,deleteStatus});
                if (!CollectionUtils.isEmpty(queryScanBill)) {
                    LOGGER.info("queryScanBill不为空~");
                    for (DynamicObject dynamicObject : queryScanBill) {
                        // invoice_json_tag holds the recognised invoice as JSON. Its invoiceType
                        // text is mapped through InputInvoiceTypeEnum, and an unknown type becomes
                        // 0L, which is not in the list below and so is skipped.
                        JSONObject invoice = JSONObject.parseObject(dynamicObject.getString("invoice_json_tag"));
                        Long invoiceType = Optional.ofNullable(InputInvoiceTypeEnum.getInvoiceType(invoice.getString("invoiceType")))
                                .map(InputInvoiceTypeEnum::getCode).orElse(0L);
                        // 只推送以下发票类型
                        if (!(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.ORDINARY_ROLL.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.GENERAL_PAPER.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.MOTOR_INVOICE.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.USEDCAR_INVOICE.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.TOLL_ELECTRON.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.ORDINARY_PAPER.getCode().equals(invoiceType) ||
                                InputInvoiceTypeEnum.SPECIAL_PAPER.getCode().equals(invoiceType) )
                        ) {
                            continue;
                        }
                            // 设置相应字段为空时为0 并且设置发票类型
                        try {
                            // setField rewrites the JSON in place into the field names K2 expects.
                            // An invoice whose conversion throws, for example on a date it cannot
                            // parse, is left out of both the push and the check grouping.
                            invoice = setField(invoice,invoiceType);
                        } catch (Exception e) {
                            LOGGER.error("K2推送发票转换失败，参数={}",invoice);
                            continue;
                        }
                        invoices.add(invoice);
                        // Read after setField, which leaves the checkStatus key untouched.
                        String checkStatus = invoice.getString("checkStatus");
                        // Only types that InputInvoiceTypeEnum marks as needing verification are
                        // grouped; other types are pushed but can never block the push.
                        if (InputInvoiceTypeEnum.needCheck(invoiceType)) {
                            // A missing status is filed under the key "null" and an empty one
                            // under "blank", so both can still be matched against the configured
                            // blocked statuses.
                            if (checkStatus == null) {
                                checkStatus = "null";
                            } else if (StringUtils.isEmpty(checkStatus)) {
                                checkStatus = "blank";
                            }

                            JSONArray inList = checkJson.getJSONArray(checkStatus);
                            if (inList == null) {
                                // Sized for the case in which every queried row lands in this one
                                // group.
                                inList = new JSONArray(queryScanBill.size());
                            }
                            inList.add(invoice);
                            checkJson.put(checkStatus, inList);
                        }
                    }
                    LOGGER.info("invoices:{}",JSONArray.toJSONString(invoices));
                    LOGGER.info("checkSet:{}",JSONArray.toJSONString(checkJson));
                    //无发票时，是否推送K2
                    if (invoices.size() > 0 || emptyInvoicePushK2()) {
                        scanInfo.put("invoices", invoices);
                        scanInfo.put("checkSet", checkJson);
                    }

                }


            }
        }
        return scanInfo;
    }

    /**
     * Stores the bill's page count in pageJson for the image-ready message, then asks K2 which
     * company owns the document; when a name comes back, it writes the name and the matching org
     * to the bill. Any exception is logged and swallowed, so a K2 or database failure here never
     * stops the notification, and pageJson keeps whatever was put before the failure.
     */
    private void updateK2CompanyName(String imageNo, JSONObject pageJson) {
        try {
            QFilter qFilter = new QFilter("image_no", QCP.equals, imageNo);
            DynamicObject billDO = BusinessDataServiceHelper.loadSingle("bds_bill", MetadataUtil.getFields("bds_bill"), new QFilter[]{qFilter});
            if (billDO != null) {
                pageJson.put("imagePage", billDO.getLong("image_page"));
                LOGGER.info("通知k2影像页数{}",pageJson);
                JSONObject retJson = getK2CompanyNameByBillNum(imageNo);
                if (retJson == null) {
                    return;
                }
                // A blank or missing name leaves the bill unchanged and unsaved. A name with no
                // bos_org match updates company_name but keeps the existing org.
                if (StringUtils.isNotBlank(retJson.getString("companyName"))) {
                    String companyName = retJson.getString("companyName");
                    billDO.set("company_name", companyName);
                    String orgId = gerOrgId(companyName);
                    if (orgId != null) {
                        billDO.set("org", orgId);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{billDO});
                }
            }
        } catch (Exception e) {
            LOGGER.info("查询K2组织信息失败", e);
        }
    }

    /**
     * Looks up bos_org by exact name and returns the id of the first row as a string, or null when
     * no org has that name; with duplicate names, whichever row the query returns first wins.
     */
    public  String gerOrgId(String companyName){
        QFilter filter = new QFilter("name", QCP.equals, companyName);
        DynamicObjectCollection coll = QueryServiceHelper.query("bos_org", "id", new QFilter[]{filter});
        if(coll.isEmpty()){
            return null;
        }else {
            return coll.get(0).getString("id");
        }
    }

    /**
     * 更新影像状态到影像平台
     *
     * @param param
     * @return 推送影像平台结果：0-失败，1-成功
     */
    @Override
    public String updateImageStateToImagePlatform(Map<String, Object> param) {
        // Reports success ("1") without sending any request to K2.
        return "1";
    }

    /**
     * Calls K2's GetCWGXCompanyName for the image number and returns a JSON object holding
     * companyName. Without configuration or with a blank image number it returns an empty object
     * rather than null, and a reply that cannot be parsed also leaves companyName unset.
     */
    public JSONObject getK2CompanyNameByBillNum(String imageNo) {
        JSONObject retJson = new JSONObject();
        //获取K2配置
        Map<String, String> config = getConfigInfo();

        if (config == null || StringUtils.isBlank(imageNo)) {
            LOGGER.info("K2配置为空");
            return retJson;
        }
        String url = config.get("url");
        String requestId = System.currentTimeMillis() + "";

        StringBuilder xmlStringBuilder = getCompanyNameXmlStringBuilder(imageNo, requestId);

        LOGGER.info("getK2OrgByBillNum request:{} {}",imageNo,requestId);
        String result = doPostToK2(imageNo, url, xmlStringBuilder, ErpPushTypeEnum.K2_GET_ORG.getPushType(), "GetCWGXCompanyName");
        LOGGER.info("getK2OrgByBillNum result:{}",result);

        try {
            JSONObject resultJson = XmlUtil.xml2Json(result);
            LOGGER.info("调用K2转为JSON={}",resultJson);
            // Each map step yields empty when its element is missing, so a reply lacking any level
            // from Body to CompanyName gives an empty name instead of an exception.
            String companyName = Optional.of(resultJson).map(t -> t.getJSONObject("Body"))
                    .map(t -> t.getJSONObject("GetCWGXCompanyNameResponse"))
                    .map(t -> t.getJSONObject("GetCWGXCompanyNameResult"))
                    .map(t -> t.getJSONObject("Doucument"))
                    .map(t -> t.getString("CompanyName"))
                    .orElse("");
            retJson.put("companyName",companyName);
        } catch (DocumentException e) {
            LOGGER.info("k2转换失败",e);
        }

        return retJson;
    }

    /**
     * Builds a SOAP 1.1 request for GetCWGXCompanyName with the bill number as DoucumentNumber, a
     * fixed DataCount of 1 and SubSystem value string.
     */
    private StringBuilder getCompanyNameXmlStringBuilder(String billNumber, String requestId) {
        StringBuilder xmlStringBuilder = new StringBuilder();
        xmlStringBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        xmlStringBuilder.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">");
        xmlStringBuilder.append("<soap:Body>");
        xmlStringBuilder.append("<GetCWGXCompanyName xmlns=\"http://tempuri.org/\">");
        xmlStringBuilder.append("<input>");
        xmlStringBuilder.append("<Doucument>");
        xmlStringBuilder.append("<DoucumentNumber>").append(billNumber).append("</DoucumentNumber>");
        xmlStringBuilder.append("</Doucument>");
        xmlStringBuilder.append("<RequestPubProfile>");
        xmlStringBuilder.append("<RequestInfo>");
        xmlStringBuilder.append("<RequestID>").append(requestId).append("</RequestID>");
        xmlStringBuilder.append("<CorrelationID></CorrelationID>");
        xmlStringBuilder.append("<Version>1.0</Version>");
        xmlStringBuilder.append("</RequestInfo>");
        xmlStringBuilder.append("</RequestPubProfile>");
        xmlStringBuilder.append("<BatchType>");
        xmlStringBuilder.append("<BatchInfo>");
        xmlStringBuilder.append("<DataName>imageNo</DataName>");
        xmlStringBuilder.append("<DataCount>1</DataCount>");
        xmlStringBuilder.append("</BatchInfo>");
        xmlStringBuilder.append("</BatchType>");
        xmlStringBuilder.append("<SubSystem>");
        xmlStringBuilder.append("<Value>string</Value>");
        xmlStringBuilder.append("</SubSystem>");
        xmlStringBuilder.append("</input>");
        xmlStringBuilder.append("</GetCWGXCompanyName>");
        xmlStringBuilder.append("</soap:Body>");
        xmlStringBuilder.append("</soap:Envelope>");
        return xmlStringBuilder;
    }


    /**
     * Reads the enabled bds_bill_sys_config row for bill_sys 4 and returns its sys_url under the
     * key url. Returns null rather than an empty map when no such row exists, and the callers in
     * this class check for that before posting.
     */
    public Map<String, String> getConfigInfo() {
        Map<String, String> result = new HashMap<>(2);

        QFilter enableQF = new QFilter("enable", QCP.equals, "1");

        // 4= K2
        QFilter billSysQF = new QFilter("bill_sys", QCP.equals, "4");

        DynamicObject billSysConfig = BusinessDataServiceHelper.loadSingle("bds_bill_sys_config", new QFilter[]{enableQF, billSysQF});

        if (billSysConfig != null) {
            result.put("url", billSysConfig.getString("sys_url"));
            return result;
        }

        return null;
    }

    /**
     * Builds the SOAP 1.1 NoticeInvoices request. jsonTag is the invoice array serialised as JSON
     * and is XML-escaped before embedding, so quotes, ampersands and angle brackets in invoice
     * data travel as text inside the element. DataCount stays 1 whatever the number of invoices.
     */
    public StringBuilder getXmlStringBuilder2(String imageNo, String requestId, String jsonTag) {
        StringBuilder xmlStringBuilder = new StringBuilder();
        xmlStringBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xmlStringBuilder.append("<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        xmlStringBuilder.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
        xmlStringBuilder.append("xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">\n");
        xmlStringBuilder.append("  <soap:Body>\n");
        xmlStringBuilder.append("    <NoticeInvoices xmlns=\"http://tempuri.org/\">\n");
        xmlStringBuilder.append("      <input>\n");
        xmlStringBuilder.append("        <DoucumentNumber>").append(imageNo).append("</DoucumentNumber>\n");
        xmlStringBuilder.append("        <NoticeInvoices>").append(StringEscapeUtils.escapeXml(jsonTag)).append("</NoticeInvoices>\n");
        xmlStringBuilder.append("        <RequestPubProfile>\n");
        xmlStringBuilder.append("          <RequestInfo>\n");
        xmlStringBuilder.append("            <RequestID>").append(requestId).append("</RequestID>\n");
        xmlStringBuilder.append("            <CorrelationID>").append(requestId).append("</CorrelationID>\n");
        xmlStringBuilder.append("            <Version>1.0</Version>\n");
        xmlStringBuilder.append("          </RequestInfo>\n");
        xmlStringBuilder.append("        </RequestPubProfile>\n");
        xmlStringBuilder.append("        <BatchType>\n");
        xmlStringBuilder.append("          <BatchInfo>\n");
        xmlStringBuilder.append("            <DataName>imageNo</DataName>\n");
        xmlStringBuilder.append("            <DataCount>1</DataCount>\n");
        xmlStringBuilder.append("          </BatchInfo>\n");
        xmlStringBuilder.append("        </BatchType>\n");
        xmlStringBuilder.append("        <SubSystem>\n");
        xmlStringBuilder.append("          <Value>string</Value>\n");
        xmlStringBuilder.append("        </SubSystem>\n");
        xmlStringBuilder.append("      </input>\n");
        xmlStringBuilder.append("    </NoticeInvoices>\n");
        xmlStringBuilder.append("  </soap:Body>\n");
        xmlStringBuilder.append("</soap:Envelope>");
        LOGGER.info("getXmlStringBuilder2 jsonTag:{}", jsonTag);
        return xmlStringBuilder;
    }

    /**
     * Builds the NoticeImageUploaded request, which, unlike the other two messages, uses the SOAP
     * 1.2 envelope namespace. DataCount carries the page count, e.g. imagePage 3 gives
     * <DataCount>3</DataCount>, or 0 when updateK2CompanyName set nothing; AppendixCount is sent
     * empty and SubSystem is image.
     */
    public StringBuilder getXmlStringBuilder1(String imageNo, String requestId, JSONObject pageJson) {
        Long imagePage = pageJson.getLong("imagePage");
        if (imagePage == null) {
            imagePage = (long)0;
        }
        StringBuilder xmlStringBuilder = new StringBuilder();
        xmlStringBuilder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
        xmlStringBuilder.append("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        xmlStringBuilder.append("xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" ");
        xmlStringBuilder.append("xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">\n");
        xmlStringBuilder.append("  <soap12:Body>\n");
        xmlStringBuilder.append("    <NoticeImageUploaded xmlns=\"http://tempuri.org/\">\n");
        xmlStringBuilder.append("      <input>\n");
        xmlStringBuilder.append("        <DoucumentNumber>").append(imageNo).append("</DoucumentNumber>\n");
        xmlStringBuilder.append("        <AppendixCount></AppendixCount>\n");
        xmlStringBuilder.append("        <RequestPubProfile>\n");
        xmlStringBuilder.append("          <RequestInfo>\n");
        xmlStringBuilder.append("            <RequestID>").append(requestId).append("</RequestID>\n");
        xmlStringBuilder.append("            <CorrelationID>").append(requestId).append("</CorrelationID>\n");
        xmlStringBuilder.append("            <Version>1.0</Version>\n");
        xmlStringBuilder.append("          </RequestInfo>\n");
        xmlStringBuilder.append("        </RequestPubProfile>\n");
        xmlStringBuilder.append("        <BatchType>\n");
        xmlStringBuilder.append("          <BatchInfo>\n");
        xmlStringBuilder.append("            <DataName>imageNo</DataName>\n");
        xmlStringBuilder.append("            <DataCount>").append(imagePage).append("</DataCount>\n");
        xmlStringBuilder.append("          </BatchInfo>\n");
        xmlStringBuilder.append("        </BatchType>\n");
        xmlStringBuilder.append("        <SubSystem>\n");
        xmlStringBuilder.append("          <Value>image</Value>\n");
        xmlStringBuilder.append("        </SubSystem>\n");
        xmlStringBuilder.append("      </input>\n");
        xmlStringBuilder.append("    </NoticeImageUploaded>\n");
        xmlStringBuilder.append("  </soap12:Body>\n");
        xmlStringBuilder.append("</soap12:Envelope>");
        return xmlStringBuilder;
    }

    /**
     * Posts the XML as text/xml and returns the raw response body. When
     * BdsConfigContant.isUnitTest() is true, no HTTP call is made: a fixed reply is picked by
     * pushType, and the invoice push type gets an empty string. Each exchange that completes is
     * handed to CommitErpLogService with the image number, request, response, url, method name and
     * push type.
     */
    public String doPostToK2(String imageNo, String url, StringBuilder xmlStringBuilder, String pushType, String method) {
        String result = null;
        try {
            Map<String, String> headers = new HashMap<>(2);
            headers.put("Content-Type", "text/xml;charset=UTF-8");
            LOGGER.info("调用K2参数 url={}, param={}", url, xmlStringBuilder);
            if (!BdsConfigContant.isUnitTest()) {
                // The StringEntity is encoded as UTF-8, matching the charset named in the
                // Content-Type header.
                result = HttpUtil.doPost(url, null, headers, new StringEntity(xmlStringBuilder.toString(), StandardCharsets.UTF_8.name()));
            } else {
                result = "";
                if (ErpPushTypeEnum.K2_GET_ORG.getPushType().equals(pushType)) {
                    result = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" +
                            "<GetCWGXCompanyNameResponse xmlns=\"http://tempuri.org/\"><GetCWGXCompanyNameResult><Doucument><CompanyName>示例集团有限公司</CompanyName></Doucument></GetCWGXCompanyNameResult></GetCWGXCompanyNameResponse></soap:Body></soap:Envelope>";
                } else if (ErpPushTypeEnum.K2_IMAGE_READY.getPushType().equals(pushType)) {
                    result = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" +
                            "<NoticeImageUploadedResponse xmlns=\"http://tempuri.org/\"><NoticeImageUploadedResult><ResultInfo><ResponseCode>S000</ResponseCode></ResultInfo></NoticeImageUploadedResult></NoticeImageUploadedResponse></soap:Body></soap:Envelope>";
                } else if (ErpPushTypeEnum.K2_NOTICE_INVOICE.getPushType().equals(pushType)) {
                }
            }
            LOGGER.info("调用K2返回 result={}", result);
            // Runs after the call inside the same try, so a request that throws is not recorded
            // here.
            CommitErpLogService.saveCommitErpLogAsync(imageNo, xmlStringBuilder.toString(), result, url, method, ImagePlatformEnum.K2.getCode(), pushType);
        } catch (Exception e) {
            LOGGER.info("请求K2异常：", e);
            // Errors are not rethrown; the caller receives "0" in place of a response body.
            return "0";
        }
        return result;
    }

    /**
     * 检查状态通知k2
     * @param checkJson
     * @return
     */

    private String canSubmitK2(JSONObject checkJson) {
        String notPushK2CheckStatus = notPushK2CheckStatus();
        LOGGER.info("通知k2是否需要检查查验状态{}", notPushK2CheckStatus);
        // 无发票查验信息时不拦截
        if (StringUtils.isEmpty(notPushK2CheckStatus) || checkJson == null) {
            return null;
        }
        // Returns an empty string, not null, when nothing matched; the caller treats both as
        // permission to push.
        StringBuilder submitMsg = new StringBuilder();

        for (String checkStatus : checkJson.keySet()) {
            // The setting is tested with contains, so a value of "2,3" blocks the groups keyed "2"
            // and "3". The keys "null" and "blank" block only if that text appears in the setting.
            if (StringUtils.isNotEmpty(checkStatus) && notPushK2CheckStatus.contains(checkStatus)) {
                JSONArray invArr = checkJson.getJSONArray(checkStatus);
                if (CollUtils.isNotEmpty(invArr)) {
                    for (int i = 0; i < invArr.size(); i++) {
                        // The header naming the configured setting is written once, before the
                        // first offending invoice.
                        if (submitMsg.length() == 0) {
                            submitMsg.append("存在查验状态异常的发票，推送k2失败[")
                                    .append(notPushK2CheckStatus).append("]");
                        }
                        JSONObject inv = invArr.getJSONObject(i);
                        String invoiceNo = inv.getString("invoiceNo");
                        String invoiceCode = inv.getString("invoiceCode");
                        // Each offending invoice adds one bracket. E.g. number 12345678 with no
                        // code in status 2 adds a bracket holding the number and the
                        // checkStatusDes label for 2; number or code is left out when empty.
                        submitMsg.append("[");
                        if (StringUtils.isNotEmpty(invoiceNo)) {
                            submitMsg.append("发票号码").append(invoiceNo);
                        }
                        if (StringUtils.isNotEmpty(invoiceCode)) {
                            submitMsg.append("发票代码").append(invoiceCode);
                        }
                        submitMsg.append("查验状态").append(checkStatusDes(checkStatus)).append("]");
                    }
                }
            }
        }
        return submitMsg.toString();
    }


    /**
     * 设置相应字段为空时为0,设置发票类型为aws下对应的发票类型
     */
    public JSONObject setField(JSONObject jsonObject, Long invoiceType) {
        if (jsonObject != null) {
            // Amounts and date are read before any key is overwritten, because the originals are
            // removed or reset below.
            Double invoiceAmount = jsonObject.getDouble("invoiceAmount");
            Double totalTaxAmount = jsonObject.getDouble("totalTaxAmount");
            Date invoiceDate = jsonObject.getDate("invoiceDate");


            // 设置发票类型

            String awsType = InputInvoiceTypeEnum.getAwsType(invoiceType);
            LOGGER.info("setField awsType:{}", awsType);
            // getAwsType maps the numeric type code to the type text K2 receives, replacing the
            // original invoiceType text.
            jsonObject.put("invoiceType", awsType);

            // The date is cleared first so that a missing date goes out as an empty string; a
            // present one is written in yyyy-MM-dd form.
            jsonObject.put("invoiceDate", "");
            if (invoiceDate != null) {
                LOGGER.info("setField format 不为空值");
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                String format = df.format(invoiceDate);
                LOGGER.info("setField format:{}", format);
                jsonObject.put("invoiceDate", format);
            }
            // invoiceAmount is copied to both invoiceMoney and amount and the source key removed;
            // without it both become 0. E.g. invoiceAmount 100.5 gives invoiceMoney 100.5 and
            // amount 100.5, with invoiceAmount gone.
            jsonObject.put("invoiceMoney", BigDecimal.ZERO);
            jsonObject.put("amount", BigDecimal.ZERO);
            if(invoiceAmount != null) {
                jsonObject.put("invoiceMoney", invoiceAmount);
                jsonObject.put("amount", invoiceAmount);
                jsonObject.remove("invoiceAmount");
            }
            // totalTaxAmount is renamed to taxAmount the same way, defaulting to 0.
            jsonObject.put("taxAmount", BigDecimal.ZERO);
            if(totalTaxAmount != null) {
                jsonObject.put("taxAmount", totalTaxAmount);
                jsonObject.remove("totalTaxAmount");
            }

            setAmountNotEmpty(jsonObject);

            String remark = jsonObject.getString("remark");
            // Non-blank remarks go through clearHtml, which strips markup unless that is switched
            // off in configuration.
            if(StringUtils.isNotBlank(remark)){
                jsonObject.put("remark",clearHtml(remark));
            }

            // 明细数量不是数字时设为0
            JSONArray items = jsonObject.getJSONArray("items");
            // Each item's num is forced to "0" when it does not parse as a double, including when
            // it is missing.
            if (items != null) {
                for (int i = 0; i < items.size(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    notNumericSetZero(item,"num");
                }
            }
        }
        return jsonObject;
    }

    /**
     * Writes the string "0" under numberKey when the current value is missing or not a number:
     * "abc" or "" become "0" while "2.5" is kept. A null item is skipped.
     */
    private void notNumericSetZero(JSONObject invoice,String numberKey) {
        if(invoice != null){
         String val = invoice.getString(numberKey);
         if(!isNumeric(val)){
             invoice.put(numberKey,"0");
         }
        }
    }

    /**
     * Treats any text Double.parseDouble accepts as numeric; null and empty strings throw inside
     * parseDouble and so count as non-numeric. Each failure is logged at error level.
     */
    private boolean isNumeric(String str) {
        try {
            Double.parseDouble(str);
            return true;
        } catch (Exception e) {
            LOGGER.info("格式不正确{}", str);
            LOGGER.error(e);
            return false;
        }
    }




    /***
     * K2参数检验，如果值为空，设为0
     * 表头key:totalAmount
     * 表体key:unitPrice,detailAmount
     **/
    public void setAmountNotEmpty(JSONObject jsonObject) {
        Double totalAmount = jsonObject.getDouble("totalAmount");
        JSONArray items = jsonObject.getJSONArray("items");
        // totalAmount becomes 0 only when it is absent or null; a present value is left as it is.
        if (totalAmount == null) {
            // 防止合计金额为 null 字段
            jsonObject.put("totalAmount", BigDecimal.ZERO);
        }
        // Only unitPrice and detailAmount are checked here; each item's num is handled separately
        // by setField.
        if (!CollectionUtils.isEmpty(items)) {
            for (int i = 0; i < items.size(); i++) {
                JSONObject jsonObject1 = items.getJSONObject(i);
                String unitPrice = jsonObject1.getString("unitPrice");
                LOGGER.info("setAmountNotEmpty unitPrice:{}", unitPrice);
                String detailAmount = jsonObject1.getString("detailAmount");
                LOGGER.info("setAmountNotEmpty detailAmount:{}", detailAmount);
                // Missing and empty strings both count as empty, so an item {"unitPrice":""} gets
                // unitPrice 0 while "0.00" is kept.
                if (StringUtils.isEmpty(unitPrice)) {
                    jsonObject1.put("unitPrice", BigDecimal.ZERO);
                }
                if (StringUtils.isEmpty(detailAmount)) {
                    jsonObject1.put("detailAmount", BigDecimal.ZERO);
                }
            }
            LOGGER.info("setAmountNotEmpty items:{}", items);
        }
    }

    /**
     * 无发票时，是否推送K2 ，默认推送
     * @return
     */
    public static boolean emptyInvoicePushK2() {
        // Only an explicit "0" switches the empty push off; a missing or any other value keeps it
        // on.
        return !"0".equals(ImcConfigUtil.getValue("bds_config", "closeEmptyInvoicePushK2"));
    }

    /**
     * 不推送K2的查验状态
     * @return
     */
    private static String notPushK2CheckStatus() {
        // Returns the raw configured text; canSubmitK2 treats an empty value as no blocking at
        // all.
        return ImcConfigUtil.getValue("bds_config",
                "notPushK2CheckStatus");
    }

    /**
     * Turns codes 1, 2 and 3 into their labels for the fail message. Other keys, including the
     * "null" and "blank" placeholders from getScanInvoice, are shown as they are.
     */
    private static String checkStatusDes(String checkStatus){
        if("1".equals(checkStatus)){
            return "查验成功";
        }
        if("2".equals(checkStatus)){
            return "查验失败";
        }
        if("3".equals(checkStatus)){
            return "未查验";
        }
        return checkStatus;
    }


    public static String clearHtml(String remark){
        // Stripping is on unless closeK2ClearHtml is set to "0"; a null remark is returned at
        // once.
        if(remark == null || "0".equals(ImcConfigUtil.getValue("bds_config", "closeK2ClearHtml"))){
            return remark;
        }
        try {
            // Entities are unescaped first so that escaped tags become real tags for Jsoup to
            // strip. "&lt;b&gt;A&lt;/b&gt; B" becomes "A B".
            String html = StringEscapeUtils.unescapeXml(remark);
            // Jsoup's text() keeps only the visible text of the parsed document and normalises the
            // whitespace between elements.
            return Jsoup.parse(html).text();
        } catch (Exception e) {
            LOGGER.info("remark转换失败" + remark + e);
        }
        // On any parsing error the original remark is returned unchanged.
        return remark;
    }
}
