/*
 * Builds JSON views of invoice and file records read through the platform's DynamicObject API.
 * convertInvoice starts from the JSON stored on the invoice, merges file fields through
 * setFileField, copies some train- and air-ticket values under other keys through
 * coverInputInvoice, and then writes region and match values from the invoice last.
 * billFileToCoverAndAttach builds a new object from a bill-file record with a similar but smaller
 * key set. Both file paths end in putDbJson, which tags the result with the source table name and
 * record id.
 */
package kd.imc.bds.common.query;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.service.DataRuleCheckService;
import kd.imc.bds.common.service.LabelService;
import kd.imc.bds.common.utils.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

public class ConvertService {

    /**
     * Keys already stored in invoice_json_tag survive unless a later put writes the same key.
     */
    public static JSONObject convertInvoice(DynamicObject invoiceObject,DynamicObject fileObject) {
        JSONObject result = JSONObject.parseObject(invoiceObject.getString("invoice_json_tag"));
        result.put("serialNo",invoiceObject.getString("serial_no"));
        // setFileField adds no file keys when it receives a null map.
        Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(fileObject);
        setFileField(result, fileMap);
        //覆盖
        coverInputInvoice(result);
        // Order matters: setFileField has already written region from the file record, and this
        // line overwrites it with the invoice's own region.
        result.put("region", DynamicObjectUtil.fieldToString(invoiceObject.get("region")));
        result.put("matchType", DynamicObjectUtil.fieldToString(invoiceObject.get("match_type")));
        result.put("matchStatus", DynamicObjectUtil.fieldToString(invoiceObject.get("match_status")));
        return result;
    }

    /**
     * Copies a file map into result under camelCase keys, with most values turned into strings by
     * fieldToString. It also loads a classify-config name and file labels, so it reads data beyond
     * the map it is given.
     */
    public static void setFileField(JSONObject result, Map<String, Object> fileObject) {
        if (fileObject != null) {

            String otherAttachId = DynamicObjectUtil.fieldToString(fileObject.get("other_attach_id"));
            // A blank value or "0" means no linked config; any other value is parsed with
            // Long.valueOf, which throws NumberFormatException on non-numeric text, and the linked
            // record's name is copied when non-empty.
            if (!StringUtils.equals("0", otherAttachId) && StringUtils.isNotBlank(otherAttachId)) {
                Long otherAttachId1 = Long.valueOf(otherAttachId);
                DynamicObject bdsCusClassifyConfig = BusinessDataServiceHelper.loadSingle(otherAttachId1, "bds_cus_classify_config");
                String otherAttach = bdsCusClassifyConfig.getString("name");
                if (StringUtils.isNotEmpty(otherAttach)) {
                    result.put("otherAttach", otherAttach);
                }
            }


            String  imageType = DynamicObjectUtil.fieldToString(fileObject.get("file_type"));
            result.put("imageType", imageType);
            String pdfUrl = DynamicObjectUtil.fieldToString(fileObject.get("pdf_url"));
            String originalFilename = DynamicObjectUtil.fieldToString(fileObject.get("file_name"));
            result.put("downloadUrl", fileObject.get("file_url"));
            // The fallback joins id and suffix with nothing between them, so id 1001 with suffix
            // .pdf gives 1001.pdf.
            if (StringUtils.isBlank(originalFilename)) {
                originalFilename = DynamicObjectUtil.fieldToString(fileObject.get("id")) + DynamicObjectUtil.fieldToString(fileObject.get("file_suffix"));
            }
            result.put("originalFileName", originalFilename);
            // pdfurl is added only when non-blank, so readers of the result must allow it to be
            // absent.
            if (StringUtils.isNotBlank(pdfUrl)) {
                result.put("pdfurl", pdfUrl);
            }

            String fileSuffix = DynamicObjectUtil.fieldToString(fileObject.get("file_suffix"));
            result.put("fileExtension", fileSuffix);
            result.put("fileType", FileContant.getFileType(fileSuffix));
            result.put("snapshotUrl",DynamicObjectUtil.fieldToString( fileObject.get("snapshot_url")));

            result.put("fileid", DynamicObjectUtil.fieldToString(fileObject.get("id")));
            result.put("billNo", DynamicObjectUtil.fieldToString(fileObject.get("billno")));
            // billno feeds both billNo and coverNo.
            result.put("coverNo", DynamicObjectUtil.fieldToString(fileObject.get("billno")));
            result.put("pixel", DynamicObjectUtil.fieldToString(fileObject.get("pixel")));
            result.put("area",  DynamicObjectUtil.fieldToString(fileObject.get("area")));
            result.put("region",  DynamicObjectUtil.fieldToString(fileObject.get("region")));
            result.put("rotationAngle",  DynamicObjectUtil.fieldToString(fileObject.get("rotation_angle")));
            result.put("uploadSeq", DynamicObjectUtil.fieldToString(fileObject.get("upload_seq")));
            result.put("pageno", DynamicObjectUtil.fieldToString(fileObject.get("pageno")));
            // fileSeq, fileHash, fileParentid and rescanStatus are stored as the raw objects, not
            // as strings.
            result.put("fileSeq", fileObject.get("file_seq"));
            result.put("createTime", DynamicObjectUtil.fieldToString(fileObject.get("create_time"), "yyyy-MM-dd HH:mm:ss"));
            result.put("updateTime", DynamicObjectUtil.fieldToString(fileObject.get("update_time"), "yyyy-MM-dd HH:mm:ss"));
            result.put("fileHash", fileObject.get("file_hash"));
            result.put("fileParentid", fileObject.get("file_parentid"));
            String billFileId = DynamicObjectUtil.fieldToString(fileObject.get("bill_file_id"));
            result.put("billFileId", billFileId);
            result.put("attachType", DynamicObjectUtil.fieldToString(fileObject.get("attach_type")));
            Object attachType = fileObject.get("attach_type");
            // The description lookup runs only for a non-zero Long. Any other type leaves
            // attachTypeDes unset, while attachType above still gets the string form.
            if (attachType instanceof Long && (Long) attachType != 0) {

                String attachTypeName = LabelService.getConfigTypeName((Long) attachType);
                result.put("attachTypeDes", attachTypeName);
            }

            result.put("resource", DynamicObjectUtil.fieldToString(fileObject.get("resource")));
            result.put("fileCollectNode", DynamicObjectUtil.fieldToString(fileObject.get("file_collect_node")));
            result.put("fileCollectType", DynamicObjectUtil.fieldToString(fileObject.get("file_collect_type")));
            Object fileId = fileObject.get("id");
            // The cast requires id to be a Long; any other type throws ClassCastException. The
            // returned map is read under the keys names and permissions.
            Map<String, List<String>> fileLabelMap = LabelService.getFileLabels((Long) fileId);
            List<String> fileLabels = fileLabelMap.get("names");
            if (CollectionUtils.isNotEmpty(fileLabels)) {
                // Names are joined with a full-width comma, while the permissions below use an
                // ASCII comma.
                result.put("fileLabels", String.join("，", fileLabels));
            }

            List<String> fileLabelPermissions = fileLabelMap.get("permissions");
            if (CollectionUtils.isNotEmpty(fileLabelPermissions)) {
                result.put("fileLabelPermissions", String.join(",", fileLabelPermissions));
            }
            // The check runs with whatever permission list came back, even an empty one, and the
            // boolean is stored as the string "true" or "false".
            boolean hasLabelPermission = DataRuleCheckService.checkLabelPermission(fileLabelPermissions);
            result.put("hasLabelPermission", String.valueOf(hasLabelPermission));
            result.put("rescanStatus", fileObject.get("rescan_status"));
            putDbJson(result,"bds_file",fileObject.get("id"));
        }
    }

    /**
     * Copies values to the other key names used for train and air invoices and leaves the source
     * keys in place. It returns at once when invoiceType is absent, and the type is matched by
     * equals against each enum code.
     */
    public static void coverInputInvoice(JSONObject invoice){
        Long invoiceType = invoice.getLong("invoiceType");
        if (invoiceType==null){
            return;
        }
        if(InputInvoiceTypeEnum.TRAIN_INVOICE.getCode().equals(invoiceType)){
            // A missing source key puts a null value under the target key.
            invoice.put("seat", invoice.getString("seatGrade"));
            invoice.put("printingSequenceNo", invoice.getString("sequenceNo"));
        }
        if(InputInvoiceTypeEnum.AIR_INVOICE.getCode().equals(invoiceType)){
            invoice.put("passengerName", invoice.getString("customerName"));
            invoice.put("otherTotalTaxAmount", invoice.getBigDecimal("otherAmount"));
            invoice.put("customerIdentityNum", invoice.getString("customerIdNo"));
        }
    }

    /**
     * Builds a new object rather than merging into an existing one, and makes no extra lookups.
     * The page comes from file_page, and bds_file_id is exposed as bdsFileId.
     */
    public static JSONObject billFileToCoverAndAttach(DynamicObject fileObject) {
        JSONObject result = new JSONObject();
        String  imageType = DynamicObjectUtil.fieldToString(fileObject.get("file_type"));
        result.put("imageType", imageType);
        String pdfUrl = DynamicObjectUtil.fieldToString(fileObject.get("pdf_url"));
        if(kd.bos.dataentity.utils.StringUtils.isNotBlank(pdfUrl)) {
            result.put("pdfurl", pdfUrl);
        }
        result.put("downloadUrl", fileObject.get("file_url"));
        String originalFilename = DynamicObjectUtil.fieldToString(fileObject.get("file_name"));
        if(kd.bos.dataentity.utils.StringUtils.isBlank(originalFilename)){
            originalFilename=DynamicObjectUtil.fieldToString(fileObject.get("id"))
                    +DynamicObjectUtil.fieldToString(fileObject.get("file_suffix"));
        }
        result.put("originalFileName", originalFilename);
        String fileSuffix = DynamicObjectUtil.fieldToString(fileObject.get("file_suffix"));
        result.put("fileExtension", fileSuffix);
        result.put("fileType", FileContant.getFileType(fileSuffix));
        // When the suffix is empty but original_type is set, original_type replaces the fileType
        // derived from the suffix.
        String original_type = fileObject.getString("original_type");
        if(StringUtils.isNotEmpty(original_type)&&StringUtils.isEmpty(fileSuffix)) {
            result.put("fileType", original_type);
        }
        result.put("snapshotUrl",DynamicObjectUtil.fieldToString( fileObject.get("snapshot_url")));

        result.put("fileid",DynamicObjectUtil.fieldToString( fileObject.get("id")));
        result.put("billNo", DynamicObjectUtil.fieldToString(fileObject.get("billno")));
        result.put("coverNo", DynamicObjectUtil.fieldToString(fileObject.get("billno")));
        result.put("pixel", DynamicObjectUtil.fieldToString(fileObject.get("pixel")));
        result.put("rotationAngle",  DynamicObjectUtil.fieldToString(fileObject.get("rotation_angle")));

        result.put("pageno",  DynamicObjectUtil.fieldToString(fileObject.get("file_page")));
        result.put("createTime", DynamicObjectUtil.fieldToString(fileObject.get("create_time"), "yyyy-MM-dd HH:mm:ss"));
        result.put("updateTime", DynamicObjectUtil.fieldToString(fileObject.get("update_time"), "yyyy-MM-dd HH:mm:ss"));
        result.put("bdsFileId", DynamicObjectUtil.fieldToString(fileObject.get("bds_file_id")));
        result.put("attachType", DynamicObjectUtil.fieldToString(fileObject.get("attach_type")));
        result.put("resource", DynamicObjectUtil.fieldToString(fileObject.get("resource")));
        // fileSeq is converted through getDynamicObjectLongValue, unlike setFileField, which
        // stores it raw.
        result.put("fileSeq", DynamicObjectUtil.getDynamicObjectLongValue(fileObject.get("file_seq")));
        putDbJson(result,"bds_bill_file",fileObject.get("id"));
        return result;
    }

    /**
     * Adds a nested dbJson holding the table name and the id as given, for example
     * {"type":"bds_file","id":1001}. A null result is skipped, and any existing dbJson is
     * replaced.
     */
    public static void putDbJson(JSONObject result,String dbType,Object id){
        if(result!=null) {
            JSONObject dbJson = new JSONObject();
            dbJson.put("type",dbType);
            dbJson.put("id",id);
            result.put("dbJson",dbJson);
        }
    }
}
