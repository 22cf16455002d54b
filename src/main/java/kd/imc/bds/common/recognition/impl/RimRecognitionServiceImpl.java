/*
 * Runs image recognition over uploaded file records, classifies each file as invoice, attachment
 * or cover, and stores the recognized invoice data. The static recognitionCheck0 loads the file
 * entities and picks the eligible ones. It sends each one either to the domestic recognition
 * service through recognitionCheck or to the global analysis service through
 * recognitionGlobalCheck. It then reclassifies the file from the returned entries with
 * dealOtherInvoice and getBdsFileType. Per-file results are kept in memory and written to the
 * database only after the loop: the file entities first, then the invoices, then automatic
 * matching, bill status updates and the batch's final progress count.
 */
package kd.imc.bds.common.recognition.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.service.InvoiceSaveService;
import kd.imc.bds.common.constant.AwsFpyEnum;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.BdsFileConstant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.expense.third.IRecognitionWithVerifyService;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.recognition.AbstractRecognitionService;
import kd.imc.bds.common.recognition.AutoClassifyService;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.service.AwsFpyService;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.UrlServiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 1，影像识别业务逻辑
 * 2，查验
 * 3，查验 + 影像识别
 */
public class RimRecognitionServiceImpl extends AbstractRecognitionService {

    /**
     * Shared by all the static methods, so log output from every entry point goes to this one
     * class logger.
     */
    private static Log logger = LogFactory.getLog(RimRecognitionServiceImpl.class);


    /**
     * Entry point taking a parameter map. needToAttach and changeInvoice must be present, because
     * the Boolean values are unboxed to boolean when recognitionCheck0 is called.
     */
    @Override
    public Map<Long, String> recognitionCheck(Map<String, Object> paramMap) {
        Object fileIds = paramMap.get("fileIds");
        Object uploadBatch = paramMap.get("uploadBatch");
        Object needToAttach = paramMap.get("needToAttach");
        Object changeInvoice = paramMap.get("changeInvoice");
        return recognitionCheck0((List<Long>) fileIds, (String) uploadBatch, (Boolean) needToAttach, (Boolean) changeInvoice);
    }

    /**
     * 影像识别
     *
     * @param uploadBatch  上传批次
     * @param needToAttach 是否对识别结果进行附件、封面归类
     * @param changeInvoice 是否开启 附件转发票入口
     */
    public static Map<Long, String> recognitionCheck0(List<Long> fileIds, String uploadBatch, boolean needToAttach, boolean changeInvoice) {

        logger.info("【影像识别开始】recognitionCheck start uploadBatch={}, fileIds={}, needToAttach={} ", uploadBatch, JSONObject.toJSONString(fileIds), needToAttach);

        // Maps each file id to the deal_status it ends with, so the caller can see per-file
        // outcomes without reloading.
        Map<Long, String> statusMap = Maps.newHashMapWithExpectedSize(1);
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
        DynamicObject[] objs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[]{}), mainEntityType);

        InvoiceSaveService saveService = new InvoiceSaveService();
        Set<Long> billIdList = new HashSet<Long>(8);
        // Recognized entry arrays keyed by file id, filled only for successful recognitions. Its
        // key set later tells matching which files produced invoices.
        Map<Long, JSONArray> saves = Maps.newHashMapWithExpectedSize(objs.length);

        // Holds the most recent failure description. It is reset only after a per-file progress
        // count, so the last file's error, if any, reaches the final count after the save.
        String errorMsg = "";
        for (int i = 0; i < objs.length; i++) {

            DynamicObject obj = objs[i];
            Long fileId = obj.getLong("id");

            try {

                String dealStatus = obj.getString("deal_status");
                String fileSuffix = obj.getString("file_suffix");
                String fileType = obj.getString("file_type");
                String fialHash = obj.getString("file_hash");
                String fileDetailTag = obj.getString("file_detail_tag");
                // A recognition type of "1" routes the file to the global analysis service below;
                // any other value uses the domestic service.
                String recognitionType = BdsFileConstant.getRecognitionType(fileDetailTag);
                //页码
                int pageNo = obj.getInt("pageno");

                //处理状态
                boolean recogStatus = "2".equals(dealStatus) || "4".equals(dealStatus) || !needToAttach;
                //文件格式
                boolean recogSuffix = "ofd".equalsIgnoreCase(fileSuffix) || "pdf".equalsIgnoreCase(fileSuffix)
                        || FileContant.isImage(fileSuffix) || "xml".equalsIgnoreCase(fileSuffix);
                //发票类型
                boolean recogType = "invoice".equalsIgnoreCase(fileType);

                // Attachments are never recognized and are marked done at once.
                if ("attach".equalsIgnoreCase(fileType)) {
                    obj.set("deal_status", "5");
                }

                // A cover that lacks a bill number gets one decoded from its snapshot image before
                // being marked done. Existing bill numbers are kept.
                if ("cover".equalsIgnoreCase(fileType)) {
                    if (StringUtils.isEmpty(obj.getString("billno"))) {
                        String billNo = AutoClassifyService.getCoverNo(obj.getString("snapshot_url"), obj.getString("snapshot_name"));
                        obj.set("billno", billNo);
                    }
                    obj.set("deal_status", "5");
                }

                // Recognition runs only for invoice files with a supported suffix (ofd, pdf, xml
                // or an image) whose status is "2" or "4". When needToAttach is false, status is
                // ignored, so already-processed files are recognized again.
                if (recogStatus && recogSuffix && recogType) {
                    JSONObject result;
                    String fileUrl = obj.getString("snapshot_url");
                    long billid = obj.getLong("billid");
                    String fileName = obj.getString("snapshot_name");
                    String status = obj.getString("status");

                    // The snapshot is preferred; the original file URL and name are used only when
                    // no snapshot URL exists.
                    if (StringUtils.isEmpty(fileUrl)) {
                        fileUrl = obj.getString("file_url");
                        fileName = obj.getString("file_name");
                    }
                    // The downstream service reads "1" as skip verification and "0" as verify, so
                    // the global flag flips the default.
                    String notCheck = "1";
                    if (RecognitionService.needCheckFlag()) {
                        //需要查验
                        notCheck = "0";
                    }
                    if ("1".equals(recognitionType)) {
                        //海外查验
                        result = InvoiceSaveService.globalCovertToInvoiceData(recognitionGlobalCheck(fileUrl, fileName, fialHash, pageNo, notCheck));
                    } else {
                        result = recognitionCheck(fileUrl, fileName, fialHash, pageNo, notCheck);
                    }
                    // Only errcode "0000" counts as success; any other code, including a missing
                    // one, takes the failure branch.
                    if ("0000".equals(result.getString("errcode"))) {
                        JSONArray array = result.getJSONArray("data");
                        saves.put(fileId, array);

                        // An optional extension hook may perform extra verification on the
                        // recognized entries before classification.
                        IRecognitionWithVerifyService withVerifyService = (IRecognitionWithVerifyService) BdsConfigContant.recognitionWithVerify();
                        if (withVerifyService != null) {
                            // 影像识别+查验
                            withVerifyService.recognitionWithVerify(array);
                        }
                        //处理 附件
                        if (needToAttach) {
                            dealOtherInvoice(array, obj, changeInvoice);
                        }

                        // dealOtherInvoice may already have turned the file into a cover or
                        // attachment, and those stay as they are. Only files still typed as
                        // invoice are refined here, and a null result leaves the type unchanged.
                        if ("invoice".equals(obj.getString("file_type"))) {
                            String bdsFileType = getBdsFileType(array, changeInvoice);
                            if (StringUtils.isNotEmpty(bdsFileType)) {
                                obj.set("file_type", bdsFileType);
                            }
                        }
                        // Status "5" marks the file done; "4" below marks failure, which makes the
                        // file eligible for a retry through the status check above.
                        obj.set("deal_status", "5");
                    } else {

                        // Failed files still record their bill so the bill's status is recomputed
                        // after the save.
                        logger.info("影像文件识别失败{},{},{}", fileId, result.getString("errcode"), result.getString("description"));
                        errorMsg = result.getString("description");
                        obj.set("deal_status", "4");
                        if (billid > 0) {
                            billIdList.add(billid);
                        }
                    }
                    // Bills whose file is in "submit" status are refreshed whatever the
                    // recognition outcome, so one bill id may be added twice; the set keeps it
                    // once.
                    if (billid > 0 && "submit".equals(status)) {
                        billIdList.add(billid);
                    }
                }
                // An unsupported suffix turns any file, including a declared invoice, into a
                // finished attachment without calling recognition.
                if (!recogSuffix) {
                    logger.info("影像识别文件类型不识别{},{}", fileId, fileSuffix);
                    obj.set("file_type", "attach");
                    obj.set("deal_status", "5");
                }
            } catch (Exception e) {
                // Any exception, including an IOException from the global service, marks only this
                // file as failed and the loop goes on with the next file.
                logger.error("影像识别文件处理失败{}", fileId, e);
                errorMsg = e.getMessage();
                obj.set("deal_status", "4");
            }
            // The status is read after every branch has set it, so the map reflects the final
            // classification step.
            statusMap.put(fileId, obj.getString("deal_status"));
            // 最后一个统一统计
            boolean isLastOne = i == objs.length - 1;
            // Every file except the last is counted here. The last one is counted after the save
            // below, so the batch reaches its total only once data is stored. For example, with
            // three files, files one and two are counted here and file three after the save.
            if (!StringUtils.isEmpty(uploadBatch) && !isLastOne) {
                RecognitionService.incRecogCount(uploadBatch, StringUtils.isNotBlank(errorMsg) ? "[影像识别]" + errorMsg : "");
                errorMsg = "";
            }
        }
        // Persistence order matters: file entities first, then invoice records built from the
        // saved arrays, then matching that needs the new invoice ids, then bill status updates.
        try {

            SaveServiceHelper.save(objs);
            // Returns the ids of the invoices created from the recognized arrays, which matching
            // pairs with the file ids in saves.
            List<Long> invoiceIds = saveService.saves(saves);
            //调用查验识别执行自动匹配
            MatchService.autoMatchForScan(saves.keySet(), invoiceIds, true, false);


            RecognitionService.updateBillStatus(billIdList, null, null);
            // Counts the last file. With an empty id list the loop never runs and this still
            // increments the batch once, with no error text.
            if (!StringUtils.isEmpty(uploadBatch)) {
                RecognitionService.incRecogCount(uploadBatch, StringUtils.isNotBlank(errorMsg) ? "[影像识别]" + errorMsg : "");
            }
        } catch (Exception e) {
            // A failure anywhere in the save sequence is reported once through the progress count
            // with the exception message, and the per-file statuses are still returned.
            logger.info("[影像识别]识别入库异常");
            logger.error(e);
            if (!StringUtils.isEmpty(uploadBatch)) {
                RecognitionService.incRecogCount(uploadBatch, "[影像识别]错误" + e.getMessage());
            }
        }
        return statusMap;
    }

    /**
     * Sends a file to the global document-analysis service and returns the raw response JSON. It
     * uses the current organization's access token and a multipart form body of the file hash,
     * analysis mode and template id. An IOException from reading the file propagates to the
     * caller.
     */
    public static JSONObject recognitionGlobalCheck(String fileUrl, String fileName, String fialHash, int pageNo, String notCheck) throws IOException {

        long start = System.currentTimeMillis();

        // A fresh service instance is made per call; the token is fetched per organization from
        // the request context.
        AwsFpyService service = AwsFpyService.newInstance();

        long orgId = RequestContext.get().getOrgId();
        String token = service.getAccessToken(orgId);

        String url = service.getUrl(AwsFpyEnum.AI_KNOWLEDGE_NLP_SERVICE_DOCUMENT_ANALYZE.getMsgType(), token);
        Map<String, String> headers = new HashMap<>(1);
        headers.put("client-platform", "common");

        // Defaults for the form body. Entries parsed from the recognitionGlobalCheckBody config
        // are merged in afterwards and replace any default with the same key.
        HashMap<String, Object> bodyMap = new HashMap<>(1);
        bodyMap.put("fileHash", fialHash);
        bodyMap.put("analysis", "all");
        bodyMap.put("templateId", "1");

        String bodyConfig = ImcConfigUtil.getValue("bds_config", "recognitionGlobalCheckBody");
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(bodyConfig)) {
            bodyMap.putAll(JSONObject.parseObject(bodyConfig));
        }
        JSONObject result = new JSONObject();
        // The attachment stream is decoded before upload and closed by try-with-resources once the
        // call returns, in either mode.
        try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl))) {
            // In unit-test mode a fixed response replaces the remote call, so no token-backed
            // request body is posted.
            if(BdsConfigContant.isUnitTest()) {
                result = JSONObject.parseObject("{\"errcode\":\"0000\",\"traceId\":\"3a37fe7fcb9b383e\",\"docPages\":1,\"data\":[{\"header\":{\"billFrom\":{\"billFromBankAccount\":\"\",\"billFromCity\":\"\",\"billFromEmail\":\"\",\"billFromComposite\":\"サンプル住所1-1-1 サンプルビル1号\",\"billFromTelephone\":\"\",\"billFromFax\":\"\",\"billFromTaxIdentificationNumber\":\"T5010001004151\",\"billFromStateOrProvince\":\"\",\"billFromName\":\"サンプル商店\",\"billFromPostalCode\":\"\",\"billFromBankOfAccount\":\"\",\"billFromCountry\":\"Japan\"},\"billTo\":{\"billToBankOfAccount\":\"\",\"billToEmail\":\"\",\"billToPostalCode\":\"\",\"billToName\":\"\",\"billToCity\":\"\",\"billToComposite\":\"\",\"billToTelephone\":\"\",\"billToRecipient\":\"\",\"billToBankAccount\":\"\",\"billToTaxIdentificationNumber\":\"\",\"billToFax\":\"\",\"billToCountry\":\"\",\"billToStateOrProvince\":\"\"},\"payment\":{\"exchangeRate\":\"\",\"dueDate\":\"\",\"paymentReference\":\"\",\"paymentMethod\":\"\",\"paymentDueInDays\":\"\",\"paymentCurrency\":\"\",\"paidAmount\":\"\",\"paymentStatus\":\"\",\"paymentTerms\":\"\",\"advancePayAmount\":\"\"},\"basic\":{\"totalNetAmount\":\"300\",\"docType\":\"receipt\",\"language\":\"Japanese\",\"invoiceDate\":\"2024-01-20\",\"invoiceCode\":\"\",\"nameOfInvoice\":\"領収証\",\"totalAmount\":\"330\",\"originalInvoiceNumber\":\"\",\"sourceFileHash\":\"2c08e6f2634a725b646c19dbae6c189f90659aa31b5194408f6ab3a88afba6c0\",\"invoiceNumber\":\"No8\",\"invoiceType\":\"Commercial Invoice\",\"currency\":\"JPY\",\"page\":[\"1\"],\"totalTaxAmount\":\"30\",\"originalInvoiceDate\":\"\"},\"bussiness\":{\"documentDescription\":\"\",\"endDate\":\"\",\"bussinessDate\":\"\",\"applicationNo\":\"\",\"purchaseOrderNumber\":\"\",\"jobNo\":\"\",\"relatedCode\":\"\",\"contractNumber\":\"\",\"shipmentNumber\":\"\",\"startDate\":\"\",\"quotationNo\":\"\"}},\"detail\":{\"detailOfGoodsOrServices\":[{\"unitPrice\":\"\",\"taxRate\":\"10%\",\"articleName\":\"その他商品\",\"quantity\":\"\",\"orderNumber\":\"\",\"unitOfMeasure\":\"\",\"netAmount\":\"154.55\",\"articleID\":\"\",\"description\":\"\",\"tax\":\"15.45\",\"grossAmount\":\"170\"},{\"unitPrice\":\"\",\"taxRate\":\"10%\",\"articleName\":\"その他商品\",\"quantity\":\"\",\"orderNumber\":\"\",\"unitOfMeasure\":\"\",\"netAmount\":\"145.45\",\"articleID\":\"\",\"description\":\"\",\"tax\":\"14.55\",\"grossAmount\":\"160\"}],\"detailOfTaxSummary\":[{\"taxRate\":\"10%\",\"netTaxableAmount\":\"300\",\"tax\":\"30\",\"taxCategory\":\"CT\"}]}}],\"description\":\"Success\"}");
            } else {
                result = service.postFormDataForFile(url, headers, fileInputStream, fileName, bodyMap);
            }
            // A non-blank recognitionGlobalCheck_test config value replaces whatever response was
            // obtained, in test or live mode.
            String value = ImcConfigUtil.getValue("bds_config", "recognitionGlobalCheck_test");
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(value)) {
                result = JSONObject.parseObject(value);
            }
        }
        long end = System.currentTimeMillis();

        // Integer division truncates, so 10.9 seconds counts as 10 and gets no tag. 25 seconds
        // gets "b", and anything above 30 seconds gets "c".
        long costSecond = (end - start) / 1000;
        String tip = "";
        if (costSecond > 30) {
            tip = "c";
        } else if (costSecond > 20) {
            tip = "b";
        } else if (costSecond > 10) {
            tip = "a";
        }
        logger.info("海外发票识别{} 耗时：{} 结果: {}", tip, costSecond, result);
        return result;
    }

    /**
     * 发票类型
     */
    public static String getBdsFileType(JSONArray invoiceArray, boolean changeInvoice) {
        // Returns null for a null or empty array so the caller keeps the current type. Otherwise
        // each entry's invoice type is checked against its file-type configuration.
        if (invoiceArray != null && !invoiceArray.isEmpty()) {
            for (int i = 0; i < invoiceArray.size(); i++) {
                JSONObject invoiceJSON = invoiceArray.getJSONObject(i);
                // Null entries are skipped; they neither force "attach" nor block "invoice".
                if (invoiceJSON == null) {
                    continue;
                }
                Long invoiceType = invoiceJSON.getLong("invoiceType");
                DynamicObject fileTypeConfig = RecognitionService.getFileTypeConfig(invoiceType);
                // One entry with no configured invoice type makes the whole file an attachment,
                // and later entries are not examined.
                if (fileTypeConfig == null) {
                    return "attach";
                }
                String supportSwitch = fileTypeConfig.getString("support_switch");
                //附件转发票（支持发票入口）
                if (!changeInvoice || !"1".equals(supportSwitch)) {
                    String businessType = fileTypeConfig.getString("business_type");
                    if ("4".equals(businessType)) {
                        return "attach";
                    }
                }
            }
            // Reached only when every non-null entry passed the checks above.
            return "invoice";
        }
        return null;
    }

    /**
     * 处理附件
     *
     * @param changeInvoice 是否开启附件转发票
     */
    private static void dealOtherInvoice(JSONArray invoiceArray, DynamicObject fileObject, boolean changeInvoice) {
        String billNo = "";
        boolean isAttach = true;
        boolean isOther = true;
        Long fileId = fileObject.getLong("id");
        // rotation_angle and pixel are set for every entry, so with several entries the last one's
        // values remain.
        for (int i = 0; i < invoiceArray.size(); i++) {
            JSONObject invoiceJson = invoiceArray.getJSONObject(i);

            //是否启动识别角度
            if ("1".equals(ImcConfigUtil.getValue("bds_config", "open_use_recog_angle"))) {
                fileObject.set("rotation_angle", invoiceJson.getIntValue("rotationAngle"));
            }

            //保存像素信息
            fileObject.set("pixel", invoiceJson.getString("pixel"));


            Long invoiceType = invoiceJson.getLong("invoiceType");
            // A null invoice type is treated like the other-invoice code. Only the first such
            // entry with a non-empty barcode or QR value supplies billNo.
            if (invoiceType == null || InputInvoiceTypeEnum.OTHER_INVOICE.getCode().compareTo(invoiceType) == 0) {
                isAttach = true;
                if (StringUtils.isEmpty(billNo)) {
                    billNo = getBillNo(invoiceJson);
                }
            } else {
                // Any recognized real invoice type means the file is an invoice, not a cover or
                // attachment.
                isOther = false;
            }
        }
        // With attachment-to-invoice conversion on, the file is always typed as invoice, whatever
        // the entries hold.
        if (changeInvoice) {
            isOther = false;
        }
        if (isOther) {
            // A bill number from the recognized barcode or QR data that matches the cover-number
            // pattern makes the file a cover.
            if (AutoClassifyService.matchCoverNo(billNo)) {
                //匹配到封面单号则为封面
                fileObject.set("file_type", "cover");
                fileObject.set("billno", billNo);
            } else {

                // When the entries gave no code at all, the snapshot image is decoded as a second
                // source of a cover number. An empty entry array also lands here, because isOther
                // stays true.
                if (StringUtils.isEmpty(billNo)) {
                    //尝试二维码解析
                    billNo = AutoClassifyService.getCoverNo(fileObject.getString("snapshot_url"), fileObject.getString("snapshot_name"));
                    if (AutoClassifyService.matchCoverNo(billNo)) {
                        logger.info("影像识别为起发票解析二维码{},{}", fileId, billNo);
                        fileObject.set("file_type", "cover");
                        fileObject.set("billno", billNo);
                    } else if (isAttach) {
                        logger.info("影像识别为附件{},{}", fileId);
                        fileObject.set("file_type", "attach");
                    } else {
                        fileObject.set("file_type", "invoice");
                    }
                } else {
                    if (isAttach) {
                        logger.info("影像识别为附件{},{}", fileId);
                        fileObject.set("file_type", "attach");
                    } else {
                        fileObject.set("file_type", "invoice");
                    }
                }
            }
        } else {
            fileObject.set("file_type", "invoice");
        }
    }

    /**
     * Prefers the first barcode value and falls back to the first QR code value only when the
     * barcode is absent or empty. It returns "" rather than null so callers can use isEmpty
     * checks.
     */
    private static String getBillNo(JSONObject invoiceJson) {
        String billNo = null;
        JSONArray barcodeArray = invoiceJson.getJSONArray("barcode");
        if (barcodeArray != null && !barcodeArray.isEmpty()) {
            billNo = barcodeArray.getString(0);
        }
        if (StringUtils.isEmpty(billNo)) {
            JSONArray qrcodeArray = invoiceJson.getJSONArray("qrcode");
            if (qrcodeArray != null && !qrcodeArray.isEmpty()) {
                billNo = qrcodeArray.getString(0);
            }
        }
        if (billNo == null) {
            billNo = "";
        }
        return billNo;
    }


    /**
     * 影像识别
     *
     * @param fileUrl    文件位置
     * @param fileName   文件名
     * @param fileHash   文件hash
     * @param pageNo     页码
     * @param notCheck   是否查验(0:需要查验，1：不需要查验)
     */
    public static JSONObject recognitionCheck(String fileUrl, String fileName, String fileHash, int pageNo, String notCheck) {
        Map<String, Object> map = new HashMap<String, Object>(4);
        map.put("fileUrl", fileUrl);
        map.put("fileName", fileName);
        map.put("fileHash", fileHash);
        map.put("pageNo", pageNo);
        map.put("notCheck", notCheck);
        long startTime = System.currentTimeMillis();

        Object recObj;
        // The remote call is skipped when the hey.local.dev system property holds the value
        // compared here, or in unit-test mode. A canned response is used instead.
        if (!StringUtils.equals(System.getProperty("hey.local.dev"), "2233") && !BdsConfigContant.isUnitTest()) {
            recObj = DispatchServiceHelper.invokeBizService("imc", "rim", "RecognitionService", "recognitionCheck", new Object[]{map});
        } else {
            recObj = "{\"errcode\":\"0000\",\"data\":[{\"passengerName\":\"张三\",\"stationGetOn\":\"清远新城汽车客运站\",\"fileName\":\"15_公路汽车票_机打客运票_01_01037737___.jpg\",\"destArea\":\"广东省_广州市_荔湾区\",\"downloadUrl\":\"\",\"fileHash\":\"e4aef633bd0581fa42612bacc70a7e35f34ec1c4566f7b910062f55d72923e7f\",\"checkStatus\":\"1\",\"stationGetOff\":\"广州滘口站\",\"pageNo\":1,\"invoiceType\":961642651029877760,\"currency\":\"RMB\",\"invoiceNo\":\"31010961\",\"pixel\":\"889,504\",\"customerIdNo\":\"000000********000X\",\"insurancePremium\":0.0,\"originalState\":\"0\",\"invoiceDate\":1606320000000,\"invoiceCode\":\"136001925001\",\"serialNo\":\"fdde4f76f6f94a5b8745cd2ad3f8b0620\",\"sourceArea\":\"广东省_清远市_\",\"taxRate\":0.030000,\"totalAmount\":36.00,\"rotationAngle\":0,\"snapshotUrl\":\"\",\"time\":\"12:40\",\"region\":\"[0,0,889,504]\",\"totalTaxAmount\":1.05,\"taxAmount\":1.05}],\"description\":\"请求成功\"}";
            // In that local mode, the file name testInvoice5.jpg selects a second canned payload.
            if (fileName.equals("testInvoice5.jpg")) {
                recObj = "{\"errcode\":\"0000\",\"data\":[{\"fileName\":\"6_增值税电子普通发票_01.jpg\",\"salerName\":\"示例能源有限公司\",\"proxyMark\":\"0\",\"downloadUrl\":\"\",\"isSaleListInvoice\":\"0\",\"fileHash\":\"3c4625c3e4bf6114921abe7186f0175fb3bb65dac400efd50194446441ee95b8\",\"invoiceAmount\":215.12,\"remark\":\"\",\"payee\":\"李四\",\"pageNo\":1,\"salerTaxNo\":\"91440300319416657L\",\"invoiceType\":961634333825754112,\"machineNo\":\"661806870548\",\"currency\":\"RMB\",\"invoiceNo\":\"07265869\",\"pixel\":\"610,395\",\"salerAccount\":\"00000000000000\",\"buyerTaxNo\":\"914403006188392540\",\"originalState\":\"0\",\"drawer\":\"王五\",\"companySeal\":\"1\",\"reviewer\":\"赵六\",\"buyerName\":\"示例科技有限公司\",\"invoiceDate\":1546272000000,\"invoiceCode\":\"044031600111\",\"checkCode\":\"756010\",\"serialNo\":\"wcy2883160365ab4dc7b7ebdc807b830e9b0\",\"totalAmount\":249.54,\"salerAddressPhone\":\"示例市示例区示例路1号 0000-00000000\",\"rotationAngle\":0,\"snapshotUrl\":\"\",\"region\":\"[0,0,610,395]\",\"totalTaxAmount\":0,\"items\":[{\"unitPrice\":6.03448276,\"taxRate\":0.16,\"unit\":\"升\",\"num\":\"38.99\",\"detailAmount\":235.28,\"specModel\":\"95#\",\"goodsCode\":\"1070101010100000000\",\"taxAmount\":37.65,\"goodsName\":\"*汽油*95#汽油(国VI)\"},{\"unitPrice\":0,\"taxRate\":0.16,\"unit\":\"\",\"num\":\"\",\"detailAmount\":-20.16,\"specModel\":\"\",\"goodsCode\":\"1070101010100000000\",\"taxAmount\":-3.23,\"goodsName\":\"*汽油*95#汽油(国VI)\"}]}],\"description\":\"请求成功\"}";
            }
            // The canned text is parsed here so it goes through the same serialization path as a
            // real dispatch result below.
            recObj = JSONObject.parseObject(recObj.toString());
            logger.info("本地开发或单元测试模式, 结果{}", recObj);
        }
        String json = SerializationUtils.toJsonString(recObj);
        logger.info("影像识别参数{},结果:{}", JSONObject.toJSONString(map), json);
        // Duration is logged in milliseconds, unlike the seconds used by the global path.
        logger.info("影像识别耗时：{}", (System.currentTimeMillis() - startTime));
        return JSONObject.parseObject(json);
    }


}
