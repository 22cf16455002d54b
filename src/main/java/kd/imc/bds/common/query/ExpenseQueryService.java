/*
 * Builds the cover, attachment and invoice JSON for an image bill by reading either the local
 * tables (bds_bill_file, bds_bill_invoice) or the "rim" FpzsService called through
 * DispatchServiceHelper. dataSourceFromBillFile reads bds_bill.data_source for the bill id, and a
 * value of "1" selects the local tables. The cover/attachment methods add to the arrays the caller
 * passes in, while the invoice methods return a new array. Each record is tagged by putRimResource
 * and gets a lowercase view_file_index from its serialNo. dedupMap is built once per call and
 * passed into both invoice paths, where putDedupFlag uses it to set dedupFlag.
 */
package kd.imc.bds.common.query;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.DynamicObjectUtil;
import kd.imc.bds.common.utils.MetadataUtil;

/**
 * @Description 费控查询服务
 */
public class ExpenseQueryService {

    private static final  Log LOGGER = LogFactory.getLog(ExpenseQueryService.class);
    /**
     * 获取封面、附件信息
     *
     * @param expenseId
     * @param billId
     * @param cover
     * @param attachment
     */
    public static void queryCoverAndAttachFromExpense(String expenseId, Long billId, JSONArray cover, JSONArray attachment) {
        //去bds库查
        boolean dataSourceBds = dataSourceFromBillFile(billId);
        // The local path is taken either when the bill's data_source is "1" or when the
        // openBillAttachNeedSign switch is on, even for a bill whose data comes from RIM.
        if (dataSourceBds || BdsConfigContant.openBillAttachNeedSign()) {
            // Both branches add to cover and attachment in place and return nothing, so the caller
            // owns the arrays and reads the results from them.
            queryCoverAndAttachFromBdsExpense(billId, cover, attachment);
        } else {
            queryCoverAndAttachFromRimExpense(expenseId, billId, cover, attachment);
        }
    }

    /**
     * 获取封面、附件信息（bds票据获取）
     *
     * @param billId
     * @param cover
     * @param attachment
     */
    public static void queryCoverAndAttachFromBdsExpense(Long billId, JSONArray cover, JSONArray attachment) {
        // Only rows of this bill whose file_type is cover or attach are read, with every field
        // listed by MetadataUtil for bds_bill_file, so ConvertService gets a full row.
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter fileTypeFilter = new QFilter("file_type", "in", new String[]{"cover", "attach"});
        DynamicObjectCollection billFileArr = QueryServiceHelper.query("bds_bill_file",
                MetadataUtil.getFields("bds_bill_file"), new QFilter[]{billIdFilter, fileTypeFilter});
        // Each row is converted by ConvertService.billFileToCoverAndAttach and then routed by the
        // imageType in the converted JSON.
        billFileArr.stream().map(ConvertService::billFileToCoverAndAttach).forEach(ret -> {
            ret.put("serialNo", ret.getString("fileid"));
            // view_file_index is the lowercase of serialNo, which was just set from fileid; for
            // example "AB12" becomes "ab12".
            ret.put("view_file_index", ret.getString("serialNo").toLowerCase());
            putRimResource(ret);
            // Only an exact "cover" imageType goes to the cover list, and every other value,
            // including a missing one, is treated as an attachment.
            if ("cover".equals(ret.getString("imageType"))) {
                // The type codes used across this class are "1" for cover, "4" for attachment and
                // "5" for invoice.
                ret.put("type", "1");
                cover.add(ret);
            } else {
                ret.put("type", "4");
                ret.put("attachName", ret.getString("originalFileName"));
                //缺省时fileSeq为0
                ret.put("fileSeq", Long.valueOf(ret.getLongValue("fileSeq")));

                attachment.add(ret);
            }
        });
    }

    /**
     * 获取封面、附件信息（星瀚费控获取）
     *
     * @param expenseId
     * @param billId
     * @param cover
     * @param attachment
     */
    public static void queryCoverAndAttachFromRimExpense(String expenseId, Long billId, JSONArray cover, JSONArray attachment) {
        // If RIM returns nothing, the method returns early and leaves cover and attachment exactly
        // as the caller passed them.
        JSONObject rimBillData = queryAllDataFromRim(expenseId);
        if (rimBillData == null || ObjectUtils.isEmpty(rimBillData)) {
            return;
        }
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        QFilter fileTypeFilter = new QFilter("file_type", "in", new String[]{"cover", "attach"});
        // Only rim_attach_no and rotation_angle are read, because the local rows are used here
        // only to copy a rotation angle onto matching RIM attachments.
        DynamicObjectCollection billFileColl = QueryServiceHelper.query("bds_bill_file",
                "rim_attach_no,rotation_angle", new QFilter[]{billIdFilter, fileTypeFilter});
        // Rows without a rim_attach_no are dropped, and when two rows share a number the later one
        // wins in the map.
        Map<String, DynamicObject> billFileMap = billFileColl.stream().filter(t -> StringUtils.isNotEmpty(t.getString("rim_attach_no")))
                .collect(Collectors.toMap(t -> t.getString("rim_attach_no"), t -> t, (a, b) -> b));

        JSONArray coverData = rimBillData.getJSONArray("coverData");
        JSONArray attachmentData = rimBillData.getJSONArray("attachment");

        JSONArray coverArray = new JSONArray();
        // Cover numbers already present in the caller's cover array are collected so that RIM
        // covers with the same coverNo are not appended a second time.
        Set<String> bdsCoverNos = new HashSet<>();
        if (!CollectionUtils.isEmpty(cover)) {
            for (int i = 0; i < cover.size(); i++) {
                JSONObject bdsCover = cover.getJSONObject(i);
                if (bdsCover != null && StringUtils.isNotEmpty(bdsCover.getString("coverNo"))) {
                    bdsCoverNos.add(bdsCover.getString("coverNo"));
                }
            }
        }

        if (!CollectionUtils.isEmpty(coverData)) {
            for (int i = 0; i < coverData.size(); i++) {
                JSONObject coverJson = coverData.getJSONObject(i);
                // A RIM cover is kept only when it has a localUrl and its coverNo is not already
                // listed; for example, with "C1" present and RIM returning C1 and C2, both with
                // URLs, only C2 is added.
                if (StringUtils.isNotEmpty(coverJson.getString("localUrl")) &&
                        (CollectionUtils.isEmpty(bdsCoverNos) || !bdsCoverNos.contains(coverJson.getString("coverNo")))) {
                    // coverId replaces serialNo when the key exists; otherwise the serialNo that
                    // RIM sent is used as is.
                    if (coverJson.containsKey("coverId")) {
                        coverJson.put("serialNo", coverJson.getString("coverId"));
                    }
                    coverJson.put("view_file_index", coverJson.getString("serialNo").toLowerCase());
                    coverJson.put("type", "1");
                    // The display file name is the cover number plus ".pdf", so "C2" gives
                    // "C2.pdf".
                    coverJson.put("originalFileName", coverJson.getString("coverNo") + ".pdf");
                    coverJson.put("coverNo", coverJson.getString("coverNo"));
                    coverJson.put("billId", billId);

                    putRimResource(coverJson);
                    coverArray.add(coverJson);
                }
            }
            // Accepted RIM covers are appended after any covers the caller already had.
            cover.addAll(coverArray);
        }

        // Unlike covers, RIM attachments are not checked against existing entries, and every one
        // is appended.
        if (!CollectionUtils.isEmpty(attachmentData)) {
            for (int attachIndex = 0; attachIndex < attachmentData.size(); attachIndex++) {
                JSONObject attachData = attachmentData.getJSONObject(attachIndex);
                String attachNo = attachData.getString("attachNo");
                String attachId = attachData.getString("attachId");
                attachData.put("type", "4");
                // RIM attachment fields are renamed to the common keys: attachNo becomes serialNo,
                // attachType becomes fileType and attachUrl becomes localUrl.
                attachData.put("serialNo", attachNo);
                attachData.put("view_file_index", attachData.getString("serialNo").toLowerCase());
                attachData.put("fileType", attachData.getString("attachType"));
                attachData.put("localUrl", attachData.getString("attachUrl"));
                attachData.put("imageType", "attach");

                putRimResource(attachData);
                LOGGER.info("attachNo {} {}", attachNo, billFileMap);
                // The local bill file whose rim_attach_no equals this attachNo supplies the
                // rotation angle, and attachments with no match get none.
                DynamicObject billFileObj = billFileMap.get(attachNo);
                if (billFileObj != null) {
                    attachData.put("rotationAngle", billFileObj.getString("rotation_angle"));
                }
            }
            // The RIM JSON objects themselves, changed in place above, are added to the caller's
            // attachment array.
            attachment.addAll(attachmentData);
        }
    }

    /**
     * 获取费控单据发票信息
     *
     * @param billId
     * @return
     */
    public static JSONArray getExpenseInvoice(Long billId) {
        // Unlike the cover path, only data_source decides the invoice source here, and the
        // openBillAttachNeedSign switch is not consulted.
        boolean dataSourceFromBds = dataSourceFromBillFile(billId);
        // The dedup map is built before the branch so that both sources set dedupFlag from the
        // same bds_bill_inv_dedup rows.
        Map<String, DynamicObject> dedupMap = dedupMap(billId);
        if (dataSourceFromBds) {
            return getExpenseInvoiceFromBds(billId, dedupMap);
        } else {
            return getExpenseInvoiceFromRim(billId, dedupMap);
        }
    }

    /**
     * 去重map
     *
     * @param billId
     * @return
     */
    public static Map<String, DynamicObject> dedupMap(Long billId) {
        // When invoice dedup is switched off, the map stays empty and every invoice later gets
        // dedupFlag "0".
        Map<String, DynamicObject> dedupMap = new HashMap<>();
        if (BdsConfigContant.openBillInvoiceDedup()) {
            DynamicObjectCollection dedupArr = QueryServiceHelper.query("bds_bill_inv_dedup",
                    "serial_no,bds_serial_no,file_url",
                    new QFilter[]{new QFilter("billid", "=", billId)});
            // Keyed by serial_no; when two dedup rows share a number, the later row is kept.
            dedupMap = dedupArr.stream().collect(Collectors.toMap(t -> t.getString("serial_no"), t -> t, (a, b) -> b));
        }
        return dedupMap;
    }

    /**
     * 补充去重标识
     *
     * @param expenseInv
     * @param dedupMap
     */
    public static void putDedupFlag(JSONObject expenseInv, Map<String, DynamicObject> dedupMap) {
        // The flag is "1" only when the invoice's serialNo is a key of the dedup map, and "0"
        // otherwise.
        String serialNo = expenseInv.getString("serialNo");
        DynamicObject dedupObj = dedupMap.get(serialNo);
        if (dedupObj != null) {
            expenseInv.put("dedupFlag", "1");
        } else {
            expenseInv.put("dedupFlag", "0");
        }
    }

    /**
     * 获取费控单发票（从星瀚）
     *
     * @return
     */
    public static JSONArray getExpenseInvoiceFromRim(Long billId, Map<String, DynamicObject> dedupMap) {
        JSONArray invoices = new JSONArray();
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        // The local invoice rows supply the serial numbers to ask RIM for, along with the
        // local-only fields that are merged into RIM's answer.
        DynamicObjectCollection query = QueryServiceHelper.query("bds_bill_invoice",
                "id,serial_no,invoice_type.id AS invoice_type,bds_serial_no,match_status,fileid,file_seq",
                new QFilter[]{billIdFilter});
        // All file rows of the bill are read, with no file_type filter, so that invoices can be
        // linked to their file by id.
        DynamicObjectCollection billFileQuery = QueryServiceHelper.query("bds_bill_file",
                "id,sign_time,sign_batch_no,rotation_angle",
                new QFilter[]{billIdFilter});
        Map<String, DynamicObject> bdsInvoiceMap = query.stream().collect(Collectors.toMap(s -> s.getString("serial_no"), t -> t, (a, b) -> b));
        Map<Long, DynamicObject> billFileMap = billFileQuery.stream().collect(Collectors.toMap(s -> s.getLong("id"), t -> t, (a, b) -> b));
        // If the bill has no local invoice rows, RIM is not called and an empty array is returned.
        if (!CollectionUtils.isEmpty(bdsInvoiceMap.keySet())) {
            List<String> serialNos = new ArrayList<>(bdsInvoiceMap.keySet());
            // RIM is asked for all of the bill's serial numbers in one call, and the reply is cast
            // to JSONObject.
            JSONObject expenseInvoiceRtn = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                    "FpzsService", "query", new Object[]{serialNos});
            // A reply that ResultContant does not treat as success yields an empty array rather
            // than an error.
            if (ResultContant.isSuccess(expenseInvoiceRtn)) {
                JSONArray eleInvoices = expenseInvoiceRtn.getJSONArray("data");
                for (int i = 0; i < eleInvoices.size(); i++) {
                    JSONObject expenseInv = eleInvoices.getJSONObject(i);
                    expenseInv.put("view_file_index", expenseInv.getString("serialNo").toLowerCase());
                    // Each RIM invoice is matched back to its local row by serialNo so that the
                    // local status and file link can be merged in.
                    DynamicObject bdsInvoice = bdsInvoiceMap.get(expenseInv.getString("serialNo"));
                    JSONArray items = expenseInv.getJSONArray("items");
                    // ImageQueryService.getTaxRate is run on the invoice's item array before the
                    // invoice is returned.
                    ImageQueryService.getTaxRate(items);
                    // RIM invoices that have no local row keep only RIM's fields plus
                    // view_file_index and dedupFlag, and they are not tagged by putRimResource.
                    if (bdsInvoice != null) {
                        expenseInv.put("bdsSerialNo", bdsInvoice.get("bds_serial_no"));
                        expenseInv.put("matchStatus", bdsInvoice.get("match_status"));
                        expenseInv.put("fid", bdsInvoice.get("id"));
                        putRimResource(expenseInv);
                        long fileSeq = bdsInvoice.getLong("file_seq");
                        expenseInv.put("fileSeq", Long.valueOf(fileSeq));
                        long fileid = bdsInvoice.getLong("fileid");
                        expenseInv.put("fileid", Long.valueOf(fileid));
                        // fileid from the invoice row is the bds_bill_file id, and through it the
                        // invoice gets that file's sign time, sign batch and rotation.
                        DynamicObject billFile = billFileMap.get(fileid);
                        if (billFile != null) {
                            expenseInv.put("signTime", billFile.get("sign_time"));
                            expenseInv.put("signBatchNo", billFile.get("sign_batch_no"));
                            expenseInv.put("rotationAngle", billFile.get("rotation_angle"));
                        }
                    }
                    //增加去重判断
                    putDedupFlag(expenseInv, dedupMap);
                }
                // Every invoice RIM returned is added, including those that have no local row.
                if (!CollectionUtils.isEmpty(eleInvoices)) {
                    invoices.addAll(eleInvoices);
                }
            }
        }
        return invoices;
    }

    /**
     * 获取发票信息(从bds票据)
     *
     * @param billId
     * @return
     */
    public static JSONArray getExpenseInvoiceFromBds(Long billId, Map<String, DynamicObject> dedupMap) {
        JSONArray invoices = new JSONArray();
        QFilter billIdFilter = new QFilter("billid", "=", billId);
        //发票明细信息表
        DynamicObjectCollection billInvoiceArr = QueryServiceHelper.query("bds_bill_invoice",
                MetadataUtil.getFields("bds_bill_invoice"), new QFilter[]{billIdFilter});
        //发票附件信息表
        DynamicObjectCollection billFileArr = QueryServiceHelper.query("bds_bill_file",
                MetadataUtil.getFields("bds_bill_file"), new QFilter[]{billIdFilter});
        // File rows are indexed by id so that each invoice can find its file through its fileid
        // column.
        Map<Long, DynamicObject> billFileMap = billFileArr.stream().collect(Collectors.toMap(t -> t.getLong("id"), t -> t, (a, b) -> b));
        for (DynamicObject billInvoice : billInvoiceArr) {
            //fileid = 发票附件信息表id
            long fileId = billInvoice.getLong("fileId");
            //获取发票附件信息表对象
            DynamicObject fileObject = billFileMap.get(fileId);
            String invoiceJsonTag = billInvoice.getString("invoice_json_tag");
            // The stored invoice_json_tag is the base of the result, and the fields below are laid
            // over it.
            JSONObject result = JSONObject.parseObject(invoiceJsonTag);
            result.put("fid", billInvoice.get("id"));
            result.put("matchStatus", billInvoice.getString("match_status"));
            result.put("bdsSerialNo", billInvoice.getString("bds_serial_no"));
            result.put("createTime", DynamicObjectUtil.fieldToString(billInvoice.get("create_time"), "yyyy-MM-dd HH:mm:ss"));
            //fileSeq
            long invoiceFileSeq = billInvoice.getLong("file_seq");
            // This fileSeq comes from the invoice row, and it is replaced further down by the file
            // row's file_seq whenever a linked file exists.
            result.put("fileSeq", Long.valueOf(invoiceFileSeq));

            // ConvertService.putDbJson is called with the invoice row's table name and id, so the
            // result carries that row as well.
            ConvertService.putDbJson(result, "bds_bill_invoice", billInvoice.get("id"));
            // All file-derived fields, including the tax-rate pass over items, are filled only
            // when the invoice's linked file row exists.
            if (null != fileObject) {
                String imageType = DynamicObjectUtil.fieldToString(fileObject.get("file_type"));
                JSONArray items = result.getJSONArray("items");
                ImageQueryService.getTaxRate(items);
                result.put("imageType", imageType);
                String pdfUrl = DynamicObjectUtil.fieldToString(fileObject.get("pdf_url"));
                String originalFilename = DynamicObjectUtil.fieldToString(fileObject.get("file_name"));
                //原始文件地址
                result.put("downloadUrl", fileObject.get("file_url"));
                //原始文件名称
                if (StringUtils.isBlank(originalFilename)) {
                    // Without a stored file name, the name is the file id followed directly by
                    // file_suffix, with no separator added.
                    originalFilename = DynamicObjectUtil.fieldToString(fileObject.get("id")) +
                            DynamicObjectUtil.fieldToString(fileObject.get("file_suffix"));
                }
                result.put("originalFileName", originalFilename);
                //文件预览地址
                if (StringUtils.isNotBlank(pdfUrl)) {
                    result.put("pdfurl", pdfUrl);
                }
                String fileSuffix = DynamicObjectUtil.fieldToString(fileObject.get("file_suffix"));
                //文件扩展名
                result.put("fileExtension", fileSuffix);
                //文件类型
                if (StringUtils.isNotEmpty(fileSuffix)) {
                    // The file type comes from the suffix through FileContant when there is a
                    // suffix, and otherwise falls back to the stored original_type.
                    result.put("fileType", FileContant.getFileType(fileSuffix));
                } else {
                    result.put("fileType", DynamicObjectUtil.fieldToString(fileObject.get("original_type")));
                }
                //预览图地址
                result.put("snapshotUrl", DynamicObjectUtil.fieldToString(fileObject.get("snapshot_url")));
                //bds_bill_file中id
                result.put("fileid", DynamicObjectUtil.fieldToString(fileObject.get("id")));
                //文件像素
                result.put("pixel", DynamicObjectUtil.fieldToString(fileObject.get("pixel")));

                result.put("rotationAngle", DynamicObjectUtil.fieldToString(fileObject.get("rotation_angle")));

                //文件在源文件中的页码
                result.put("pageno", DynamicObjectUtil.fieldToString(fileObject.get("file_page")));

                result.put("updateTime", DynamicObjectUtil.fieldToString(fileObject.get("update_time"), "yyyy-MM-dd HH:mm:ss"));
                result.put("attachType",DynamicObjectUtil.fieldToString(fileObject.get("attach_type")));

                result.put("signTime", DynamicObjectUtil.fieldToString(fileObject.get("sign_time"), "yyyy-MM-dd HH:mm:ss"));
                result.put("signBatchNo", DynamicObjectUtil.fieldToString(fileObject.get("sign_batch_no")));

                // This overrides the invoice-level fileSeq set above with the file row's value.
                result.put("fileSeq", Long.valueOf(DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("file_seq"))));

                ConvertService.putDbJson(result, "bds_bill_file", fileObject.get("id"));

            }
            //处理jsonArray
            ConvertService.coverInputInvoice(result);
            // These fields are set after coverInputInvoice, so they hold the final region,
            // matchType, serialNo and type whatever the conversion did.
            result.put("region", DynamicObjectUtil.fieldToString(billInvoice.get("region")));
            result.put("matchType", DynamicObjectUtil.fieldToString(billInvoice.get("match_type")));
            result.put("serialNo", billInvoice.getString("serial_no"));
            result.put("view_file_index", billInvoice.getString("serial_no").toLowerCase());
            // Type "5" marks invoices, next to "1" for covers and "4" for attachments.
            result.put("type", "5");
            putRimResource(result);

            // 增加去重信息
            putDedupFlag(result, dedupMap);
            invoices.add(result);
        }
        return invoices;
    }

    /**
     * 从星瀚查单据数据
     *
     * @param expenseId
     * @return
     */
    public static JSONObject queryAllDataFromRim(String expenseId) {
        // The RIM service takes the expense id under the key billId.
        JSONObject param = new JSONObject();
        param.put("billId", expenseId);
        JSONObject retJson = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim",
                "FpzsService", "queryInvoiceAndFile", new Object[]{param});
        // The whole RIM reply is logged with the expense id, and it is returned as is, so it may
        // be null or a failure payload.
        LOGGER.info("【星瀚影像】查询单据信息返回 {} {}", expenseId, retJson);
        return retJson;
    }

    /**
     * 通过影像单据id查询来源，判断是否bds
     *
     * @param billId
     * @return
     */
    private static boolean dataSourceFromBillFile(Long billId) {
        // The bill is looked up by its own id, and only the first row's data_source is used.
        QFilter billIdFilter = new QFilter("id", "=", billId);
        DynamicObjectCollection billColl = QueryServiceHelper.query("bds_bill",
                "data_source", new QFilter[]{billIdFilter});
        if (CollUtils.isNotEmpty(billColl)) {
            // Only the string "1" means local data; any other value, or a bill that is not found,
            // leads callers to the RIM path.
            return ("1".equals(billColl.get(0).getString("data_source")));
        } else {
            return false;
        }
    }

    /**
     * 校验输入是否为非负数字格式
     *
     * @param input
     * @return 如果输入为非负数字格式，则返回原输入；否则返回 "0"
     */
    public static String convertToDoubleOrDefault(String input) {

        if (input == null) {
            return "0";
        }

        // The pattern accepts digits with an optional dot and more digits, so "12" and "12.50" are
        // returned as is, while "-1", ".5", "1.", "1e3" or " 12" give "0"; the result stays a
        // string and is not parsed.
        String regex = "^(?:\\d+(?:\\.\\d+)?)$";
        if (input.matches(regex)) {
            return input;
        } else {
            return "0";
        }
    }

    /**
     * The same three fixed values are written onto records from both sources, overwriting any
     * values already there.
     */
    public static void putRimResource(JSONObject expenseInv) {
        // 7 RIM
        expenseInv.put("fileCollectType", "7");
        // 资源池
        expenseInv.put("resource", "resource_rim");
        // 采集节点id
        expenseInv.put("fileCollectNode", "0");
    }

}
