/*
 * Answers an image-bill query by assembling one JSON result and can then regroup that result for
 * an image viewer. A public queryImageInfo overload finds the bds_bill row by id or by image
 * number. The private overload fills cover, attachment and invoice arrays from scanned files
 * (bds_file, bds_invoice) and from expense data, using the manual-sign, new-scheme or legacy
 * rules, then sorts invoices into electronic, paper and overseas lists and totals their amounts.
 * addChildFile nests child files under their parents, and addChildData later flattens them again
 * for display. groupViewImageDTO reads the data object of a successful result and builds ordered
 * view groups from configuration, merges invoices that share a snapshot image, and flags original
 * files.
 */
package kd.imc.bds.common.query;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.imageplatform.impl.ImagePlatformEASServiceImpl;
import kd.imc.bds.common.mode.AbstractScheme;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.mode.SchemeConfigUtils;
import kd.imc.bds.common.model.ViewImageDTO;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.CommonUtils;
import kd.imc.bds.common.utils.DynamicObjectUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.JSONUtils;
import kd.imc.bds.common.utils.MapUtils;
import kd.imc.bds.common.utils.MetadataUtil;

public class ImageQueryService {

    private static final Log LOGGER = LogFactory.getLog(ImageQueryService.class);

    /**
     * Columns read from bds_bill by both bill lookups; the private queryImageInfo overload reads
     * every one of them, so a new field read there must also be listed here.
     */
    private static final String BILL_FILEDS = "id,sign_flag,expense_id,image_no,image_mode,attach_need_sign,image_page";

    /**
     * Key that getScanInvoice sets from bds_invoice.rim_serial_no; queryInvoice compares expense
     * invoice serial numbers against it to drop expense entries that already have a scanned
     * invoice.
     */
    public static final String RIM_SERIAL_NO = "rimSerialNo";
    /**
     * Key whose value putForEach overwrites with cover, invoice or attach;
     * queryCoverAndAttachFromImage also reads it after ConvertService.setFileField to decide
     * between cover and attachment.
     */
    public static final String IMAGE_TYPE = "imageType";

    /**
     * Runs the non-manual-sign path, so the result comes from the new-scheme or legacy rules
     * depending on BdsConfigContant.openQueryImageOfNew().
     */
    public static JSONObject queryImageInfo(String scanBillNo, Long billId, String resource) {
        return queryImageInfo(scanBillNo, billId, resource, Boolean.FALSE);
    }

    /**
     * 手工签查询
     */
    public static JSONObject queryImageInfo(String scanBillNo, Long billId, String resource, Boolean manualSign) {
        DynamicObject billInfo = null;
        // A positive bill id takes precedence over the image number. A null, zero or negative id
        // falls back to the image number, e.g. billId 0 with scanBillNo set looks up by image_no.
        if (billId != null && billId >= 1) {
            QFilter idFilter = new QFilter("id", "=", billId);

            billInfo = QueryServiceHelper.queryOne("bds_bill", BILL_FILEDS, new QFilter[]{idFilter});
            if (billInfo == null) {
                // Returns error code 0214 with a message and no data; the private overload is
                // never reached.
                return ResultContant.createJSONObject("0214", "影像id不存在");
            }
        } else {
            QFilter filter = new QFilter("image_no", "=", scanBillNo);

            billInfo = QueryServiceHelper.queryOne("bds_bill", BILL_FILEDS, new QFilter[]{filter});
            if (billInfo == null) {
                return ResultContant.createJSONObject("0214", "影像编号不存在");
            }
            // Resolves the id from the row, because every later query (files, invoices, expense)
            // is keyed by bill id rather than image number.
            billId = billInfo.getLong("id");
        }
        return queryImageInfo(billInfo, billId, manualSign);
    }

    /**
     * Same as the three-argument overload with an empty resource, so manualSign is false.
     */
    public static JSONObject queryImageInfo(String scanBillNo, Long billId) {

        return queryImageInfo(scanBillNo, billId, "");
    }

    /**
     * Builds the success payload for one bill row. It chooses the cover/attachment/invoice source
     * by mode, sorts each invoice into the overseas, paper or electronic list and adds up the
     * amounts. It then stamps imageType on every list, looks up the receive box number and packs
     * everything into data. Top-level counts and totals go on result itself, and the image lists
     * go under data.
     */
    private static JSONObject queryImageInfo(DynamicObject billInfo, Long billId, Boolean manualSign) {
        String signFlag = billInfo.getString("sign_flag");
        String imageNo = billInfo.getString("image_no");
        String expenseId = billInfo.getString("expense_id");
        String imageMode = billInfo.getString("image_mode");
        String attachSignFlag = billInfo.getString("attach_need_sign");
        int imagePage = billInfo.getInt("image_page");
        JSONObject result = new JSONObject();
        // The success code is set before any querying; this overload has no failure result of its
        // own, so an exception from a helper is the only way it does not return success.
        result.put("errcode", "0000");
        result.put("description", "成功");

        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        int deductionFormCount = 0;
        int invoiceCount = 0;

        JSONArray cover = new JSONArray();
        JSONArray electronicInvoice = new JSONArray();
        JSONArray paperInvoice = new JSONArray();
        JSONArray overSeaInvoice = new JSONArray();
        JSONArray attachment = new JSONArray();

        JSONArray invoices = null;

        // manualSign is unboxed here, so callers must pass a non-null value; manual sign wins over
        // the new-scheme switch.
        if (manualSign) {
            queryCoverAndAttachOfManualSign(billId, cover, attachment, expenseId);
            invoices = queryInvoiceOfManual(billId);
        } else if (BdsConfigContant.openQueryImageOfNew()) {
            //cover/attach需要根据新方案规则查询
            queryCoverAndAttachOfNew(billId, cover, attachment, expenseId, signFlag, attachSignFlag);
            //invoice需要根据新方案中影像模式的控制，确定发票是否同步
            invoices = queryInvoiceOfNew(billId, imageMode);
        } else {
            // Legacy path: covers prefer scanned images over expense covers, and invoices are
            // scanned invoices plus expense invoices not already scanned.
            queryCoverAndAttach(billId, cover, attachment, expenseId);
            invoices = queryInvoice(billId);
        }
        if (!CollectionUtils.isEmpty(invoices)) {
            for (int i = 0; i < invoices.size(); i++) {
                // Counts each top-level invoice entry, including type 4 unrecognised invoice
                // files; children nested by addChildFile are not counted.
                invoiceCount++;
                JSONObject invoiceJson = invoices.getJSONObject(i);
                // Children get billId and the mapped invoice_type so the viewer can treat them
                // like parents, but their amounts are not added to the totals.
                Optional.ofNullable(invoiceJson.getJSONArray("children"))
                        .ifPresent(children -> Stream.iterate(0, j -> j + 1)
                                .limit(children.size())
                                .forEach(j -> {
                                    JSONObject child = children.getJSONObject(j);
                                    String invoiceType = child.getString("invoiceType");
                                    Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                                    child.put("billId", billId);
                                    child.put("invoice_type", invoiceTypeLong);
                                }));

                invoiceJson.put("billId", billId);
                // formName codes 1, 2 and 3 are replaced by display labels. Codes 2 and 3 both
                // count as deduction forms, e.g. three invoices with codes 1, 2, 3 give
                // deductionFormCount 2 and invoiceFormCount 1.
                String formName = invoiceJson.getString("formName");
                if (!StringUtils.isEmpty(formName) && formName.equals("1")) {
                    invoiceJson.put("formName", "发票联");
                }

                if (!StringUtils.isEmpty(formName) && formName.equals("2")) {
                    deductionFormCount++;
                    invoiceJson.put("formName", "抵扣联");
                }

                if (!StringUtils.isEmpty(formName) && formName.equals("3")) {
                    deductionFormCount++;
                    invoiceJson.put("formName", "记账联");
                }
                // Missing amounts default to zero, so entries without totals, such as unrecognised
                // files, leave the sums unchanged.
                totalAmount = totalAmount.add(MapUtils.getJSONValue(invoiceJson, BigDecimal.ZERO, BigDecimal.class, "totalAmount"));
                totalTaxAmount = totalTaxAmount
                        .add(MapUtils.getJSONValue(invoiceJson, BigDecimal.ZERO, BigDecimal.class, "totalTaxAmount", "totalTaxAmount"));
                String invoiceType = invoiceJson.getString("invoiceType");
                Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                invoiceJson.put("invoice_type", invoiceTypeLong);

                // The order of these checks decides the list. Overseas types always go to
                // overSeaInvoice as type 3, even if type was 5. A type 5 entry then stays paper,
                // electric types become type 2, and everything else is paper.
                if (InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().equals(invoiceTypeLong) || InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode().equals(invoiceTypeLong)) {
                    invoiceJson.put("type", "3");
                    overSeaInvoice.add(invoiceJson);
                } else if ("5".equals(invoiceJson.getString("type"))) {
                    invoiceJson.put("type", "5");
                    paperInvoice.add(invoiceJson);
                }  else if (InputInvoiceTypeEnum.isElectricInvoice(invoiceTypeLong)) {
                    invoiceJson.put("type", "2");
                    electronicInvoice.add(invoiceJson);
                } else {
                    // type 4 保持不变，其余纸票标记为 3
                    if (!"4".equals(invoiceJson.getString("type"))) {
                        invoiceJson.put("type", "3");
                    }
                    paperInvoice.add(invoiceJson);
                }
            }
        }


        // imageType is stamped after classification, which overwrites any imageType that
        // ConvertService.setFileField put on the entry.
        putForEach(cover, IMAGE_TYPE, "cover");
        putForEach(electronicInvoice, IMAGE_TYPE, "invoice");
        putForEach(paperInvoice, IMAGE_TYPE, "invoice");
        putForEach(overSeaInvoice, IMAGE_TYPE, "invoice");
        putForEach(attachment, IMAGE_TYPE, "attach");
        result.put("totalAmount", totalAmount);
        result.put("totalTaxAmount", totalTaxAmount);
        result.put("invoiceCount", invoiceCount);
        // Counts are taken from the top-level arrays, so child files nested under a parent are not
        // included.
        result.put("attachmentCount", attachment.size());
        result.put("coverCount", cover.size());
        JSONObject data = new JSONObject();

        // The receive box number comes from bds_receive_bill by image number and stays empty when
        // no receive bill exists.
        QFilter filter = new QFilter("image_no", "=", imageNo);
        String boxNum = "";
        DynamicObject m = QueryServiceHelper.queryOne("bds_receive_bill", "receive_box_no", filter.toArray());
        if (m != null && !m.getString("receive_box_no").equals("")) {
            boxNum = m.getString("receive_box_no");
        }

        String billNo = "";
        // billNo is taken from the first cover only; with no cover it stays empty.
        if(cover!=null&&cover.size()>0) {
            billNo = cover.getJSONObject(0).getString("billNo");
        }

        data.put("billNo", billNo);
        data.put("receiveBoxNum", boxNum);
        data.put("imageNo", imageNo);
        data.put("billId", billId);
        data.put("signFlag", signFlag);
        data.put("imagePage", imagePage);
        data.put("imageMode", billInfo.getString("image_mode"));
        data.put("cover", cover);
        data.put("electronicInvoice", electronicInvoice);
        data.put("paperInvoice", paperInvoice);
        data.put("overSeaInvoice", overSeaInvoice);
        data.put("attachment", attachment);
        // Invoice-copy count is derived as all invoices minus deduction forms, so entries with no
        // formName count as invoice copies.
        data.put("invoiceFormCount", invoiceCount - deductionFormCount);
        data.put("deductionFormCount", deductionFormCount);

        LOGGER.info("查询影像单返回:{},{}", imageNo, result);
        // data is attached after the first log call, so that log line shows only the summary
        // fields.
        result.put("data", data);

        LOGGER.info("查询影像单返回:{},{}", imageNo, data);
        return result;
    }

    /**
     * Turns a flat file list into parent entries with nested children, in two passes. The first
     * pass pulls every entry with a non-null, non-zero fileParentid out of the array and groups it
     * by parent id. The second pass puts each group under children of the remaining entry whose
     * fileid matches. Example: A(fileid 10, parent 0) and B(fileid 11, parent 10) leave [A] with
     * A.children = [B]. A child whose parent is not in the array is removed and attached nowhere.
     */
    private static void addChildFile(JSONArray imageArr, Long billId) {

        if (CollUtils.isNotEmpty(imageArr)) {
            Iterator<Object> iterator = imageArr.iterator();
            //父文件id，对应子文件信息
            HashMap<Long, List<JSONObject>> childrenMap = new HashMap<>();
            while (iterator.hasNext()) {
                JSONObject next = (JSONObject) iterator.next();
                //从集合中去掉子文件，按父文件id存到集合中
                Long fileParentid = next.getLong("fileParentid");
                if (fileParentid != null && fileParentid != 0L) {
                    // Removal goes through the iterator because removing by index while looping
                    // would skip the following element.
                    iterator.remove();
                    List<JSONObject> children = Optional.ofNullable(childrenMap.get(fileParentid)).orElseGet(ArrayList::new);
                    children.add(next);
                    childrenMap.put(fileParentid, children);
                }
            }

            // Only top-level entries remain at this point, so children are attached one level
            // deep.
            for (int i = 0; i < imageArr.size(); i++) {

                JSONObject imageJson = imageArr.getJSONObject(i);
                Long fileId = imageJson.getLong("fileid");
                List<JSONObject> children = childrenMap.get(fileId);
                if (children != null) {
                    imageJson.put("children", children);
                }
            }
        }
    }

    /**
     * 判断所有税号是否都包含在内部税号中
     *
     * @return true 全部为内部税号，税号少于2个时返回否
     */
    public static boolean judgeInnerInvoice(String innerTaxS, String... taxNoS) {
        // Needs at least two tax numbers, otherwise false. Each one must be non-blank and occur as
        // a substring of the innerTaxS string; there is no splitting, so matching is by plain
        // containment. Example: innerTaxS "A1,B2" with taxNoS ("A1", "B2") gives true, and ("A1",
        // "") gives false.
        if (innerTaxS == null || taxNoS == null || taxNoS.length < 2) {
            return false;
        }

        boolean innerFlag = true;

        for (String taxno : taxNoS) {
            if (StringUtils.isBlank(taxno)) {
                innerFlag = false;
                break;
            }

            if (!innerTaxS.contains(taxno)) {
                innerFlag = false;
                break;
            }
        }

        return innerFlag;
    }

    /**
     * Invoice types for which needJudgeInnerInvoiceType answers true.
     */
    private static final InputInvoiceTypeEnum[] needJudgeInnerInvoiceTypes = new InputInvoiceTypeEnum[]{
            InputInvoiceTypeEnum.ORDINARY_ELECTRON,
            InputInvoiceTypeEnum.SPECIAL_ELECTRON,
            InputInvoiceTypeEnum.ELECTRIC_ORDINARY,
            InputInvoiceTypeEnum.ELECTRIC_SPECIAL,
            InputInvoiceTypeEnum.ORDINARY_ROLL,
            InputInvoiceTypeEnum.TOLL_ELECTRON,
            InputInvoiceTypeEnum.GENERAL_PAPER,
            InputInvoiceTypeEnum.GENERAL_ELECTRON,
            InputInvoiceTypeEnum.MOTOR_INVOICE,
            InputInvoiceTypeEnum.USEDCAR_INVOICE,
            InputInvoiceTypeEnum.ORDINARY_PAPER,
            InputInvoiceTypeEnum.SPECIAL_PAPER
    };

    /**
     * 是否需要校验内部发票
     */
    public static boolean needJudgeInnerInvoiceType(Long invoiceType) {
        // Compares the code with every listed type; a null type is false.
        boolean flag = false;
        if (invoiceType == null) {
            return flag;
        }
        for (InputInvoiceTypeEnum needJudgeInnerInvoiceType : needJudgeInnerInvoiceTypes) {
            if (needJudgeInnerInvoiceType.getCode().equals(invoiceType)) {
                flag = true;
            }
        }
        return flag;
    }

    public static String getInnerTaxS() {
        // The inner_invoice_deal_set value picks the source: 1 queries through an
        // ImagePlatformEASServiceImpl instance, 2 uses its static database query, and any other
        // value returns null.
        String innerTaxs = null;
        String innerDeal = getConfig("inner_invoice_deal_set");
        if ("1".equals(innerDeal)) {
            innerTaxs = new ImagePlatformEASServiceImpl().queryInnerTaxNo();
        } else if ("2".equals(innerDeal)) {
            innerTaxs = ImagePlatformEASServiceImpl.queryInnerTaxNoByDb();
        }
        return innerTaxs;
    }

    /**
     * Reads a value from the bds_config configuration set.
     */
    public static String getConfig(String configKey) {
        return ImcConfigUtil.getValue("bds_config", configKey);
    }

    /**
     * 获取扫描发票
     */
    public static JSONArray getScanInvoice(Long billId) {
        // Returns recognised scanned invoices, then unrecognised invoice files as type 4 entries,
        // with child files nested under their parents.
        JSONArray invoices = new JSONArray();
        // Includes child files (onlyMastFile false), so recognised invoices on child pages are
        // found too.
        List<Long> fileIdList = queryFileIdByBillId(billId, false);
        QFilter fileIdFilter = new QFilter("fileid", "in", fileIdList);
        QFilter deleteStatus = new QFilter("delete_status", "=", "0");
        String selectField = String.join(
                ",",
                "serial_no",
                "rim_serial_no",
                "invoice_json_tag",
                "region",
                "fileid",
                "match_type",
                "match_status",
                "form_name",
                "id"
        );
        DynamicObjectCollection queryScanBill = QueryServiceHelper.query("bds_invoice",
                selectField,
                new QFilter[]{fileIdFilter, deleteStatus}, "id");
        if (!CollectionUtils.isEmpty(queryScanBill)) {
            // getInvoiceFile keeps only files that are not deleted and are of invoice type, so a
            // recognised row whose file fails those filters is skipped at the null check below.
            List<Long> idList = queryScanBill.stream().map(s -> s.getLong("fileid")).collect(Collectors.toList());
            Map<Long, DynamicObject> invoiceFileMap = getInvoiceFile(idList);
            // User names for creator and modifier are resolved in one batch query and not once per
            // invoice.
            Map<Long, String> userInfoMap = queryUserInfo(invoiceFileMap.values());
            for (DynamicObject dynamicObject : queryScanBill) {
                DynamicObject bdsScanInvoice = invoiceFileMap.get(dynamicObject.getLong("fileid"));
                if (bdsScanInvoice != null) {
                    JSONObject invoice = ConvertService.convertInvoice(dynamicObject, bdsScanInvoice);
                    invoice.put(RIM_SERIAL_NO, DynamicObjectUtil.fieldToString(dynamicObject.get("rim_serial_no")));
                    invoice.put("fid", dynamicObject.get("id"));
                    // 查阅影像的index需要是小写
                    invoice.put("view_file_index", invoice.getString("serialNo").toLowerCase());
                    invoice.put("formName", dynamicObject.getString("form_name"));
                    // Currency codes are turned into display names by getCurrencyName.
                    invoice.put("currencyName", getCurrencyName(invoice.get("currency")));
                    JSONArray items = invoice.getJSONArray("items");
                    // Tax rates in the line items are normalised in place.
                    getTaxRate(items);
                    invoice.putAll(getUserInfo(userInfoMap, bdsScanInvoice));
                    invoices.add(invoice);
                }
            }
        }

        //  发票文件数 != 发票票据数，则会有没识别的发票文件
        if (collSize(queryScanBill) != collSize(fileIdList)) {
            // fileid is read as a string here and compared with the string fileid from
            // setFileField.
            List<String> containsFileList = invoices.stream().map(t ->
                            ((JSONObject) t).getString("fileid"))
                    .collect(Collectors.toList());
            QFilter billIdQF = new QFilter("billid", "=", billId);
            billIdQF.and(new QFilter("file_type", "in", new String[]{"invoice"}));
            billIdQF.and(new QFilter("delete_status", "=", "0"));
            String fields = MetadataUtil.getFields("bds_file");
            DynamicObjectCollection invoiceFiles = QueryServiceHelper.query("bds_file", fields,
                    new QFilter[]{billIdQF}, "file_seq,pageno");
            Map<Long, String> userInfoMap = queryUserInfo(invoiceFiles);
            for (DynamicObject invoiceFile : invoiceFiles) {
                JSONObject obj = new JSONObject();
                Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(invoiceFile);
                ConvertService.setFileField(obj, fileMap);
                //扫描发票不处理已经存在的发票文件
                if (containsFileList.contains(obj.getString("fileid"))) {
                    continue;
                }
                obj.put("billId", billId);
                // An unrecognised file has no serial number, so its file id serves as serialNo,
                // fid and view index, and type 4 marks it as a plain file.
                obj.put("serialNo",obj.getString("fileid"));
                obj.put("fid", obj.getString("fileid"));
                // 查阅影像的index需要是小写
                obj.put("view_file_index", obj.getString("fileid").toLowerCase());
                obj.put("type", "4");
                obj.put("attachName", obj.getString("originalFileName"));
                obj.putAll(getUserInfo(userInfoMap, invoiceFile));
                LOGGER.info("影像查询增加附件 {}", obj.toJSONString());
                invoices.add(obj);
            }
        }
        // Nesting runs once on the merged list so children of both recognised and unrecognised
        // files are attached.
        addChildFile(invoices, billId);
        return invoices;
    }

    private static int collSize(List<?> list) {
        // Treats a null list as size zero so the count comparison above cannot fail on missing
        // results.
        return list != null ? list.size() : 0;
    }

    /**
     * 按id获取发票文件
     */
    private static Map<Long, DynamicObject> getInvoiceFile(List<Long> idList) {
        // Maps bds_file id to row for files not deleted and of invoice type; getScanInvoice uses
        // it to pair each bds_invoice row with its file.
        QFilter idFilter = new QFilter("id", "in", idList);
        QFilter delStatusQF = new QFilter("delete_status", "=", "0");
        QFilter fileTypeQF = new QFilter("file_type", "=", "invoice");
        String fields = MetadataUtil.getFields("bds_file");
        DynamicObjectCollection query = QueryServiceHelper.query("bds_file", fields,
                new QFilter[]{idFilter, delStatusQF, fileTypeQF}, "file_seq,pageno");
        Map<Long, DynamicObject> map = new HashMap<>(query.size());
        for (DynamicObject dynamicObject : query) {
            map.put(dynamicObject.getLong("id"), dynamicObject);
        }
        return map;
    }

    public static String queryImageNoBybillid(Long billid) {
        QFilter idFilter = new QFilter("id", "=", billid);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("bds_bill","image_no", idFilter.toArray());
        // An unknown id yields an empty string, not null.
        return dynamicObject != null ? dynamicObject.getString("image_no") :"";
    }

    /**
     * 查询发票
     */
    public static JSONArray queryInvoice(Long billId) {
        // Scanned invoices come first; expense invoices are appended unless their serialNo equals
        // a scanned invoice's rimSerialNo. Example: scanned rimSerialNo X and expense serialNos X
        // and Y give the scanned invoice plus expense Y.
        JSONArray expenseInvoices;
        JSONArray invoices = getScanInvoice(billId);
        Set<String> needHideSerialNo = Sets.newHashSetWithExpectedSize(invoices.size());
        for (int i = 0; i < invoices.size(); i++) {
            needHideSerialNo.add(invoices.getJSONObject(i).getString(RIM_SERIAL_NO));
        }
        expenseInvoices = ExpenseQueryService.getExpenseInvoice(billId);
        if (CollUtils.isNotEmpty(expenseInvoices)) {
            for (int i = 0; i < expenseInvoices.size(); i++) {
                JSONObject invoice = expenseInvoices.getJSONObject(i);
                String serialNo = invoice.getString("serialNo");
                // 已有扫描发票的不重复展示
                if (needHideSerialNo.contains(serialNo)) {
                    continue;
                }
                invoice.put("view_file_index", serialNo.toLowerCase());
                invoices.add(invoice);
            }
        }
        return invoices;
    }

    /**
     * 手工签模式查询发票
     */
    private static JSONArray queryInvoiceOfManual(Long billId) {
        // Manual sign shows only expense invoices; scanned invoices are not queried.
        return ExpenseQueryService.getExpenseInvoice(billId);
    }

    /**
     * 新方案查询发票(不改原接口的逻辑)
     */
    private static JSONArray queryInvoiceOfNew(Long billId, String imageMode) {
        JSONArray expenseInvoice = ExpenseQueryService.getExpenseInvoice(billId);
        JSONArray scanInvoice = getScanInvoice(billId);
        //分纸质票、电子票
        JSONArray expenseEleInv = new JSONArray(), expensePaperInv = new JSONArray();
        Stream.iterate(0, i -> i + 1).limit(expenseInvoice.size())
                .map(expenseInvoice::getJSONObject)
                .forEach(t -> {
                    if (InputInvoiceTypeEnum.isElectricInvoice(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(t.getString("invoiceType")))) {
                        expenseEleInv.add(t);
                    } else {
                        expensePaperInv.add(t);
                    }
                });
        // 影像模式 0：补充纸质和电子票；1：只补充电子票
        boolean paperNotMatch = StringUtils.equals(imageMode, "0");
        boolean electricNotMatch = StringUtils.equals(imageMode, "0") ||
                StringUtils.equals(imageMode, "1");
        if (paperNotMatch) {
            scanInvoice.addAll(expensePaperInv);
        }
        if (electricNotMatch) {
            scanInvoice.addAll(expenseEleInv);
        }
        return scanInvoice;
    }

    /**
     * 手工签模式查询封面附件
     */
    private static void queryCoverAndAttachOfManualSign(Long billId, JSONArray cover, JSONArray attachment, String expenseId) {
        // Expense covers and attachments are loaded first. Scanned images are queried only if the
        // expense gave no cover or manualSignNeedScanAttach is 1.
        ExpenseQueryService.queryCoverAndAttachFromExpense(expenseId, billId, cover, attachment);
        boolean manualSignNeedScanAttach = "1".equals(ImcConfigUtil.getValue("bds_config", "manualSignNeedScanAttach"));
        boolean manualSignNeedScanCoverPriority = "1".equals(ImcConfigUtil.getValue("bds_config", "manualSignNeedScanCoverPriority"));
        boolean emptyCover = CollUtils.isEmpty(cover);
        if (emptyCover || manualSignNeedScanAttach) {
            JSONArray attachScan = new JSONArray();
            JSONArray coverScan = new JSONArray();
            // With manualSignNeedScanAttach set, attachScan is the caller's attachment array, so
            // scanned attachments are appended directly after expense ones; otherwise they go to a
            // scratch array and are dropped.
            if (manualSignNeedScanAttach) {
                attachScan = attachment;
            }
            queryCoverAndAttachFromImage(billId, coverScan, attachScan);
            // Scanned covers fill an empty expense cover. With manualSignNeedScanCoverPriority
            // they also replace non-empty expense covers; when both apply, the clear and re-add
            // give the same scanned covers.
            if (emptyCover) {
                cover.addAll(coverScan);
            }
            if (manualSignNeedScanCoverPriority && CollUtils.isNotEmpty(coverScan)) {
                cover.clear();
                cover.addAll(coverScan);
            }
        }
        // billId is stamped on every entry after merging so both sources carry it.
        JSONUtils.setJsonArr(cover, json -> json.put("billId", billId));
        JSONUtils.setJsonArr(attachment, json -> json.put("billId", billId));
    }


    /**
     * 新方案查询封面附件
     */
    private static void queryCoverAndAttachOfNew(Long billId, JSONArray cover, JSONArray attachment, String expenseId, String signFlag, String attachSignFlag) {
        // Image covers and attachments are always loaded first. Expense covers go into coverOfR
        // and are used only if no image cover exists and notNeedExpenseCover is not 1. Expense
        // attachments are appended only when signFlag is 0 and the scheme syncs attach files.
        if (cover == null || attachment == null) {
            return;
        }
        AbstractScheme scheme = SchemeConfigUtils.getSchemeConfig(billId);
        JSONArray coverOfR = new JSONArray();
        queryCoverAndAttachFromImage(billId, cover, attachment);
        // When attachments need signing, only expense covers are fetched and expense attachments
        // go to a discarded array.
        if (ModeUtils.attachNeedSign(attachSignFlag)) {
            ExpenseQueryService.queryCoverAndAttachFromExpense(expenseId, billId, coverOfR, new JSONArray());
        } else if ("0".equals(signFlag)) {
            JSONArray tempAttachment = new JSONArray();
            // The scheme is consulted only here; without attach sync the expense attachments go to
            // a scratch array.
            if (scheme.syncFileType("attach")) {
                tempAttachment = attachment;
            }
            ExpenseQueryService.queryCoverAndAttachFromExpense(expenseId, billId, coverOfR, tempAttachment);
        }
        else if ("1".equals(ImcConfigUtil.getValue("bds_config", "needSignQueryScanCover"))) {
            ExpenseQueryService.queryCoverAndAttachFromExpense(expenseId, billId, coverOfR, new JSONArray());
        }
        // Stamping runs before the expense covers are appended below, so those appended entries
        // are not stamped by this method.
        JSONUtils.setJsonArr(cover, json -> json.put("billId", billId));
        JSONUtils.setJsonArr(attachment, json -> json.put("billId", billId));

        if (!"1".equals(ImcConfigUtil.getValue("bds_config", "notNeedExpenseCover"))) {
            Optional.of(cover)
                    .filter(JSONArray::isEmpty)
                    .ifPresent(t -> t.addAll(coverOfR));
        }
    }

    /**
     * 查询封面附件，影像封面优先
     */
    public static void queryCoverAndAttach(Long billId, JSONArray cover, JSONArray attachment, String expenseId) {
        // Expense covers go to coverR, and expense attachments are written straight into
        // attachment before image attachments, so expense attachments come first. Image covers win
        // whenever there is at least one, otherwise expense covers are used.
        if (cover == null || attachment == null) {
            return;
        }
        JSONArray coverR = JSONUtils.newJsonArray();
        JSONArray coverB = JSONUtils.newJsonArray();
        ExpenseQueryService.queryCoverAndAttachFromExpense(expenseId, billId, coverR, attachment);
        queryCoverAndAttachFromImage(billId, coverB, attachment);
        cover.addAll(Optional.of(coverB).filter(JSONUtils::isNotEmpty).orElse(coverR));
        JSONUtils.setJsonArr(cover, json -> json.put("billId", billId));
        JSONUtils.setJsonArr(attachment, json -> json.put("billId", billId));
    }

    /**
     * 从影像文件查询封面和附件
     */
    public static void queryCoverAndAttachFromImage(Long billId, JSONArray cover, JSONArray attachment) {
        // Loads non-deleted cover and attach files of the bill in file_seq, pageno order, converts
        // them to JSON, and appends them to the caller's cover or attachment array.
        QFilter billidFilter = new QFilter("billid", "=", billId);
        billidFilter.and(new QFilter("file_type", "in", new String[]{"cover", "attach"}));
        QFilter delStatusqf = new QFilter("delete_status", "=", "0");
        String fields = MetadataUtil.getFields("bds_file");
        DynamicObjectCollection coverAndAttach = QueryServiceHelper.query("bds_file", fields,
                new QFilter[]{billidFilter, delStatusqf}, "file_seq,pageno");
        Map<Long, String> userInfoMap = queryUserInfo(coverAndAttach);
        JSONArray synServiceCover = new JSONArray();
        if (!CollectionUtils.isEmpty(coverAndAttach)) {
            for (DynamicObject coverObj : coverAndAttach) {
                // A row with an empty file_url is skipped only when its file_type is 1; other rows
                // with empty URLs are still returned.
                if (StringUtils.isEmpty(coverObj.getString("file_url"))) {
                    if ("1".equals(coverObj.getString("file_type"))) {
                        continue;
                    }
                }
                JSONObject obj = new JSONObject();
                Map<String, Object> fileMap = DynamicObjectUtil.dynamicObjectToMap(coverObj);
                ConvertService.setFileField(obj, fileMap);
                // The imageType set by ConvertService.setFileField decides the target: cover
                // becomes type 1, anything else becomes an attachment of type 4.
                String imageType = obj.getString(IMAGE_TYPE);
                obj.put("billId", billId);
                obj.put("serialNo",obj.getString("fileid"));
                // 查阅影像的index需要是小写
                obj.put("view_file_index", obj.getString("serialNo").toLowerCase());
                obj.putAll(getUserInfo(userInfoMap, coverObj));
                if ("cover".equals(imageType)) {
                    obj.put("type", "1");
                    cover.add(obj);
                    // Covers whose resource is service_sync are tracked so they can be dropped
                    // when other covers exist.
                    if ("service_sync".equals(obj.getString("resource"))) {
                        synServiceCover.add(obj);
                    }
                } else {
                    obj.put("type", "4");
                    obj.put("attachName", obj.getString("originalFileName"));
                    attachment.add(obj);
                }
            }
            // 存在其他来源的封面时，去掉服务同步的封面
            if (!synServiceCover.isEmpty() && cover.size() > synServiceCover.size()) {
                cover.removeAll(synServiceCover);
            }
        }
        // Child files are nested after filtering, so removed service-sync covers carry no children
        // into the result.
        addChildFile(cover, billId);
        addChildFile(attachment, billId);
    }

    /**
     * Names come from the prefetched map and are null for ids not found; timestamps are formatted
     * as yyyy-MM-dd HH:mm:ss.
     */
    private static JSONObject getUserInfo(Map<Long, String> userInfoMap, DynamicObject fileObj) {
        JSONObject obj = new JSONObject();
        Long modifier = fileObj.getLong("modifier");
        obj.put("modifierName", userInfoMap.get(modifier));
        Long creater = fileObj.getLong("creater");
        obj.put("createrName", userInfoMap.get(creater));
        Object createTime = fileObj.get("create_time");
        obj.put("createTime", DynamicObjectUtil.fieldToString(createTime, "yyyy-MM-dd HH:mm:ss"));
        Object updateTime = fileObj.get("update_time");
        obj.put("updateTime", DynamicObjectUtil.fieldToString(updateTime, "yyyy-MM-dd HH:mm:ss"));
        return obj;
    }


    /**
     * Collects creator and modifier ids from every row and resolves them with one bos_user query
     * into an id-to-name map. Empty input returns an empty map without querying.
     */
    private static Map<Long, String> queryUserInfo(Collection<DynamicObject> coverAndAttach) {
        int tempSize = CollUtils.size(coverAndAttach);
        Map<Long, String> userInfoMap = new HashMap<>(tempSize);
        if (CollectionUtils.isEmpty(coverAndAttach)) {
            return userInfoMap;
        }
        HashSet<Long> userIdSet = new HashSet<>(tempSize * 2);
        for (DynamicObject obj : coverAndAttach) {
            userIdSet.add(obj.getLong("creater"));
            userIdSet.add(obj.getLong("modifier"));
        }
        // Id 0 marks an unset user and is not queried.
        userIdSet.remove(0L);
        DynamicObjectCollection userObjs = QueryServiceHelper.query("bos_user", "id,name", new QFilter("id", "in", userIdSet).toArray());
        for (DynamicObject userObj : userObjs) {
            userInfoMap.put(userObj.getLong("id"), userObj.getString("name"));
        }
        return userInfoMap;
    }

    /**
     * Returns ids of non-deleted invoice files of a bill in file_seq, pageno order; with
     * onlyMastFile only files whose file_parentid is 0, the top-level files, are returned.
     */
    public static List<Long> queryFileIdByBillId(Long billId, boolean onlyMastFile) {
        String[] fileType = new String[]{"invoice"};
        List<Long> idList = new ArrayList<>();
        QFilter billIdQF = new QFilter("billid", "=", billId);
        billIdQF.and(new QFilter("file_type", "in", fileType));
        billIdQF.and(new QFilter("delete_status", "=", "0"));
        if (onlyMastFile) {
            billIdQF.and(new QFilter("file_parentid", "=", 0L));
        }
        String fields = MetadataUtil.getFields("bds_file");
        DynamicObjectCollection invoiceFiles = QueryServiceHelper.query("bds_file", fields, new QFilter[]{billIdQF}, "file_seq,pageno");
        for (DynamicObject object : invoiceFiles) {
            Long id = object.getLong("id");
            idList.add(id);
        }
        return idList;
    }

    /**
     * Rewrites each non-empty taxRate in the items in place with the value from
     * ExpenseQueryService.convertToDoubleOrDefault; null or empty items and rates are left alone.
     */
    public static void getTaxRate(JSONArray items) {
        if (!CollectionUtils.isEmpty(items)) {
            for (int j = 0; j < items.size(); j++) {
                JSONObject item = items.getJSONObject(j);
                if (item != null && !item.isEmpty()) {
                    String taxRate = item.getString("taxRate");
                    if (!StringUtils.isEmpty(taxRate)) {
                        taxRate = ExpenseQueryService.convertToDoubleOrDefault(taxRate);
                        item.put("taxRate", taxRate);
                    }
                }
            }
        }
    }

    private static void putForEach(JSONArray imageArr, String key, String val) {
        // A null or empty array is left unchanged; otherwise every entry has the key overwritten.
        if (imageArr == null || imageArr.isEmpty()) {
            return;
        }
        int size = imageArr.size();
        for (int i = 0; i < size; i++) {
            JSONObject imageJson = imageArr.getJSONObject(i);
            imageJson.put(key, val);
        }
    }

    /**
     * 按配置对影像数据分组，供影像调阅使用
     */
    public static List<ViewImageDTO> groupViewImageDTO(JSONObject queryImageInfo, Consumer<JSONArray> filter) {
        // Works only on a successful queryImageInfo result and changes its data in place.
        // putChildData flattens children next to their parents, a cover group is added first
        // unless hidden, and the rest is grouped either by the view-image group configuration or
        // by the fixed domestic, overseas and attachment groups. Every group then gets
        // viewOriginalFile flags.
        ArrayList<ViewImageDTO> dtos = new ArrayList<>();
        if (ResultContant.isSuccess(queryImageInfo)) {
            LinkedHashMap<String, JSONArray> groupedNameMapHaveSeq = new LinkedHashMap<>(8);
            JSONObject expenseData = queryImageInfo.getJSONObject("data");
            // Flattening must happen first so child pages are grouped and shown as separate
            // entries marked is_child.
            putChildData(expenseData);
            JSONArray coverArray = expenseData.getJSONArray("cover");
            JSONArray attachmentArray = expenseData.getJSONArray("attachment");
            JSONArray electronicInvoiceArray = expenseData.getJSONArray("electronicInvoice");
            JSONArray paperInvoiceArray =  expenseData.getJSONArray("paperInvoice");
            // 外销
            JSONArray overSeaInvoiceArray = expenseData.getJSONArray("overSeaInvoice");
            if (!CollectionUtils.isEmpty(coverArray) && !BdsConfigContant.hideViewImageCover()) {
                ViewImageDTO dto = new ViewImageDTO();
                dto.setGroupName("封面");
                dto.setGroupData(coverArray);
                dto.setViewData(coverArray);
                dtos.add(dto);
            }
            String config = BdsConfigContant.viewImageGroupConfig();
            if (StringUtils.isNotEmpty(config)) {

                LOGGER.info("view_image_list配置信息：{}", config);
                try {
                    // Covers are excluded here; they already form their own group above.
                    JSONArray allData = new JSONArray();
                    allData.addAll(electronicInvoiceArray);
                    allData.addAll(paperInvoiceArray);
                    allData.addAll(overSeaInvoiceArray);
                    allData.addAll(attachmentArray);
                    //组装配置
                    LinkedHashMap<String, LinkedHashMap<String, String>> configLinkedMap = getViewImageGroupConfigMap(config, allData);
                    if (filter != null) {
                        filter.accept(allData);
                    }

                    // After this loop groupKey and groupName hold the last configuration entry,
                    // which is the one used for grouping.
                    String groupKey = null;

                    LinkedHashMap<String, String> groupName = new LinkedHashMap<>(8);

                    Set<Map.Entry<String, LinkedHashMap<String, String>>> configLinkedMapEntrySet = configLinkedMap.entrySet();
                    //取keyVal信息
                    for (Map.Entry<String, LinkedHashMap<String, String>> entry : configLinkedMapEntrySet) {
                        groupKey = entry.getKey();
                        groupName = entry.getValue();
                    }
                    //groupKey 配置值val 聚合
                    Map<String, JSONArray> groupedMap = new HashMap<>(allData.size());

                    for (int i = 0; i < allData.size(); i++) {
                        JSONObject item = allData.getJSONObject(i);
                        String category = item.getString(groupKey);
                        if (!groupedMap.containsKey(category)) {
                            groupedMap.put(category, new JSONArray());
                        }
                        groupedMap.get(category).add(item);
                    }
                    // 分组名称分组
                    LinkedHashMap<String, JSONArray> groupedNameMap = new LinkedHashMap<>(allData.size());

                    // Walks configured values in order, mapping each to its display name. Several
                    // values with the same name are merged into one group. Each value is removed
                    // from groupedMap so only unconfigured values remain afterwards.
                    for (Map.Entry<String, String> next : groupName.entrySet()) {
                        String key = next.getKey();
                        String showName = next.getValue();
                        JSONArray matchArray = groupedMap.remove(key);
                        JSONArray nowGroup = new JSONArray();
                        if (matchArray != null) {
                            nowGroup.addAll(matchArray);
                        }
                        if (CollectionUtils.isEmpty(nowGroup)) {
                            continue;
                        }
                        JSONArray nameArr = groupedNameMap.get(showName);
                        if (nameArr == null) {
                            groupedNameMap.put(showName, nowGroup);
                            continue;
                        }
                        nameArr.addAll(nowGroup);
                    }
                    // Leftover entries go to the group named by the default key; without a default
                    // name they are dropped from the view.
                    if (!groupedMap.isEmpty()) {
                        Set<String> remainKeys = groupedMap.keySet();
                        Collection<JSONArray> remainVals = groupedMap.values();
                        //未配置分组的数据归入默认分组
                        LOGGER.info("影像调阅未配置分组的结构化数据 {} {}", remainKeys, remainVals);
                        JSONArray remain = new JSONArray();
                        remainVals.stream().filter(CollUtils::isNotEmpty).forEach(remain::addAll);
                        String remainName = groupName.get("default");
                        if (StringUtils.isNotEmpty(remainName)) {
                            JSONArray nameArr = groupedNameMap.get(remainName);
                            if (nameArr == null) {
                                groupedNameMap.put(remainName, remain);
                            } else {
                                nameArr.addAll(remain);
                            }
                        }
                    }

                    // 组装分组 有序
                    Set<Map.Entry<String, String>> groupNameEntrySet = groupName.entrySet();
                    // Rebuilds the groups in configuration order; removing by name places each
                    // display name once, at its first configured position. Example: values a->X,
                    // b->Y, c->X yield groups X then Y.
                    for (Map.Entry<String, String> entry : groupNameEntrySet) {
                        String key = entry.getKey();
                        String name = entry.getValue();
                        JSONArray objects = groupedNameMap.remove(name);
                        if (objects == null) {
                            continue;
                        }
                        groupedNameMapHaveSeq.put(name, objects);
                    }

                } catch (Exception e) {
                    // On a parse or grouping error the failure is only logged,
                    // groupedNameMapHaveSeq is normally still empty, and the view keeps just the
                    // cover group.
                    LOGGER.info("view_image_list配置解析出错{}", config);
                    LOGGER.error(e);
                }

                for (Map.Entry<String, JSONArray> entry : groupedNameMapHaveSeq.entrySet()) {
                    JSONArray nowGroup = entry.getValue();
                    // groupData is a deep copy taken before merging, so it keeps one entry per
                    // invoice while viewData holds merged and sorted entries.
                    JSONArray groupData = JSONArray.parseArray(nowGroup.toJSONString());
                    nowGroup = paperInvoiceGroupByLocalUrl(nowGroup);
                    nowGroup = sortBySeq(nowGroup);
                    ViewImageDTO dto = new ViewImageDTO();
                    dto.setGroupName(entry.getKey());
                    dto.setGroupData(groupData);
                    dto.setViewData(nowGroup);
                    dtos.add(dto);
                }
            } else {
                // Without configuration, paper invoices are appended to the data's electronic
                // array itself, so that array in the result is changed too.
                if (!(CollectionUtils.isEmpty(electronicInvoiceArray) && CollectionUtils.isEmpty(paperInvoiceArray))) {
                    electronicInvoiceArray.addAll(paperInvoiceArray);
                    JSONArray groupData = JSONArray.parseArray(electronicInvoiceArray.toJSONString());
                    electronicInvoiceArray = paperInvoiceGroupByLocalUrl(electronicInvoiceArray);
                    electronicInvoiceArray = sortBySeq(electronicInvoiceArray);
                    ViewImageDTO dto = new ViewImageDTO();
                    dto.setGroupName("国内发票");
                    dto.setGroupData(groupData);
                    dto.setViewData(electronicInvoiceArray);
                    dtos.add(dto);
                }
                if (!CollectionUtils.isEmpty(overSeaInvoiceArray)) {

                    ViewImageDTO dto = new ViewImageDTO();
                    dto.setGroupName("海外发票");
                    dto.setGroupData(overSeaInvoiceArray);
                    dto.setViewData(overSeaInvoiceArray);
                    dtos.add(dto);
                }
                if (!CollectionUtils.isEmpty(attachmentArray)) {

                    ViewImageDTO dto = new ViewImageDTO();
                    dto.setGroupName("附件");
                    dto.setGroupData(attachmentArray);
                    dto.setViewData(attachmentArray);
                    dtos.add(dto);
                }

            }
        }
        // Each group, including the cover group, gets viewOriginalFile flags on its groupData
        // entries.
        dtos.forEach(ImageQueryService::setViewOriginalFileForPreviewOrOriginal);
        return dtos;
    }

    /**
     * Counts how often each downloadUrl appears in viewData, then marks a groupData entry
     * viewOriginalFile 1 only if its URL appears there exactly once, otherwise 0. Example: two
     * covers sharing one URL both get 0; two invoices merged into one view entry share a URL
     * counted once, so both get 1.
     */
    private static void setViewOriginalFileForPreviewOrOriginal(ViewImageDTO viewImageDTO) {
        JSONArray viewData = viewImageDTO.getViewData();
        JSONArray groupData = viewImageDTO.getGroupData();
        HashMap<String, Integer> repeat = new HashMap<>(viewData.size());
        for (int i = 0; i < viewData.size(); i++) {
            JSONObject viewJson = viewData.getJSONObject(i);
            String downloadUrl = CommonUtils.getJsonValue(viewJson, String.class, true, "downloadUrl");
            Integer timer = repeat.getOrDefault(downloadUrl, 0);
            timer++;
            repeat.put(downloadUrl, timer);
        }
        for (int i = 0; i < groupData.size(); i++) {
            String viewOriginalFile = "0";
            JSONObject viewJson = groupData.getJSONObject(i);
            String downloadUrl = viewJson.getString("downloadUrl");
            Integer timer = repeat.get(downloadUrl);
            // 只有明细展示的url在汇总出现1次的才是原影像
            if (timer != null && timer == 1) {
                viewOriginalFile = "1";
            }
            viewJson.put("viewOriginalFile", viewOriginalFile);
        }
    }

    /**
     * 同一个文件只保留一条发票
     */
    private static JSONArray paperInvoiceGroupByLocalUrl(JSONArray array) {
        List<JSONObject> list = JSONArray.parseArray(array.toJSONString(), JSONObject.class);
        Map<String, List<JSONObject>> snapshotUrlGroupMap = list.stream().filter(s -> StringUtils.isNotEmpty(s.getString("snapshotUrl")))
                .collect(Collectors.groupingBy(s -> s.getString("snapshotUrl")));
        Iterator<JSONObject> iterator = list.iterator();
        Set<String> deleteIds = new HashSet<>();
        while (iterator.hasNext()) {
            JSONObject json = iterator.next();
            int count = 0;
            BigDecimal totalAmount = BigDecimal.ZERO;
            Set<String> ids = new HashSet<>();
            List<JSONObject> groupList = snapshotUrlGroupMap.get(json.getString("snapshotUrl"));
            // Singletons, entries without a snapshot URL and members already merged get count 1;
            // merged members are removed later because their serialNo is in deleteIds.
            if (CollectionUtils.isEmpty(groupList) || groupList.size() <= 1 || deleteIds.contains(json.getString("serialNo"))) {
                count = 1;
            } else {
                for (JSONObject object : groupList) {
                    ids.add(object.getString("serialNo"));
                    count++;
                    Object totalAmountTemp = object.get("totalAmount");
                    if (totalAmountTemp != null) {
                        if (totalAmountTemp instanceof BigDecimal) {
                            totalAmount = totalAmount.add((BigDecimal) totalAmountTemp);
                        } else if (totalAmountTemp instanceof String) {
                            totalAmount = totalAmount.add(new BigDecimal((String) totalAmountTemp));
                        }
                    }
                }
                json.put("totalAmount", totalAmount);
                // Replacing serialNo with the joined string keeps this surviving entry out of the
                // removeIf below, since the joined value is not one of the deleted ids.
                json.put("serialNo", String.join(",", ids));
                deleteIds.addAll(ids);
            }
            json.put("count", count);
        }
        list.removeIf(s -> deleteIds.contains(s.getString("serialNo")));
        // The list is serialised back into a fresh JSONArray for the caller.
        return JSONArray.parseArray(SerializationUtils.toJsonString(list));
    }

    private static JSONArray sortBySeq(JSONArray fileArray) {
        // Sorting is on unless view_image_sort_close has a value; the sort is stable by fileSeq
        // with missing fileSeq first, and when off the array is returned as is.
        String value = ImcConfigUtil.getValue("bds_config", "view_image_sort_close");
        JSONArray retArr = fileArray;
        if (StringUtils.isBlank(value)) {
            List<JSONObject> invoiceList = JSONArray.parseArray(fileArray.toJSONString(),JSONObject.class);
            invoiceList = invoiceList.stream()
                    .sorted(Comparator.comparing(s -> s.getLong("fileSeq"), Comparator.nullsFirst(Long::compareTo)))
                    .collect(Collectors.toList());
            retArr = JSONArray.parseArray(JSON.toJSONString(invoiceList));
        }
        return retArr;
    }

    private static LinkedHashMap<String, LinkedHashMap<String, String>> getViewImageGroupConfigMap(String config, JSONArray allData) throws IOException {
        // The configuration is a JSON object mapping a field name to an ordered map of field value
        // to display name. The first entry whose map has notEmptySelf 1 is extended: every
        // non-empty value of that field found in the data and not yet configured is added, mapping
        // to itself. The added values follow the configured ones.
        LinkedHashMap<String, LinkedHashMap<String, String>> configLinkedMap = kd.bos.util.JSONUtils.cast(config, LinkedHashMap.class);
        String key = null;
        LinkedHashMap<String, String> valNameMap = null;
        boolean notEmptySelf = false;
        if (configLinkedMap != null && !configLinkedMap.isEmpty()) {
            for (Map.Entry<String, LinkedHashMap<String, String>> entry : configLinkedMap.entrySet()) {
                valNameMap = entry.getValue();
                key = entry.getKey();
                if (StringUtils.equals("1", valNameMap.get("notEmptySelf"))) {
                    notEmptySelf = true;
                    break;
                }
            }
        } else {
            // An empty or unparsable-to-entries configuration becomes an empty map, so no groups
            // are formed.
            configLinkedMap = new LinkedHashMap<>(0);
        }
        if (notEmptySelf) {
            // New values are sorted by Chinese collation; with view_image_group_config_notsort set
            // to 1 the comparator treats all as equal, so data order is kept. Example: data values
            // 03, 02 not configured are added as 02, 03 unless sorting is off.
            Comparator<Object> compare = Collator.getInstance(Locale.CHINA);
            if ("1".equals(ImcConfigUtil.getValue("bds_config", "view_image_group_config_notsort"))) {
                compare = (a, b) -> 0;
            }
            String finalKey = key;
            LinkedHashMap<String, String> finalValNameMap = valNameMap;
            List<String> allVals = Stream.iterate(0, t -> t + 1).limit(allData.size())
                    .map(allData::getJSONObject)
                    .map(t -> t.getString(finalKey))
                    .collect(Collectors.toList());
            allVals.stream()
                    .filter(StringUtils::isNotEmpty)
                    .filter(t -> !finalValNameMap.containsKey(t))
                    .sorted(compare)
                    .forEach(k -> {
                        finalValNameMap.put(k, k);
                    });
        }
        return configLinkedMap;
    }

    /**
     * Replaces each of the five image arrays with its flattened form; a missing array becomes an
     * empty one.
     */
    private static void putChildData(JSONObject expenseData) {
        expenseData.put("cover", addChildData(expenseData.getJSONArray("cover")));
        expenseData.put("attachment", addChildData(expenseData.getJSONArray("attachment")));
        expenseData.put("electronicInvoice", addChildData(expenseData.getJSONArray("electronicInvoice")));
        expenseData.put("paperInvoice", addChildData(expenseData.getJSONArray("paperInvoice")));
        expenseData.put("overSeaInvoice", addChildData(expenseData.getJSONArray("overSeaInvoice")));
    }

    /**
     * Returns a new array with each parent followed by its children, each child marked is_child 1;
     * children also remain nested inside the parent.
     */
    private static JSONArray addChildData(JSONArray imageArr) {
        JSONArray newImageArr = new JSONArray();
        if (CollUtils.isNotEmpty(imageArr)) {
            for (int i = 0; i < imageArr.size(); i++) {
                JSONObject imageJson = imageArr.getJSONObject(i);
                newImageArr.add(imageJson);
                JSONArray children = imageJson.getJSONArray("children");
                if (CollUtils.isNotEmpty(children)) {
                    for (int i1 = 0; i1 < children.size(); i1++) {
                        JSONObject child = children.getJSONObject(i1);
                        child.put("is_child", "1");
                        newImageArr.add(child);
                    }
                }
            }
        }
        return newImageArr;
    }

    private static String getCurrencyName(Object currency) {
        // CNY and RMB, JPY, USD and EUR map to Chinese display names; any other code is returned
        // unchanged and null returns an empty string.
        String currencyName = "";
        if (currency != null) {
            currencyName = currency.toString();
            if ("CNY".equals(currencyName) || "RMB".equals(currencyName)) {
                currencyName = "人民币";
            } else if ("JPY".equals(currencyName)) {
                currencyName = "日元";
            } else if ("USD".equals(currencyName)) {
                currencyName = "美元";
            } else if ("EUR".equals(currencyName)) {
                currencyName = "欧元";
            }
        }

        return currencyName;
    }


}
