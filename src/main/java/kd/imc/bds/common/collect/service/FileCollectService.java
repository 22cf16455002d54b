/*
 * Manages the image files of one collection page, which are bds_file rows, from upload until they
 * are submitted onto an image bill in bds_bill. Uploads go through addFile or addInvoiceFile.
 * These split PDFs, convert OFD files, classify each piece as cover, invoice or attachment, skip
 * repeats by content hash plus page number, number the pieces with file_seq and save them as
 * "waiting". Later, submit and supSubmit group the page's files by image number, bind them to a
 * bill and mark them "submit". Page-scoped state lives in CacheHelper under keys prefixed with
 * pageId. The needDeleteFileIds and isMulti fields steer duplicate checks and PDF handling.
 */
package kd.imc.bds.common.collect.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.imc.bds.common.collect.model.BillLog;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.model.ProgressInfo;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.BdsFileConstant;
import kd.imc.bds.common.constant.BillLogConstant;
import kd.imc.bds.common.constant.ErrorCodeContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.mode.AbstractScheme;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.mode.SchemeConfigUtils;
import kd.imc.bds.common.query.ConvertService;
import kd.imc.bds.common.recognition.AutoClassifyService;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.service.NotifyService;
import kd.imc.bds.common.service.ScanSpotService;
import kd.imc.bds.common.utils.BillNoUtils;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.FilePageUtil;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.JpgUtils;
import kd.imc.bds.common.utils.MD5;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.common.utils.PdfUtils;
import kd.imc.bds.common.utils.SysConfigUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * 影像采集相关服务
 */
public class FileCollectService {

    private final static Log logger = LogFactory.getLog(FileCollectService.class);

    /**
     * Key suffix for the cached list of file ids to restore. getRestoreDeleteFileKey prefixes it
     * with pageId, so each page keeps its own list.
     */
    private static final String CACHE_RESTORE_DELETEFILE_KEY = "restoreDeleteFile";

    /**
     * Placeholder cover number that getBillNo returns when no number can be found.
     * updateFileTypeAll refuses it as a cover number, so a cover is never saved under this text.
     */
    public static final String COVER_NO_FAIL = "未获取到影像单据编号";

    /**
     * Collection page identifier. It prefixes every cache key this class writes and is stored as
     * pageid on newly saved files, which is how the page queries find them again.
     */
    private String pageId;

    /**
     * Set by addFile from its argument. When true, splitPdf renders only the first page, and
     * splitFileOfNew hands a PDF to createFileInfoList as a whole instead of splitting it per
     * page.
     */
    private Boolean isMulti = false;

    /**
     * File ids the caller plans to delete. Covers in this list are left out of the duplicate-hash
     * set in addFile and addInvoiceFile, and cacheRestoreDeleteFile picks repeated files from it
     * for restoring.
     */
    private List<Long> needDeleteFileIds;

    /**
     * 扫描结果明细数据缓存
     */
    public final static String SCANNER_FILE_ID_CACHE_KEY = "scanner_file_id_cache_key";

    /**
     * Starts with an empty deletion list, so the contains checks in addFile and
     * cacheRestoreDeleteFile work before setNeedDeleteFileIds is ever called.
     */
    public FileCollectService(String pageId) {
        super();
        this.pageId = pageId;
        needDeleteFileIds = Lists.newArrayListWithExpectedSize(0);
    }

    /**
     * Keeps the caller's list object itself, so later changes the caller makes to that list are
     * seen by this service.
     */
    public void setNeedDeleteFileIds(List<Long> needDeleteFileIds) {
        this.needDeleteFileIds = needDeleteFileIds;
    }

    /**
     * Moves every live file of the bill, limited to the scan resources, onto the page id batchNo,
     * so later page-based queries and submit pick them up. Only id and pageid are loaded and
     * saved.
     */
    public void refreshPageIdByParamBillId(Long billId, String batchNo) {
        QFilter delStatusqf = new QFilter("delete_status", "=", "0");
        QFilter filter = new QFilter("billid", "=", billId);
        QFilter resourceQF = getResourceQF();

        // The three filters are passed as an array, so all of them must match: this bill, not
        // deleted, and a resource from getScanResourceArr.
        DynamicObject[] collect = BusinessDataServiceHelper.load("bds_file", "id,pageid", new QFilter[]{filter, delStatusqf, resourceQF});
        for (DynamicObject obj : collect) {
            obj.set("pageid", batchNo);
        }
        SaveServiceHelper.save(collect);
    }

    /**
     * 默认的影像来源，可通过配置 scan_resource 覆盖
     */
    public static String[] SCAN_RESOURCE_QF = {"collect", "REG_SDJ", "DKWS", "", " ", "supplement", "resource_rim_att"};

    /**
     * Builds a resource "in" filter from getScanResourceArr, so a configured list replaces the
     * default one wherever this filter is used.
     */
    private QFilter getResourceQF() {
        return new QFilter("resource", "in", getScanResourceArr());
    }

    /**
     * Reads scan_resource from bds_config and splits it on semicolons; for example
     * "collect;supplement" gives two resources. When the value is empty, the shared default array
     * SCAN_RESOURCE_QF itself is returned, so callers must not modify the result.
     */
    public static String[] getScanResourceArr() {
        String resourceConfig = ImcConfigUtil.getValue("bds_config", "scan_resource");
        if (StringUtils.isNotEmpty(resourceConfig)) {
            return resourceConfig.split(";");//英文分号分隔
        }
        return SCAN_RESOURCE_QF;
    }

    /**
     * 根据页面id查询file数据
     *
     * @param billId
     * @return
     */
    public List<FileInfo> queryFileByPageId(Long billId) {
        // Thin wrapper. The stack check inside queryFileByPageId0 reads a fixed frame, so the
        // number of calls between the form plugin and that check decides which class it compares.
        return queryFileByPageId0(billId);
    }

    /**
     * Loads the page's live files, plus those of billId when one is given, converts each row,
     * attaches recognised invoice details and then nests child files under their parents. Rows are
     * sorted by file_seq then pageno and limited to 5000.
     */
    public List<FileInfo> queryFileByPageId0(Long billId) {
        List<FileInfo> list = new ArrayList<FileInfo>(16);
        QFilter filter = new QFilter("pageid", "=", pageId);
        QFilter delStatusqf = new QFilter("delete_status", "=", "0"); // 不是删除状态的
        QFilter resourceQF = getResourceQF();
        // Supplement pages also need files whose file_collect_type is "3", so the resource filter
        // is widened with an OR rather than replaced.
        boolean isFromScanSupplement = isFromScanSupplement();
        if (isFromScanSupplement) {
            // 补改页面调用时，额外查询采集类型为3的文件
            resourceQF = getResourceQF().or("file_collect_type", "=", "3");
        }
        // or() is applied to filter itself, giving (pageid = pageId OR billid = billId). A null or
        // non-positive billId leaves only the page condition.
        if (billId != null && billId > 0) {
            filter.or(new QFilter("billid", "=", billId));
        }
        String selectFields = MetadataUtil.getFields("bds_file");

        DynamicObjectCollection collect = QueryServiceHelper.query("bds_file", selectFields,
                new QFilter[]{filter, delStatusqf, resourceQF}, "file_seq,pageno", 5000);
        for (DynamicObject obj : collect) {
            list.add(dynamicObjectToFileInfo(obj));
        }

        // Details are set while child files are still in the flat list. That way children get
        // their invoice details too, before addChildFile moves them under their parents.
        queryAndSetDetail(list, collect);

        addChildFile(list);

        logger.info("FileInfoList: {} {}", billId, JSONObject.toJSONString(list));

        return list;
    }

    /**
     * Loads the live bds_invoice rows for every listed file in one query. It groups them by fileid
     * and groups the file rows by id, then converts each invoice together with its file row. Each
     * FileInfo gets a detail array, which stays empty when the file has no invoices or no matching
     * file row.
     */
    private void queryAndSetDetail(List<FileInfo> list, DynamicObjectCollection fileObjs) {
        if (list == null || list.isEmpty()) {
            return;
        }
        ArrayList<Long> fileIdList = new ArrayList<>(list.size());
        for (FileInfo fileInfo : list) {
            fileIdList.add(fileInfo.getFileId());
        }

        if (fileIdList.isEmpty()) {
            return;
        }

        QFilter fileIdFilter = new QFilter("fileid", "in", fileIdList);
        QFilter deleteStatus = new QFilter("delete_status", "=", "0");
        // Only these invoice fields are selected. ConvertService.convertInvoice receives these
        // invoice columns together with the full file row.
        String selectField = String.join(",", "serial_no", "rim_serial_no", "invoice_json_tag", "region", "fileid", "match_type", "match_status", "form_name", "id");
        DynamicObjectCollection invoiceObjs = QueryServiceHelper.query("bds_invoice", selectField, new QFilter[]{fileIdFilter, deleteStatus});
        HashMap<Long, List<DynamicObject>> invoiceMap = groupByField(invoiceObjs, "fileid");
        HashMap<Long, List<DynamicObject>> fileMap = groupByField(fileObjs, "id");
        for (FileInfo fileInfo : list) {
            Long fileId = fileInfo.getFileId();
            List<DynamicObject> invoices = invoiceMap.get(fileId);
            List<DynamicObject> files = fileMap.get(fileId);
            JSONArray detail = new JSONArray(8);
            // Both lists are required because each conversion takes the file row as its second
            // argument; the first row for the id is the one used.
            if (CollectionUtils.isNotEmpty(invoices) && CollectionUtils.isNotEmpty(files)) {
                DynamicObject fileObj = files.get(0);
                for (DynamicObject invoiceObj : invoices) {
                    JSONObject invoice = ConvertService.convertInvoice(invoiceObj, fileObj);
                    // invoiceType is mapped through InputInvoiceTypeEnum.getAwsType before being
                    // returned, and an empty matchStatus is filled with "2".
                    invoice.put("invoiceType", InputInvoiceTypeEnum.getAwsType(invoice.get("invoiceType")));
                    if (StringUtils.isEmpty(invoice.getString("matchStatus"))) {
                        invoice.put("matchStatus", "2");
                    }
                    detail.add(invoice);
                }
            }
            fileInfo.setDetail(detail);
        }

    }

    /**
     * Groups rows by the long value of fieldKey and keeps row order within each group. For
     * example, fileid values 7, 7, 9 give {7: [a, b], 9: [c]}. A null or empty input returns an
     * empty map.
     */
    private HashMap<Long, List<DynamicObject>> groupByField(DynamicObjectCollection invoiceObjs, String fieldKey) {
        HashMap<Long, List<DynamicObject>> invoiceMap = new HashMap<>(8);
        if (invoiceObjs == null || invoiceObjs.isEmpty()) {
            return invoiceMap;
        }
        for (DynamicObject invoiceObj : invoiceObjs) {
            long fileId = invoiceObj.getLong(fieldKey);
            List<DynamicObject> dynamicObjects = invoiceMap.get(fileId);
            if (dynamicObjects == null) {
                dynamicObjects = new ArrayList<>(4);
            }
            invoiceMap.put(fileId, dynamicObjects);
            dynamicObjects.add(invoiceObj);
        }
        return invoiceMap;
    }

    /**
     * 影像采集界面 封面结果缓存
     *
     * @return
     */
    public String getCoverResourceCache() {
        return CacheHelper.get(pageId + "cover_form_billfile");
    }

    /**
     * 影像采集界面 封面结果缓存
     *
     * @param flag
     */
    public void putCoverResourceCache(String flag) {
        CacheHelper.put(pageId + "cover_form_billfile", flag);
    }

    /**
     * 影像采集界面 封面结果缓存清理
     */
    public void clearCoverResource() {
        CacheHelper.remove(pageId + "cover_form_billfile");
    }

    /**
     * 设置子文件
     *
     * @param fileList 父文件列表
     */
    private void addChildFile(List<FileInfo> fileList) {
        //判断FileList是否为空或空列表
        if (CollUtils.isEmpty(fileList)) {
            return;
        }
        //存放子文件
        Map<Long, List<FileInfo>> childFileGroup = new HashMap<>();
        //遍历fileList,如果文件的父id不是0,将其按父id分组,并从fileList中删除
        for (Iterator<FileInfo> iterator = fileList.iterator(); iterator.hasNext(); ) {
            // Top-level files keep their order. Every file with a non-zero parent id is removed
            // through the iterator and collected under that parent id.
            FileInfo next = iterator.next();
            Long fileParentId = next.getFileParentId();
            // Example: rows A (parent 0), B (parent A) and C (parent A) leave only A in the list,
            // with children [B, C].
            if (fileParentId != 0L) {
                iterator.remove();
                List<FileInfo> children = Optional.ofNullable(childFileGroup.get(fileParentId))
                        .orElseGet(ArrayList::new);
                children.add(next);
                childFileGroup.put(fileParentId, children);
            }
        }
        //遍历剩余的文件列表,添加子文件
        for (FileInfo fileInfo : fileList) {
            Long fileId = fileInfo.getFileId();
            // Parents with no children get null from the map rather than an empty list. Children
            // whose parent is not in the list were already removed above, so they are not in the
            // result at all.
            fileInfo.setChildren(childFileGroup.get(fileId));
        }
    }

    /**
     * 根据调用栈判断是否是补改页面调用的
     *
     * @return
     */
    private boolean isFromScanSupplement() {
        // Decides who the caller is by reading element 6 of the current thread's stack trace and
        // comparing its class with two scan form plugin classes. Index 0 is getStackTrace itself,
        // so the result depends on the exact call depth. Any exception, such as a stack shorter
        // than seven frames, leaves the result false.
        boolean flag = false;
        try {
            StackTraceElement ste = Thread.currentThread().getStackTrace()[6];
            if ("kd.imc.bds.formplugin.scan.ScanSupplementFormPlugin".equals(ste.getClassName())
                    || "kd.imc.bds.formplugin.scan.AbstractScanFormPlugin".equals(ste.getClassName())) {
                flag = true;
            }
            logger.info("判断是补改页面调用的 {} {}", ste.getMethodName(), ste.getClassName());
        } catch (Exception ignored) {
            //忽略异常，仅用来判断调用方
            logger.info("", ignored);
        }
        return flag;
    }

    /**
     * 根据页面id查询file数据
     *
     * @param billId null || 0
     * @return
     */
    public List<FileInfo> queryFileByPageId2Open(Long billId) {
        // Same page-or-bill query as queryFileByPageId0, but without the resource filter, invoice
        // details or child nesting. addFile, addInvoiceFile and cacheRestoreDeleteFile use this
        // flat list for hash and order checks.
        List<FileInfo> list = new ArrayList<FileInfo>(16);
        QFilter filter = new QFilter("pageid", "=", pageId);
        QFilter delStatusqf = new QFilter("delete_status", "=", "0"); // 不是删除状态的
        if (billId != null && billId > 0) {
            filter.or(new QFilter("billid", "=", billId));
        }
        String selectFields = MetadataUtil.getFields("bds_file");
        DynamicObjectCollection collect = QueryServiceHelper.query("bds_file", selectFields,
                new QFilter[]{filter, delStatusqf}, "file_seq,pageno", 5000);
        for (DynamicObject obj : collect) {
            list.add(dynamicObjectToFileInfo(obj));
        }
        return list;
    }

    /**
     * 查询当前页面中尚未关联影像单的文件
     *
     * @return
     */
    public List<FileInfo> querySubTempFile() {
        // Returns the page's live, resource-filtered files that are not yet bound to a bill. The
        // billid check happens in memory after the query, so bound files also count toward the
        // 5000-row limit.
        List<FileInfo> list = new ArrayList<FileInfo>(16);
        QFilter filter = new QFilter("pageid", "=", pageId);
        QFilter delStatusqf = new QFilter("delete_status", "=", "0"); // 不是删除状态的
        QFilter resourceQF = getResourceQF();
        String selectFields = MetadataUtil.getFields("bds_file");

        DynamicObjectCollection collect = QueryServiceHelper.query("bds_file", selectFields,
                new QFilter[]{filter, delStatusqf, resourceQF}, "file_seq,pageno", 5000);
        for (DynamicObject obj : collect) {
            if (obj.getLong("billid") == 0) {
                list.add(dynamicObjectToFileInfo(obj)); //billid为空才需要显示
            }
        }
        return list;
    }

    /**
     * 根据单据id查询file数据
     *
     * @param billId
     * @return
     */
    public List<FileInfo> queryFileByBillId(Long billId) {
        // Bill-only variant: unlike the page queries it ignores pageId, and it neither adds
        // invoice details nor nests child files.
        List<FileInfo> list = new ArrayList<FileInfo>(16);
        QFilter delStatusqf = new QFilter("delete_status", "=", "0"); // 不是删除状态的
        QFilter filter = new QFilter("billid", "=", billId);
        QFilter resourceQF = getResourceQF();
        String selectFields = MetadataUtil.getFields("bds_file");
        DynamicObjectCollection collect = QueryServiceHelper.query("bds_file", selectFields,
                new QFilter[]{filter, delStatusqf, resourceQF}, "file_seq,pageno", 5000);
        for (DynamicObject obj : collect) {
            list.add(dynamicObjectToFileInfo(obj));
        }
        logger.info("FileInfoList: {} {}", billId, JSONObject.toJSONString(list));
        return list;
    }

    /**
     * 查询影像单号
     *
     * @param fileId
     * @return 单号
     */
    public String getBillNo(Long fileId) {
        // Reads the file's billno; when it is empty, AutoClassifyService.getCoverNo reads the
        // number from the file's snapshot. A missing row, a blank result, or a result longer than
        // 100 characters all end as COVER_NO_FAIL.
        String billno = "";
        QFilter filter = new QFilter("id", "=", fileId);
        DynamicObject obj = QueryServiceHelper.queryOne("bds_file", "id,billno,snapshot_url,snapshot_name",
                new QFilter[]{filter});
        if (obj != null) {
            billno = obj.getString("billno");
            if (StringUtils.isEmpty(billno)) {
                // 编号为空时，从快照中识别封面编号
                billno = AutoClassifyService.getCoverNo(obj.getString("snapshot_url"), obj.getString("snapshot_name"));
            }
        }
        if (StringUtils.isBlank(billno) || StringUtils.length(billno) > 100) {
            // 查询不到编号，直接使用默认编号
            billno = COVER_NO_FAIL;
        }
        return billno;
    }

    /**
     * 根据fileIds  判断文件的发票信息，并返回没有生成发票信息的文件id
     *
     * @param fileIds 文件id集合
     * @return
     */
    public List<Long> getNoInvoiceDataIds(List<Long> fileIds) {
        // Returns, in input order, the file ids that have no bds_invoice row at all. Deleted
        // invoice rows count as well, because delete_status is not filtered. Example: ids [1, 2,
        // 3] with invoices only for 2 give [1, 3].
        QFilter fileidQF = new QFilter("fileid", "in", fileIds);
        DynamicObjectCollection invoiceFileDatas = QueryServiceHelper.query("bds_invoice", "id,fileid", new QFilter[]{fileidQF});
        List<Long> queryInvoiceFileIds = invoiceFileDatas.stream().map(v -> v.getLong("fileid")).collect(Collectors.toList());
        List<Long> noInvoiceDataFileIds = fileIds.stream().filter(v -> !queryInvoiceFileIds.contains(v)).collect(Collectors.toList());
        return noInvoiceDataFileIds;
    }

    /**
     * 按封面上的影像单号分组
     *
     * @param objs
     */
    private Map<String, List<DynamicObject>> groupFileForCover(DynamicObject[] objs) {
        // Renumbers file_seq from 130 in steps of 30 in load order and groups files under the
        // number of the latest cover seen. Example: cover A, invoice, cover B, invoice gives A:
        // [cover A, invoice] and B: [cover B, invoice].
        Map<String, List<DynamicObject>> billNoMap = new LinkedHashMap<String, List<DynamicObject>>(8);
        int i = 100;
        String billNo = null;
        for (DynamicObject obj : objs) {
            i = i + 30;
            obj.set("file_seq", i);
            if ("cover".equals(obj.getString("file_type"))) {
                billNo = obj.getString("billno");
            }
            // This check runs for every file, so a file before the first cover, or any file after
            // a cover with an empty number, throws EMPTY_COVER_NO.
            if (StringUtils.isEmpty(billNo)) {
                throw new KDException(ErrorCodeContant.EMPTY_COVER_NO);
            }
            List<DynamicObject> fileList = billNoMap.computeIfAbsent(billNo, k -> new ArrayList<>(objs.length));
            fileList.add(obj);
        }
        return billNoMap;
    }

    /**
     * 按指定的影像单号分组
     *
     * @param objs
     * @param customerImageNo
     */
    private Map<String, List<DynamicObject>> groupFileForCustomerImageNo(DynamicObject[] objs, String customerImageNo) {
        // Puts every file under customerImageNo and renumbers file_seq from 130 in steps of 30. An
        // empty number throws EMPTY_BILLNO on the first file. After the loop, EMPTY_COVER_NO is
        // thrown unless noCoverSave is configured or at least one file is a cover; an empty file
        // list also ends there.
        Map<String, List<DynamicObject>> billNoMap = new LinkedHashMap<String, List<DynamicObject>>(8);
        int i = 100;
        boolean noCoverSave = BdsConfigContant.noCoverSave();
        boolean hasCover = false;
        for (DynamicObject obj : objs) {
            i = i + 30;
            obj.set("file_seq", i);
            if (StringUtils.isEmpty(customerImageNo)) {
                throw new KDException(ErrorCodeContant.EMPTY_BILLNO);
            }
            hasCover = hasCover || "cover".equals(obj.getString("file_type"));
            List<DynamicObject> fileList = billNoMap.computeIfAbsent(customerImageNo, k -> new ArrayList<>(objs.length));
            fileList.add(obj);
        }
        if (!(noCoverSave || hasCover)) {
            throw new KDException(ErrorCodeContant.EMPTY_COVER_NO);
        }
        return billNoMap;
    }

    /**
     * 按文件上的影像单号分组，无单号的归入临时单号
     *
     * @param objs
     */
    private Map<String, List<DynamicObject>> groupFileForInvoice(DynamicObject[] objs, String tempBillNo) {
        // Groups each file under its own billno, and gathers files without one under tempBillNo.
        // The LinkedHashMap keeps groups in order of first appearance, and file_seq is renumbered
        // from 130 in steps of 30.
        Map<String, List<DynamicObject>> billNoMap = new LinkedHashMap<String, List<DynamicObject>>(8);
        int i = 100;
        String billNo = null;
        for (DynamicObject obj : objs) {
            i = i + 30;
            obj.set("file_seq", i);
            billNo = obj.getString("billno");
            if (StringUtils.isEmpty(billNo)) {
                billNo = tempBillNo;
            }
            List<DynamicObject> fileList = billNoMap.computeIfAbsent(billNo, k -> new ArrayList<>(objs.length));
            fileList.add(obj);
        }
        return billNoMap;
    }


    /**
     * 提交单据及已上传的文件。提交会修改单据状态，然后进行单据匹配。
     *
     * @param billId
     * @param updateImageCountFlag
     * @param scanSpot
     * @param submitBillIds
     * @param updateImageCountIdList
     * @param isMarkReScan           是否已打标为重扫
     */
    public void submit(Long billId, boolean updateImageCountFlag, Long scanSpot, String customerImageNo, List<Long> submitBillIds, List<Long> updateImageCountIdList, boolean isMarkReScan) {
        // Loads the page's live files (plus those of billId) and groups them by image number. For
        // each group it finds or creates the bill, checks its status, binds and saves the files,
        // optionally deletes the bill's files on other pages, and moves the bill to its next
        // status, all inside one transaction block. Afterwards it writes bill logs, refreshes
        // image counts and scan users, and starts matching, ERP push and third-party notification.
        // submitBillIds and updateImageCountIdList are filled for the caller.
        QFilter filter = new QFilter("pageid", "=", pageId);
        // Excludes resource_rim and resource_attach_panel. Unlike the page queries, this does not
        // use getScanResourceArr.
        QFilter resourceQf = new QFilter("resource", "not in",
                Arrays.asList("resource_rim", "resource_attach_panel"));
        QFilter delStatusqf = new QFilter("delete_status", "=", "0");
        String selectFields = MetadataUtil.getFields("bds_file");
        if (billId != null && billId > 0) {
            filter = filter.or(new QFilter("billid", "=", billId));
        }
        // Loaded as full objects sorted by file_seq then pageno. Cover grouping depends on that
        // order, and the objects are changed and saved below.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bds_file", selectFields,
                new QFilter[]{filter, delStatusqf, resourceQf}, "file_seq,pageno");
        // hasCover and needDelete are shared by all groups of this call. Once a group turns
        // needDelete off, later groups skip deletion too, and a cover found in an earlier group
        // also counts for later ones.
        boolean hasCover = false;
        // 提交操作，如果是新扫描或重新扫描提交，都需要删除其他页面标记的影像
        boolean needDelete = true;
        boolean matchComplete = false;
        // 按发票分组提交，封面不是必须的
        boolean scanUploadMatch = BdsConfigContant.scanUploadMatch();
        // When retainOldCover is "1", the bill's old covers survive the deletion step if this
        // submission brought no cover from the current page.
        boolean retainOldCover = "1".equals(ImcConfigUtil.getValue("bds_config", "retainOldCover"));//是否保留原影像封面
        // The temporary number is fetched once, so groupFileForInvoice and the isTempBillNo checks
        // compare against the same value.
        String tempBillNo = BillNoUtils.getTempBillNo();
        Map<String, List<DynamicObject>> billNoMap;
        // Order of precedence: an explicit customer image number first, then per-invoice grouping
        // when scanUploadMatch is on, otherwise grouping by covers. Per-invoice grouping never
        // deletes files on other pages.
        if (StringUtils.isNotEmpty(customerImageNo)) {
            billNoMap = groupFileForCustomerImageNo(objs, customerImageNo);
        } else if (scanUploadMatch) {
            billNoMap = groupFileForInvoice(objs, tempBillNo);
            needDelete = false;
            matchComplete = true;
        } else {
            billNoMap = groupFileForCover(objs);
        }
        // coverCountVerify turns deletion off, whichever grouping was chosen.
        if (BdsConfigContant.coverCountVerify()) {
            needDelete = false;
        }
        String user = RequestContext.get().getUserId();
        int size = billNoMap.size();
        List<Long> matchIdList = new ArrayList<>(size);
        List<Long> submitErpList = new ArrayList<>(size);
        List<Long> notifyThiList = new ArrayList<>(size);
        Collection<BillLog> saveLogList = new ArrayList<>(size);
        // Everything in the loop runs under one TXHandle from TX.requiresNew. Any Throwable marks
        // it for rollback and is rethrown, so none of the logs, counts, matching or notification
        // below run after a failure.
        try (TXHandle h = TX.requiresNew()) {
            try {
                for (Map.Entry<String, List<DynamicObject>> billEntry : billNoMap.entrySet()) {
                    String scanNo = billEntry.getKey();
                    // Files without a number were grouped under the temporary number. Such a group
                    // gets no next status and is sent to neither matching nor ERP push.
                    boolean isTempBillNo = StringUtils.equals(scanNo, tempBillNo);
                    List<DynamicObject> fileList = billEntry.getValue();
                    BillLog findbill = null;
                    try {
                        // needCreate is true, so a missing bill may be created here, subject to
                        // the rules in queryAndAddBillIdByNo.
                        findbill = queryAndAddBillIdByNo(scanNo, true, scanSpot);
                    } catch (KDException submitError) {
                        //如果是已提交且允许重复提交，直接走补改，不用走下面代码了
                        if (submitError.getErrorCode() == ErrorCodeContant.BILL_SUBMITED && "1".equals(ModeUtils.getAllowDuplicateSubmit(scanNo))) {
                            HashMap<String, List<Long>> duplicateSubmitImageNos = new HashMap<>();
                            duplicateSubmitImageNos.put(scanNo, fileList.stream().map(t -> t.getLong("id")).collect(Collectors.toList()));
                            supplement(duplicateSubmitImageNos, updateImageCountIdList, isMarkReScan);
                            continue;
                        }else {
                            throw submitError;
                        }
                    }
                    // 原单据为纸质回传时，按无封面提交记录
                    if (!BdsBillStatusEnum.STATUS_ALL_READY.getStatus().equals(findbill.getPrevStatus())) {
                        // A bill whose previous status is not ALL_READY is logged as a normal
                        // submit. ALL_READY is logged as a submit without cover;
                        // queryAndAddBillIdByNo also reports that status for every newly created
                        // bill.
                        findbill.setOperateType(BillLogConstant.OPERATE_TYPE_SUBMIT);
                    } else {
                        findbill.setOperateType(BillLogConstant.OPERATE_TYPE_NO_COVER_SUBMIT);
                    }
                    // Rechecks canSubmit on the previous status that queryAndAddBillIdByNo
                    // reported, including the ALL_READY status it reports for new bills.
                    if (!BdsBillStatusEnum.canSubmit(findbill.getPrevStatus())) {
                        throw new KDException(ErrorCodeContant.BILL_SUBMITED);
                    }

                    // 影像的下一状态，默认为空
                    BdsBillStatusEnum billNextStatus = null;
                    // Next status follows the previous one: scan gives SUBMIT, rescan gives
                    // RESUBMIT, add-scan gives ADD_SUBMIT. Any other status leaves it null, and
                    // then the bill status is not updated below.
                    if (!isTempBillNo) {
                        // 扫描提交
                        if (BdsBillStatusEnum.scan(findbill.getPrevStatus())) {
                            billNextStatus = BdsBillStatusEnum.STATUS_SUBMIT;
                        } else if (BdsBillStatusEnum.rescan(findbill.getPrevStatus())) {
                            // 重新扫描提交
                            billNextStatus = BdsBillStatusEnum.STATUS_RESUBMIT;
                        } else if (BdsBillStatusEnum.addscan(findbill.getPrevStatus())) {
                            // 增补扫描提交
                            billNextStatus = BdsBillStatusEnum.STATUS_ADD_SUBMIT;
                        }
                    }
                    // Selects the bill's files that belong to other pages. These are the files the
                    // deletion step below removes.
                    QFilter deleteQF = new QFilter("pageid", "!=", this.pageId).and(new QFilter("billid", "=", findbill.getBillId()));
                    // 增补提交时，需要保留原来已有的封面
                    if (BdsBillStatusEnum.addscan(findbill.getPrevStatus())) {
                        // Add-scan files get consecutive file_seq values starting at the current
                        // time in milliseconds, so they keep their relative order within the
                        // group.
                        long currentTimeMillis = System.currentTimeMillis();
                        for (DynamicObject obj : fileList) {
                            //增补扫描的节点对应为6
                            obj.set("file_collect_node", "6");
                            obj.set("file_seq", currentTimeMillis++);
                        }
                        QFilter coverQf = new QFilter("file_type", "=", "cover");
                        DynamicObject[] coverOfOld = BusinessDataServiceHelper.load("bds_file", MetadataUtil.getFields("bds_file"), new QFilter[]{deleteQF, delStatusqf, coverQf}, "file_seq,pageno");
                        // When the bill already has covers elsewhere, the group's new covers are
                        // taken out of the list and hard-deleted. The old covers are moved to this
                        // page and placed at the front of the list, so they are saved with this
                        // group.
                        if (coverOfOld != null && coverOfOld.length > 0) { //先删除新封面，再把原封面加到保存的fileList前
                            List<Long> needDelCover = new ArrayList<>(fileList.size());
                            Iterator<DynamicObject> iterator = fileList.iterator();
                            while (iterator.hasNext()) {
                                DynamicObject next = iterator.next();
                                if ("cover".equals(next.getString("file_type"))) {
                                    needDelCover.add(next.getLong("id"));
                                    iterator.remove();
                                }
                            }
                            DeleteServiceHelper.delete("bds_file", new QFilter[]{new QFilter("id", "in", needDelCover)});
                            Arrays.stream(coverOfOld).forEach(t -> t.set("pageid", pageId));//原封面的pageid改为当前pageId
                            fileList.addAll(0, Arrays.asList(coverOfOld));
                        }
                        // Adds a node "6" condition to the deletion filter. needDelete is cleared
                        // right after, so the deletion block is skipped for this group and for
                        // every later group.
                        deleteQF.and(new QFilter("file_collect_node", "=", "6"));
                        needDelete = false;
                    }

                    // 未打标为重扫、且单据处于重扫状态时，新扫描的文件标记为重扫节点
                    boolean setRescan = !isMarkReScan && BdsBillStatusEnum.rescan(findbill.getPrevStatus());
                    // Binds every file of the group: it sets billid, billno, image status,
                    // modifier, update time and status "submit".
                    for (DynamicObject obj : fileList) {
                        Object tempbillId = obj.get("billid");
                        // A file counts as newly scanned when its billid is null or 0. Only those
                        // files get node "7", and only when setRescan holds.
                        boolean newScanF = tempbillId == null || (tempbillId instanceof Long && ((Long) tempbillId).longValue() == 0);
                        if (newScanF && setRescan) {
                            obj.set("file_collect_node", "7"); //新扫描（重扫）
                        }
                        obj.set("billid", findbill.getBillId());
                        // 如果纸质回传，影像状态应该为纸质回传
                        if (BdsBillStatusEnum.STATUS_ALL_READY.getStatus().equals(findbill.getPrevStatus())) {
                            // Files of an ALL_READY bill keep ALL_READY. All others get SUBMIT, or
                            // the computed next status when there is one.
                            obj.set("image_status", BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
                        } else {
                            obj.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT.getStatus());
                            if (billNextStatus != null) {
                                obj.set("image_status", billNextStatus.getStatus());
                            }
                        }
                        obj.set("billno", scanNo);
                        obj.set("update_time", new Date());
                        obj.set("modifier", user);
                        obj.set("status", "submit");
                        // Only covers that carry this page id count as a new cover. Old covers
                        // moved here in the add-scan branch carry this page id by then as well.
                        if ("cover".equals(obj.getString("file_type")) && this.pageId != null && this.pageId.equals(obj.getString("pageid"))) {
                            hasCover = true;
                        }
                    }
                    SaveServiceHelper.save(fileList.toArray(new DynamicObject[0]));

                    // 删除没有提交的影像
                    if (needDelete) {
                        // Loads the bill's live files on other pages. Attachments from the
                        // service_sync, resource_rim or resource_attach_panel resources are kept,
                        // and so are covers when retainOldCover is on and no cover came from this
                        // page. The rest are deleted together with their invoice rows.
                        DynamicObject[] needDelFile = BusinessDataServiceHelper.load("bds_file", "id,pageid,resource,file_type", new QFilter[]{deleteQF, delStatusqf}, "file_seq,pageno");
                        List<Object> needDelFileIds = Lists.newArrayListWithExpectedSize(needDelFile.length);
                        for (DynamicObject file : needDelFile) {
                            boolean isSync = StringUtils.equalsAny(file.getString("resource"),"service_sync", "resource_rim", "resource_attach_panel");
                            if (isSync && "attach".equals(file.getString("file_type"))) {
                                continue;
                            }
                            // 保留旧封面，并且本次没有新封面
                            if (retainOldCover && !hasCover && "cover".equals(file.getString("file_type"))) {
                                continue;
                            }
                            needDelFileIds.add(file.getPkValue());
                        }
                        logger.info("【影像提交】，删除不存在的影像 {}", needDelFileIds);
                        if (needDelFile.length > 0) {
                            // The delete is skipped when nothing was loaded. The row type is taken
                            // from the first loaded file, and invoices are removed by fileid using
                            // the same id list.
                            DeleteServiceHelper.delete(needDelFile[0].getDynamicObjectType(), needDelFileIds.toArray());
                            DeleteServiceHelper.delete("bds_invoice", new QFilter[]{new QFilter("fileid", "in", needDelFileIds.toArray())});
                        }
                    }

                    // 更新影像状态
                    if (billNextStatus != null) {
                        // Updates the bill status only when a next status was derived, and records
                        // that status as the log's current status.
                        RecognitionService.updateBillStatus(Collections.singletonList(findbill.getBillId()), billNextStatus.getStatus(), scanSpot);
                        findbill.setCurrentStatus(billNextStatus.getStatus());
                    }
                    logger.info("提交完成{}", findbill.getBillId());
                    // 更新一下单据上的影像数量
                    updateImageCountIdList.add(findbill.getBillId());

                    // Non-temporary bills go to automatic matching, except add-scan bills, which
                    // are pushed to ERP instead. Every bill, including the temporary one, is
                    // notified, logged and returned in submitBillIds.
                    if (!tempBillNo.equals(scanNo)) {
                        if (!BdsBillStatusEnum.addscan(findbill.getPrevStatus())) {
                            matchIdList.add(findbill.getBillId());
                        } else {
                            submitErpList.add(findbill.getBillId());
                        }
                    }
                    notifyThiList.add(findbill.getBillId());
                    submitBillIds.add(findbill.getBillId());

                    saveLogList.add(findbill);
                }
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }

        // Bill logs are inserted as one batch, only after the transaction block has closed.
        BillLogService logService = new BillLogService();
        logService.insertLongBatch(saveLogList);

        logger.info("开始匹配 {} {} {}", updateImageCountIdList, matchIdList, submitErpList);

        // updateImageCountIdList also holds ids added by the caller and by supplement, so counts
        // and scan users are refreshed for all of them.
        if (updateImageCountFlag) {
            updateImageCountIdList.forEach(RecognitionService::updateImageCount);
        }
        updateScanUser(updateImageCountIdList, scanSpot);
        // Automatic matching is started asynchronously; the ERP push and the third-party
        // notification follow right after.
        MatchService.asyncBatchAutoMatch(matchIdList);
        logger.info("匹配完成");
        MatchService.manualPushErp(submitErpList);
        logger.info("提交操作完成");

        // 提交完成，通知第三方
        notifyThird(notifyThiList);

    }

    /**
     * 保存扫描时间和扫描用户
     *
     * @param billIds  影像单据表id
     * @param scanSpot scanSpot
     */
    public void updateScanUser(List<Long> billIds, Long scanSpot) {
        // Loads each bill by id, skipping null or 0 ids, and sets the current user, the current
        // time and the scan spot. All changed bills are saved in a single call.
        ArrayList<DynamicObject> saveBill = new ArrayList<>(billIds.size());
        for (Long billId : billIds) {
            if (billId == null || billId == 0) {
                continue;
            }
            DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
            if (billObj != null) {
                billObj.set("scan_user_id", Long.parseLong(RequestContext.get().getUserId()));
                billObj.set("scan_time", new Date());
                RecognitionService.setScanSpot(billObj, scanSpot);
                saveBill.add(billObj);
            }
        }
        if (CollUtils.isNotEmpty(saveBill)) {
            SaveServiceHelper.save(saveBill.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 补改操作，将已经在采集界面选好的文件提交至影像单据
     *
     * @param duplicateSubmitImageNos 父影像单据编码-子影像fileId
     * @param updateImageCountIdList
     * @param isMarkReScan
     */
    public void supplement(Map<String, List<Long>> duplicateSubmitImageNos, List<Long> updateImageCountIdList, boolean isMarkReScan) {
        // For each image number, appends the listed files to the existing bill. file_seq values
        // follow the bill's current files, only one cover is kept, the files take the bill's image
        // status, and they are bound and marked submitted. Each bill then gets a log entry, a
        // status refresh through supUpdateBillStatus and a supplement log; the bill logs are
        // inserted in one batch at the end.
        if (duplicateSubmitImageNos.isEmpty()) {
            return;
        }
        //查询影像单对应的影像单id
        DynamicObject[] imageBillIds = BusinessDataServiceHelper.load("bds_bill", "id,image_status,handle_status,image_no", new QFilter[]{new QFilter("image_no", "in", duplicateSubmitImageNos.keySet())});
        for (DynamicObject billObj : imageBillIds) {
            updateImageCountIdList.add(billObj.getLong("id"));
        }
        // toMap requires image_no to be unique among the loaded bills; two bills with the same
        // number make it throw IllegalStateException. Every key of duplicateSubmitImageNos must
        // also match a bill, because the lookup result below is used without a null check.
        Map<String, DynamicObject> imageNoIdMap = Arrays.stream(imageBillIds).collect(Collectors.toMap(v -> v.getString("image_no"), v -> v));
        String selectFields = MetadataUtil.getFields("bds_file");
        String user = RequestContext.get().getUserId();
        List<BillLog> logList = Lists.newArrayListWithExpectedSize(duplicateSubmitImageNos.size());

        for (Map.Entry<String, List<Long>> entry : duplicateSubmitImageNos.entrySet()) {
            String imageNo = entry.getKey();
            List<Long> supFileIds = entry.getValue();
            DynamicObject imageBill = imageNoIdMap.get(imageNo);
            String imageStatus = imageBill.getString("image_status");
            Long imageBillId = imageNoIdMap.get(imageNo).getLong("id");
            QFilter delStatusQF = new QFilter("delete_status", "=", "0");
            QFilter billIdQF = new QFilter("billid", "=", imageBillId);

            // 查询原文件，确保新增文件时fileSeq不冲突
            DynamicObject[] oldFile = BusinessDataServiceHelper.load("bds_file", selectFields, new QFilter[]{delStatusQF, billIdQF}, "file_seq,pageno");
            // 判断原来有没有封面
            Long fileSeq = System.currentTimeMillis();
            // Sequence example: old files with file_seq 130 to 250 give the new cover 100 (the
            // first value minus 30) and new pages 251, 252 and so on. With no old files, both
            // bases are the current time in milliseconds.
            boolean hasCover = false;
            Long minSeq = fileSeq;
            if (oldFile.length > 0) {
                hasCover = Arrays.stream(oldFile).anyMatch(v -> StringUtils.equals("cover", v.getString("file_type")));
                fileSeq = oldFile[oldFile.length - 1].getLong("file_seq");
                minSeq = oldFile[0].getLong("file_seq");
            }
            // 原影像已有封面时，不保存新的封面
            QFilter idQF = new QFilter("id", "in", supFileIds);
            // When the bill already has a cover, the new covers are not loaded, so they are
            // neither saved nor bound here.
            QFilter notCoverQF = null;
            if (hasCover) {
                notCoverQF = new QFilter("file_type", "!=", "cover");
            }
            DynamicObject[] newFiles = BusinessDataServiceHelper.load("bds_file", selectFields, new QFilter[]{idQF, notCoverQF}, "file_seq,pageno");
            for (DynamicObject newFile : newFiles) {
                newFile.set("billno", imageNo);
                newFile.set("image_status", imageStatus);
                if (StringUtils.equals("cover", newFile.getString("file_type"))) {
                    //封面排在原文件之前
                    newFile.set("file_seq", minSeq - 30);
                } else {
                    newFile.set("file_seq", ++fileSeq);
                }
                // 新加入影像单的文件，设置采集节点
                if (newFile.get("billid") == null || newFile.getLong("billid") == 0) {
                    // Only files not yet bound to a bill get a collection node: "7" when the
                    // caller marked a rescan or the bill is in rescan status, otherwise "1".
                    String fileCollectNode = "1"; //新扫描
                    if (isMarkReScan || BdsBillStatusEnum.rescan(imageStatus)) {
                        fileCollectNode = "7";
                    }
                    newFile.set("file_collect_node", fileCollectNode);
                }
                newFile.set("billid", imageBillId);
                newFile.set("update_time", new Date());
                newFile.set("modifier", user);
                newFile.set("status", "submit");
            }
            SaveServiceHelper.save(newFiles);

            // The log records the bill's status unchanged, using the same value for the previous
            // and the current status.
            BillLog findbill = new BillLog();
            findbill.setBillId(imageBillId);
            findbill.setPrevStatus(imageStatus);
            findbill.setCurrentStatus(imageStatus);
            findbill.setOperateType(BillLogConstant.OPERATE_TYPE_SUBMIT);
            logList.add(findbill);

            // 更新影像单据状态
            RecognitionService.supUpdateBillStatus(imageBillId);

            SupplementLogService.log(imageNo, supFileIds, SupplementLogService.SupplementType.SUP_SAVE, "");
        }
        BillLogService logService = new BillLogService();
        logService.insertLongBatch(logList);
    }

    /**
     * 补改 提交操作
     *
     * @param billId           影像单据ID
     */
    public void supSubmit(Long billId) {
        // Inside one transaction block, binds every live file of the page (plus those of billId)
        // to billId and renumbers file_seq from 130 in steps of 30. Each file gets the number of
        // the latest cover seen before it. billId must be an existing bill id, because the bill is
        // loaded from it when the first cover is met.
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 影像单上的状态
                String imageStatus = "";
                QFilter filter = new QFilter("pageid", "=", pageId);
                if (billId != null && billId > 0) {
                    filter.or(new QFilter("billid", "=", billId));
                }
                QFilter delStatusqf = new QFilter("delete_status", "=", "0");
                String selectFields = MetadataUtil.getFields("bds_file");
                DynamicObject[] objs = BusinessDataServiceHelper.load("bds_file", selectFields,
                        new QFilter[]{filter, delStatusqf}, "file_seq,pageno");
                int i = 100;
                String billNo = null;
                RequestContext requestContext = RequestContext.get();
                String user = requestContext.getUserId();
                List<Long> fileIds = Lists.newArrayListWithExpectedSize(objs.length);
                Map<String, BillLog> billMap = new HashMap<>(8);
                // Files before the first cover get a null billno, and a cover with an empty number
                // throws EMPTY_BILLNO. Only the first cover of each number creates a log entry,
                // and imageStatus is read from the bill at that moment.
                for (DynamicObject obj : objs) {
                    i = i + 30;
                    if ("cover".equals(obj.getString("file_type"))) {
                        billNo = obj.getString("billno");
                        if (StringUtils.isEmpty(billNo)) {
                            throw new KDException(ErrorCodeContant.EMPTY_BILLNO);
                        }
                        BillLog findbill = billMap.get(billNo);
                        if (findbill == null) {
                            DynamicObject billObject = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
                            findbill = new BillLog();
                            findbill.setBillId(billId);
                            imageStatus = billObject.getString("image_status");
                            findbill.setPrevStatus(imageStatus);
                            findbill.setCurrentStatus(BdsBillStatusEnum.STATUS_SUBMIT.getStatus());
                            findbill.setOperateType(BillLogConstant.OPERATE_TYPE_SUBMIT);
                            billMap.put(billNo, findbill);
                        }
                    }
                    // Only files that were not bound before this call are reported to the
                    // supplement log.
                    if (obj.getLong("billid") == 0) {
                        fileIds.add(obj.getLong("id"));
                    }
                    obj.set("billid", billId);
                    obj.set("billno", billNo);
                    obj.set("file_seq", i);
                    // 有扫描状态
                    if (!StringUtils.isEmpty(imageStatus)) {
                        // Files met before the first cover keep their old image_status, because
                        // imageStatus is still empty at that point.
                        obj.set("image_status", imageStatus);
                    }
                    obj.set("update_time", new Date());
                    obj.set("modifier", user);
                    obj.set("status", "submit");
                }
                SaveServiceHelper.save(objs);

                // 更新影像状态
                RecognitionService.supUpdateBillStatus(billId);

                BillLogService logService = new BillLogService();
                logService.insertLongBatch(billMap.values());

                // The supplement log uses the number of the last cover seen, or null when the page
                // has no cover.
                SupplementLogService.log(billNo, fileIds, SupplementLogService.SupplementType.SUP_SAVE, "");
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 根据单据编码查询影像单
     *
     * @param billNo
     * @return
     */
    public DynamicObject queryBillByNo(String billNo) {
        // Returns the bill with this image_no as a plain query row holding the fields needed for
        // validation, or null when there is none.
        QFilter filter = new QFilter("image_no", "=", billNo);
        return QueryServiceHelper.queryOne("bds_bill", "id,image_status,handle_status,org,bill_type,scan_spot", new QFilter[]{filter});
    }

    /**
     * 根据单据编码查询影像单，校验是否可提交；不存在时按条件新增影像单
     *
     * @param billNo
     * @return
     */
    public BillLog queryAndAddBillIdByNo(String billNo, boolean needCreate, Long scanSpot) {
        // 查询已经存在的影像单信息
        DynamicObject billObject = queryBillByNo(billNo);
        // 单据存在则校验是否允许提交，不存在则需要新增。
        if (billObject != null) {
            // An existing bill must not be cancelled and must be in a submittable status. Its scan
            // spot is then resolved and checked against the bill's type and organisation.
            String imageStatus = billObject.getString("image_status");
            if (BdsBillStatusEnum.STATUS_CANCEL.getStatus().equalsIgnoreCase(imageStatus)) {
                // 已作废，不允许扫描
                throw new KDException(ErrorCodeContant.BILL_CANCEL);
            }
            if (!BdsBillStatusEnum.canSubmit(imageStatus)) {
                throw new KDException(ErrorCodeContant.BILL_SUBMITED);
            }

            // Scan spot fallback order: the argument, the bill's own scan spot, the default scan
            // spot, then the first spot assigned to the current user. A value of 0 counts as
            // missing at every step.
            if (scanSpot == null || scanSpot == 0l) {
                scanSpot = billObject.getLong("scan_spot");
            }
            if (scanSpot == null || scanSpot == 0l) {
                scanSpot = ScanSpotService.getDefaultScanSpotId();
                if (scanSpot == null || scanSpot == 0l) {
                    List<Long> scanSpots = ScanSpotService.getScanSpotByUser(RequestContext.get().getCurrUserId());
                    if (scanSpots != null && !scanSpots.isEmpty()) {
                        scanSpot = scanSpots.get(0);//默认取第一条数据
                    }
                }
            }
            boolean allowScan = ScanSpotService.allowScan(billObject.getLong("bill_type"), billObject.getLong("org"), scanSpot);

            // 是否允许扫描判断
            if (!allowScan) {
                throw new KDException(ErrorCodeContant.BILL_SCAN_NOT_ALLOW);
            }
            BillLog bill = new BillLog();
            bill.setBillId(billObject.getLong("id"));
            bill.setPrevStatus(imageStatus);
            return bill;
        }

        // 判断编码是否符合封面编码规则
        boolean k2Cover = SysConfigUtils.isK2Cover(billNo);
        // A missing bill may only be created for the temporary number, for a number accepted by
        // SysConfigUtils.isK2Cover, or when no_cover_submit is "1" and needCreate is true. Any
        // other number throws BILL_NOTEXISTS.
        boolean isTempBill = BillNoUtils.getTempBillNo().equals(billNo);

        if (!(isTempBill || k2Cover || (noCoverSubmit() && needCreate))) {
            // 非临时单号、非封面编码，且未配置无需封面提交时，单据不存在
            throw new KDException(ErrorCodeContant.BILL_NOTEXISTS);
        }

        // For a new bill, allowScan is called without a type or organisation. The temporary number
        // skips this check.
        boolean allowScan = ScanSpotService.allowScan(null, null, scanSpot);
        if (!isTempBill && !allowScan) {
            logger.info("提交单据-单据编号{}不存在，不允许进行扫描", billNo);
            throw new KDException(ErrorCodeContant.BILL_SCAN_NOT_ALLOW);
        }

        RequestContext context = RequestContext.get();
        // New bills start as ALL_READY with handle_status "1" and collect_from "2", owned by the
        // current organisation. The temporary number gets SIGN_FAIL and handle_status "6" instead.
        billObject = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        billObject.set("image_no", billNo);
        billObject.set("modifytime", new Date());
        billObject.set("createtime", new Date());
        billObject.set("image_status", BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
        billObject.set("handle_status", "1");
        // 临时单号：状态为签到失败
        if (isTempBill) {
            billObject.set("image_status", BdsBillStatusEnum.STATUS_SIGN_FAIL.getStatus());
            billObject.set("handle_status", "6");
        }
        billObject.set("scan_user", context.getUserId());
        billObject.set("scan_time", new Date());
        billObject.set("org", RequestContext.get().getOrgId());
        billObject.set("collect_from", "2");

        // 记录扫描地点
        RecognitionService.setScanSpot(billObject, getScanSpotCache());

        // The scan spot recorded on the new bill comes from this page's cache, not from the
        // scanSpot argument.
        DynamicObject[] save = (DynamicObject[]) SaveServiceHelper.save(new DynamicObject[]{billObject});
        BillLog bill = new BillLog();
        bill.setBillId(save[0].getLong("id"));
        // The returned log reports ALL_READY as both previous and current status, even for a
        // temporary bill saved as SIGN_FAIL. submit reads this value to choose the no-cover
        // operation type and the files' image status.
        bill.setPrevStatus(BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
        bill.setCurrentStatus(BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
        return bill;
    }

    /**
     * 数据库对象转FileInfo方法
     *
     * @param obj 数据对象
     * @return FileInfo
     */
    public static FileInfo dynamicObjectToFileInfo(DynamicObject obj) {
        // Copies the row's columns into a FileInfo and reads recognitionType from file_detail_tag.
        // The label count needs one extra loadSingle per row, so converting a list costs one more
        // load per file.
        FileInfo info = new FileInfo();
        info.setFileName(obj.getString("file_name"));
        info.setFileUrl(obj.getString("file_url"));
        info.setSnapshotName(obj.getString("snapshot_name"));
        info.setSnapshotUrl(obj.getString("snapshot_url"));
        info.setCompressUrl(obj.getString("compress_url"));
        info.setFileSeq(obj.getLong("file_seq"));
        info.setPageId(obj.getString("pageid"));
        info.setFileType(obj.getString("file_type"));
        info.setFileSuffix(obj.getString("file_suffix"));
        info.setFileId(obj.getLong("id"));
        info.setStatus(obj.getString("status"));
        info.setDealStatus(obj.getString("deal_status"));
        info.setPageNo(obj.getInt("pageno"));
        info.setBillNo(obj.getString("billno"));
        info.setPdfUrl(obj.getString("pdf_url"));
        info.setUploadSeq(obj.getLong("upload_seq"));
        info.setRotationAngle(obj.getInt("rotation_angle"));
        info.setFileHash(obj.getString("file_hash"));
        info.setPixel(obj.getString("pixel"));
        info.setDeleteStatus(obj.getString("delete_status"));
        info.setFileCollectNode(obj.getString("file_collect_node"));
        info.setBillid(obj.getLong("billid"));
        info.setOtherAttach(obj.getString("other_attach"));
        info.setFileShowName(obj.getString("file_show_name"));
        info.setFileNum(obj.getString("file_num"));
        info.setFileCollectType(obj.getString("file_collect_type"));
        info.setResource(obj.getString("resource"));
        info.setPageNum(obj.getInt("pagenum"));
        info.setFileParentId(obj.getLong("file_parentid"));
        info.setRescanStatus(obj.getString("rescan_status"));
        info.setRecognitionType(BdsFileConstant.getRecognitionType(obj.getString("file_detail_tag")));


        // 查询标签数量
        DynamicObject fileObj = BusinessDataServiceHelper.loadSingle(obj.getLong("id"), "bds_file", "label");
        // A file that cannot be loaded, or that has no label collection, gets a label count of 0.
        if (fileObj != null && fileObj.getDynamicObjectCollection("label") != null) {
            info.setLabelNum(fileObj.getDynamicObjectCollection("label").size());
        } else {
            info.setLabelNum(0);
        }

        return info;
    }

    /**
     * 根据影像不同的类型分开处理
     *
     * @param fileUrl         Path
     * @param fileName        OrderName
     * @param fileCollectNode 流程节点
     * @return List<FileInfo>
     */
    private List<FileInfo> splitFileByType(String fileUrl, String fileName, String fileCollectNode) {
        // Takes the suffix from the name, or from the URL when the name has none, and builds the
        // pieces with createFileInfoList. Any failure there is logged and replaced by FILE_FAIL.
        // Every resulting piece gets the given collection node.
        logger.info("【影像采集】按文件类型处理开始：{}", fileName);
        List<FileInfo> fileInfoList = null;
        // 获取文件后缀
        String fileSuffix = FileUtils.getFileType(fileName);
        if (StringUtils.isEmpty(fileSuffix)) {
            fileSuffix = FileUtils.getFileType(fileUrl);
        }
        if (StringUtils.isEmpty(fileSuffix)) {
            // 文件名或地址取不到后缀则抛出异常
            throw new KDException(ErrorCodeContant.UNKNOW_FILE_TYPE);
        }
        // 文件切割
        try {
            fileInfoList = createFileInfoList(fileUrl, fileName, fileSuffix);
        } catch (Exception e) {
            logger.info("【影像采集】按文件类型处理失败：{}", e);
            throw new KDException(ErrorCodeContant.FILE_FAIL);
        }
        for (FileInfo fileInfo : fileInfoList) {
            fileInfo.setFileCollectNode(fileCollectNode);
        }
        logger.info("【影像采集】按文件类型处理完成：{}", fileName);
        return fileInfoList;
    }

    /**
     * 根据文件类型判断生成FileInfo列表
     *
     * @param fileUrl    文件路径
     * @param fileName   文件名称
     * @param fileSuffix 文件后缀
     * @return List<FileInfo>
     * @throws Exception
     */
    private List<FileInfo> createFileInfoList(String fileUrl, String fileName, String fileSuffix) throws Exception {
        // Non-classifiable suffixes become a single attachment. Otherwise AutoClassifyService
        // decides the type. Invoices are rendered per page (PDF), converted (OFD) or kept as one
        // image. Covers take the recognised number. Anything else becomes an attachment with the
        // recognised snapshot and page count.
        if (!FileContant.isClassifiable(fileSuffix)) {
            // 不能识别的文件直接采集为附件
            return dealAttachFile(fileUrl, fileName, fileSuffix, null, null, 1);
        }
        long start = System.currentTimeMillis();
        // 自动识别文件类型
        JSONObject fileTypeJson = AutoClassifyService.getFileType(fileUrl, fileName, null);
        logger.info("文件类型判断耗时{}", System.currentTimeMillis() - start);
        String fileType = fileTypeJson.getString("fileType");
        String billNo = fileTypeJson.getString("billNo");
        // pageNum is unboxed from the classifier result, so that result must contain it.
        int pageNum = fileTypeJson.getInteger("pageNum");
        String snapshotUrl = fileTypeJson.getString("snapshotUrl");
        String snapshotName = fileTypeJson.getString("snapshotName");

        List<FileInfo> fileInfoList;
        if (fileType.equals("invoice")) {
            if ("pdf".equalsIgnoreCase(fileSuffix)) {
                start = System.currentTimeMillis();
                fileInfoList = splitPdf(fileUrl, fileName);
                logger.info("切割pdf耗时{}", System.currentTimeMillis() - start);
            } else if ("ofd".equalsIgnoreCase(fileSuffix)) {
                fileInfoList = ofdToImage(fileUrl, fileName);
            } else {
                fileInfoList = dealImageFile(fileUrl, fileName, fileSuffix);
            }
            fileInfoList.stream().forEach(fileInfo -> {
                fileInfo.setFileType("invoice");
                fileInfo.setPageNum(pageNum);
            });
        } else if (fileType.equals("cover")) {
            // A cover PDF stays one piece whose snapshot comes from classification. It is not
            // rendered page by page.
            if ("pdf".equalsIgnoreCase(fileSuffix)) {
                fileInfoList = dealCoverPdfFile(fileUrl, fileName, snapshotUrl, snapshotName);
            } else if ("ofd".equalsIgnoreCase(fileSuffix)) {
                fileInfoList = ofdToImage(fileUrl, fileName);
            } else {
                fileInfoList = dealImageFile(fileUrl, fileName, fileSuffix);
            }

            fileInfoList.stream().forEach(fileInfo -> {
                fileInfo.setFileType("cover");
                fileInfo.setBillNo(billNo);
                fileInfo.setPageNum(pageNum);
            });
        } else {
            // 其他附件，有页数和快照
            fileInfoList = dealAttachFile(fileUrl, fileName, fileSuffix, snapshotUrl, snapshotName, pageNum);
        }
        return fileInfoList;
    }

    /**
     * 按照是否需要识别进行文件处理
     *
     * @param fileUrl         文件路径
     * @param fileName        文件名称
     * @param fileCollectNode 节点值
     * @param recognitionType 发票类型
     * @return List<FileInfo>
     */
    private List<FileInfo> splitFile(String fileUrl, String fileName, String fileCollectNode, String recognitionType) {
        // Used to convert attachments to invoices. PDFs are rendered per page, OFD files
        // converted, and other files kept as one piece. Every piece is forced to type invoice with
        // the given recognition type and collection node, and failures become FILE_FAIL.
        logger.info("【影像采集】文件处理开始：{}", fileName);
        List<FileInfo> fileInfoList = null;
        // 获取文件后缀
        String fileSuffix = FileUtils.getFileType(fileName);
        if (StringUtils.isEmpty(fileSuffix)) {
            fileSuffix = FileUtils.getFileType(fileUrl);
        }
        if (StringUtils.isEmpty(fileSuffix)) {
            // 文件名或地址取不到后缀则抛出异常
            throw new KDException(ErrorCodeContant.UNKNOW_FILE_TYPE);
        }

        // 文件切割
        try {
            if ("pdf".equalsIgnoreCase(fileSuffix)) {
                fileInfoList = splitPdf(fileUrl, fileName);
            } else if ("ofd".equalsIgnoreCase(fileSuffix)) {
                fileInfoList = ofdToImage(fileUrl, fileName);
            } else {
                fileInfoList = dealOtherFile(fileUrl, fileName, fileSuffix);
            }
        } catch (Exception e) {
            logger.info("【影像采集】影像文件处理失败：{}", e);
            throw new KDException(ErrorCodeContant.FILE_FAIL);
        }
        for (FileInfo fileInfo : fileInfoList) {
            fileInfo.setFileCollectNode(fileCollectNode);
            // 均设置为发票
            fileInfo.setFileType("invoice");
            fileInfo.setRecognitionType(recognitionType);
        }
        logger.info("【影像采集】文件处理完成：{}", fileName);
        return fileInfoList;
    }

    /**
     * @param list
     * @param uploadBatch
     * @param billId
     * @param startFileId
     * @param dealStart
     * @param isSupplement
     * @param collectType
     * @param pageId
     * @param isMulti
     * @param replaceUpload
     * @param forceFileType
     */
    public void addFile(List<FileInfo> list, String uploadBatch, Long billId, Long startFileId, boolean dealStart, boolean isSupplement, String collectType, String pageId, Boolean isMulti, List<Long> replaceUpload, String forceFileType) {
        // Processes one upload batch. It splits and classifies each source file, skips pieces
        // whose hash plus page number already exists on the page, and saves the rest with new
        // file_seq values. It then shifts later files when inserting after startFileId, removes
        // replaced files, records repeats and merge ids in the cache, and starts recognition or
        // marks files as done. In supplement mode only the matching cover is kept and new files
        // are bound to billId.
        this.isMulti = isMulti;
        // 起始文件的序号
        long startSeq = 0;
        // 本次插入后的终点序号
        long endSeq = 0;
        // 查询已建立的影像数据，用于确认插入顺序
        List<FileInfo> existList = queryFileByPageId2Open(billId);
        // Duplicate keys join the file hash with the page number; for example, hash "ab12" on page
        // 2 gives "ab122".
        Set<String> existsFileHashSet = new HashSet<>(existList.size());
        Set<String> restoreDeleteFileHashList = Sets.newHashSet();
        String billNo = "";
        // Because && binds tighter than ||, a file is skipped when it is a cover marked for
        // deletion or one of the files being replaced, so these hashes can be uploaded again.
        for (FileInfo info : existList) {
            //需要删除的封面和被替换的影像需要排除，不然hash冲突
            if (StringUtils.equals("cover", info.getFileType())
                    && needDeleteFileIds.contains(info.getFileId()) ||
                    (!kd.bos.orm.util.CollectionUtils.isEmpty(replaceUpload) && isReplaceImage(replaceUpload, info.getFileId()))) {
                continue;
            }
            existsFileHashSet.add(info.getFileHash() + info.getPageNo());
        }

        // 筛选起始文件之前的文件及序号
        List<FileInfo> findBillFileList = new ArrayList<>(16);
        // With a start file, only the files up to and including it are kept for the image number
        // lookup. startSeq and endSeq are used only in the log.
        if (startFileId != null && startFileId > 0) {
            // 说明是拖拽原始文件到新的位置或者移动位置
            for (FileInfo info : existList) {
                findBillFileList.add(info);
                if (startFileId.equals(info.getFileId())) {
                    // 记录起点的序号位置
                    startSeq = info.getFileSeq();
                    break;
                }
            }
            // 扩展的终点序号为起点扩展n个
            endSeq = startSeq + list.size();
        } else {
            findBillFileList = existList;// 正常顺序插入
        }


        // 找到最后一个不为空的影像编号
        int index = findBillFileList.size() - 1;
        String currImageNo = "";
        for (; index >= 0; index--) {
            FileInfo fileInfo = findBillFileList.get(index);
            if (StringUtils.isNotEmpty(fileInfo.getBillNo())) {
                currImageNo = fileInfo.getBillNo();
                break;
            }
        }
        // 通过单据号获取配置方案
        AbstractScheme scheme = SchemeConfigUtils.getSchemeConfigByImageNo(currImageNo);
        logger.info("影像采集文件{},单据id:{},选中文件:{},{},{},替扫:{}，是否为补改：{}", uploadBatch, billId, startFileId, startSeq, endSeq, dealStart, isSupplement);

        int repeatCount = 0;
        // 保存列表信息
        List<FileInfo> saveFileList = new ArrayList<FileInfo>(16);
        List<Long> saveFileIdList = new ArrayList<Long>(16);
        // insertCount counts the saved pieces; outside supplement mode it feeds incFileCount.
        int insertCount = 0;
        // list中最小的序号位置
        long maxSeq = getFileMinSeq(list);
        // 缓存进度数据
        pullNewPositionCache(list.size());
        //没保存成功时不删除被替换的数据
        boolean hasSave = false;
        // New pieces are numbered consecutively from maxSeq, the smallest file_seq in the incoming
        // list, or the current time when the list is empty. Example: incoming seqs 480 and 500
        // split into three pieces get 480, 481 and 482, and maxSeq ends at 483.
        for (FileInfo info : list) {
            // Recognition type "1" forces invoice for this source file only; the copy leaves
            // forceFileType unchanged for the next file.
            String tempForceFileType = forceFileType;
            // 识别类型为1时按发票处理
            if ("1".equalsIgnoreCase(info.getRecognitionType())) {
                tempForceFileType = "invoice";
            }
            List<FileInfo> subFileList;
            try {
                subFileList = splitFileOfNew(info.getFileUrl(), info.getFileName(), info.getFileCollectNode(), uploadBatch, isSupplement, tempForceFileType, info.getRescanStatus(), info.getRecognitionType());
                //补改时，只保留与被替换封面编号一致的封面
                if (isSupplement) {
                    // In supplement mode, only the cover whose number equals the replaced cover's
                    // number is kept. Any failure message stops the whole batch.
                    JSONObject supplementCover = supplementCover(subFileList);
                    String failMsg = supplementCover.getString("failMsg");
                    if (StringUtils.isNotEmpty(failMsg)) {
                        batchIncRecogCount(list.size(), uploadBatch);
                        putUploadFailCache(failMsg);
                        // The early return counts every source file of the batch as recognised and
                        // caches the message. Pieces already saved for earlier source files stay
                        // saved, and neither the replaced files nor the progress cache are
                        // touched.
                        return;
                    }
                    //替换影像传入的封面
                    subFileList = new ArrayList<>(1);
                    FileInfo subFileInfo = (FileInfo) supplementCover.get("fileInfo");
                    subFileList.add(subFileInfo);
                }

            } catch (Exception e) {
                logger.error("【影像采集】文件处理失败， fileUrl={}, fileName={}, fileCollectNode={}", info.getFileUrl(), info.getFileName(), info.getFileCollectNode());
                logger.error(e);
                // 需要处理减少识别中的数量
                batchIncRecogCount(list.size(), uploadBatch);
                // 上传失败的情况，结束当前请求，同时缓存报错
                putUploadFailCache(e.getMessage());
                return;
            }

            for (FileInfo subInfo : subFileList) {
                // Set.add returns false for a key already present, so repeats are caught both
                // against existing page files and between pieces of this same upload.
                if (existsFileHashSet.add(subInfo.getFileHash() + subInfo.getPageNo())) {
                    // Scanner uploads take their page number from the source file. The duplicate
                    // key above was already built from the piece's own page number.
                    if ("scanner".equals(info.getUploadType())) {
                        subInfo.setPageNo(info.getPageNo());
                    }
                    // 序列号从maxSeq开始递增
                    subInfo.setFileSeq(maxSeq++);
                    saveFileList.add(subInfo);
                    // 统计插入数据条数
                    insertCount = insertCount + 1;
                } else {
                    // Repeated pieces are not saved. In supplement mode they still advance the
                    // recognition count, because they never go through recognition.
                    if (isSupplement) {
                        // 重复的文件不会进入识别，这里直接计数
                        RecognitionService.incRecogCount(uploadBatch);
                    }
                    // Keys of repeats are collected so that cacheRestoreDeleteFile can find the
                    // existing files they match.
                    restoreDeleteFileHashList.add(subInfo.getFileHash() + subInfo.getPageNo());
                    repeatCount++;
                }
            }
            // 保存 并处理好影像数据状态
            if (!saveFileList.isEmpty()) {
                // Pieces are saved per source file, so an error on a later source file leaves the
                // earlier ones saved. hasSave records that at least one save call ran.
                List<Long> recogList = saveNewFile(saveFileList, uploadBatch, collectType, isSupplement, billId);
                saveFileIdList.addAll(recogList);
                saveFileList.clear();
                hasSave = true;
            }
        }
        // Runs before the replaced files are deleted below, so the re-query inside
        // cacheRestoreDeleteFile still sees them.
        cacheRestoreDeleteFile(restoreDeleteFileHashList, billId);

        // 更新排序
        updateSort(list, startFileId, dealStart, isSupplement, existList, saveFileIdList, maxSeq);


        // Replaced files are removed only if this call saved something. In supplement mode they
        // are soft-deleted through supplementDelete with the page's cached imageNo; otherwise they
        // are hard-deleted through delete.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(replaceUpload)) {
            if (hasSave) {
                if (isSupplement) {
                    PageCache pageCache = new PageCache(pageId);
                    String imageNo = pageCache.get("imageNo");
                    supplementDelete(replaceUpload, imageNo);
                } else {
                    delete(replaceUpload);
                }
            }
        }

        //缓存重复数量
        if (repeatCount > 0) {
            // Overwrites the page's repeat count with this call's count. When there are no
            // repeats, the previous cached value is left in place.
            setRepeatCount(repeatCount);
        }

        // When either auto-merge option is "1", the saved ids are appended to the JSON array
        // cached under SCANNER_FILE_ID_CACHE_KEY; for example, [11] plus [12, 13] gives [11, 12,
        // 13].
        String mergeInvoice = ImcConfigUtil.getValue("bds_config", "auto_merge_invoice");
        String mergeCover = ImcConfigUtil.getValue("bds_config", "auto_merge_cover");
        if (("1".equals(mergeInvoice) || "1".equals(mergeCover)) && StringUtils.isNotEmpty(pageId) && saveFileIdList != null && !saveFileIdList.isEmpty()) {
            PageCache pageCache = new PageCache(pageId);
            String cachedListStr = pageCache.get(SCANNER_FILE_ID_CACHE_KEY);
            if (StringUtils.isEmpty(cachedListStr)) {
                // 第一次写缓存
                pageCache.put(SCANNER_FILE_ID_CACHE_KEY, JSON.toJSONString(saveFileIdList));
            } else {
                // 不是第一次写缓存，需要追加缓存
                JSONArray cachedArray = JSONArray.parseArray(cachedListStr);
                cachedArray.addAll(saveFileIdList);
                pageCache.put(SCANNER_FILE_ID_CACHE_KEY, cachedArray.toJSONString());
            }
        }

        // The progress placeholders are cleared once the batch is saved, before recognition
        // starts.
        clearNewPositionCache();
        // 重置需要刷新的标识
        RecognitionService.pullNeedFresh(uploadBatch);
        // Supplement mode skips recognition. Each saved file is updated to deal_status "5" and
        // resource "supplement", and the recognition count advances once per file.
        if (isSupplement) {
            List<DynamicObject> updateList = Lists.newArrayList();
            if (!saveFileIdList.isEmpty()) {
                for (Long id : saveFileIdList) {
                    DynamicObject uobj = BusinessDataServiceHelper.newDynamicObject("bds_file");
                    uobj.set("id", id);
                    uobj.set("deal_status", "5");
                    uobj.set("resource", "supplement");//影像补改的资源节点
                    updateList.add(uobj);
                    RecognitionService.incRecogCount(uploadBatch);
                }
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[0]));
            }
        } else {
            // 设置影像总数
            RecognitionService.incFileCount(uploadBatch, insertCount - list.size());
            // Just before this, incFileCount adds insertCount minus the number of source files.
            // For example, one PDF saved as three pieces adds 2, while a source file whose pieces
            // were all repeats subtracts 1.
            if (saveFileIdList != null && !saveFileIdList.isEmpty()) {
                logger.info("【影像采集】文件识别开始：{}", saveFileIdList);
                // Schemes that need recognition start it asynchronously and pass along whether the
                // caller forced invoice. Otherwise the files are set to deal_status "5" directly
                // and counted as recognised.
                if (scheme.needRecog()) {
                    // 异步识别
                    RecognitionService.recognitionCheckAsync(saveFileIdList, uploadBatch, "invoice".equals(forceFileType));
                } else {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
                    // 修改对象
                    DynamicObject[] objs = BusinessDataServiceHelper.load(saveFileIdList.toArray(new Long[]{}), mainEntityType);
                    for (DynamicObject fileObj : objs) {
                        fileObj.set("deal_status", "5");
                        RecognitionService.incRecogCount(uploadBatch);
                    }
                    SaveServiceHelper.save(objs);
                }
            }
        }
    }

    /**
     * Linear search using equals on boxed Longs, so ids are compared by value rather than by
     * reference.
     */
    private boolean isReplaceImage(List<Long> replaceUpload, Long fileId) {
        for (Long replaceId : replaceUpload) {
            if (fileId.equals(replaceId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 根据影像文件id查询对应的影像单据编码
     *
     * @param fileId
     * @return
     */
    private String getBillNoByFileId(String fileId) {
        // Looks the id up in bds_file first, then through bds_bill_file to its bds_bill row.
        // Returns "" when the final row is not found.
        String billno = "";
        QFilter fileFilter = new QFilter("id", "=", Long.parseLong(fileId));
        DynamicObject file = null;
        //先查影像文件，查不到再通过单据文件查影像单据
        file = QueryServiceHelper.queryOne("bds_file", "billno,id", new QFilter[]{fileFilter});
        if (file == null) {
            DynamicObject billFile = QueryServiceHelper.queryOne("bds_bill_file", "billid", new QFilter[]{fileFilter});
            file = QueryServiceHelper.queryOne("bds_bill", "billno,id", new QFilter[]{new QFilter("id", "=", billFile.getLong("billid"))});
        }
        if (file != null) {
            billno = file.getString("billno");
        }
        return billno;
    }

    /**
     * 补改时，从子影像中找出与被替换封面编号一致的封面
     *
     * @param subFileList 子影像
     * @return 封面信息
     */
    private JSONObject supplementCover(List<FileInfo> subFileList) {
        // Returns a JSON object with one of two entries. fileInfo holds the first new cover whose
        // number equals the number of the cover cached through cacheReplaceCoverId. failMsg is set
        // instead when no cover id is cached, the old cover has no number, or no new cover
        // matches.
        JSONObject result = new JSONObject();
        String replaceCoverId = getReplaceCoverId();
        if (StringUtils.isEmpty(replaceCoverId)) {
            result.put("failMsg", "找不到需要替换的封面信息");
            return result;
        }
        QFilter idFilter = new QFilter("id", "=", Long.valueOf(replaceCoverId));
        DynamicObject oldCoverNoObj = QueryServiceHelper.queryOne("bds_file", "billno", idFilter.toArray());
        if (oldCoverNoObj != null && !StringUtils.isEmpty(oldCoverNoObj.getString("billNo"))) {
            String oldCoverNo = oldCoverNoObj.getString("billno");
            for (FileInfo subFile : subFileList) {
                if (subFile == null || !"cover".equals(subFile.getFileType())) {
                    continue;
                }
                String newCoverNo = subFile.getBillNo();
                if (oldCoverNo.equals(newCoverNo)) {
                    result.put("fileInfo", subFile);
                    return result;
                }
            }
            result.put("failMsg", "替换封面的影像单据编码与当前操作单据不一致，替换失败");
            return result;
        }
        result.put("failMsg", "被替换的封面编号为空");
        return result;
    }

    public void appendNewPosition(List<FileInfo> list, JSONObject customParam) {

    }

    /**
     * 记录已处理完成的文件位置
     *
     * @param fileUrl
     * @param index
     */
    private void incFinishPositionCache(String fileUrl, int index) {
        // Marks one piece as finished in the page's progress cache, under a key made of the index
        // followed by the URL; for example, index 2 of "u.pdf" gives "2u.pdf". This renews the
        // 600-second lifetime. Nothing is written when the progress cache is absent.
        String cache = CacheHelper.get(pageId + "newUploadPosition");
        if (cache != null) {
            JSONObject newUploadJson = JSONObject.parseObject(cache);
            JSONObject finishMap = newUploadJson.getJSONObject("finish");
            String fileKey = index + fileUrl;
            finishMap.put(fileKey, "");
            CacheHelper.put(pageId + "newUploadPosition", newUploadJson.toJSONString(), 600);
        }
    }

    /**
     * 缓存本次识别列表进度数据
     *
     * @param pageSize
     */
    private void pullNewPositionCache(int pageSize) {
        // Appends pageSize empty placeholders to newList. When the page has no progress cache yet,
        // it first creates the structure with an empty finish map. The result is stored for 600
        // seconds.
        String cache = CacheHelper.get(pageId + "newUploadPosition");

        JSONObject newUploadJson = new JSONObject();
        JSONArray arr = new JSONArray();
        JSONObject finish = new JSONObject();
        newUploadJson.put("newList", arr);
        newUploadJson.put("finish", finish);

        if (StringUtils.isNotEmpty(cache)) {
            newUploadJson = JSONObject.parseObject(cache);
            arr = newUploadJson.getJSONArray("newList");
        }

        for (int i = 0; i < pageSize; i++) {
            JSONObject json = new JSONObject();
            arr.add(json);
        }

        CacheHelper.put(pageId + "newUploadPosition", newUploadJson.toJSONString(), 600);
    }

    /**
     * 清理进度显示的缓存
     */
    private void clearNewPositionCache() {
        CacheHelper.remove(pageId + "newUploadPosition");
    }

    /**
     * 取最小的排序序号
     *
     * @param list
     * @return
     */
    private Long getFileMinSeq(List<FileInfo> list) {
        // Returns the smallest file_seq in the list, skipping null entries, or the current time in
        // milliseconds when the list is empty. addFile and addInvoiceFile start numbering new
        // pieces from this value.
        if (list == null || list.isEmpty()) {
            return System.currentTimeMillis();
        }

        Long minSeq = list.get(0).getFileSeq();
        for (FileInfo fileInfo : list) {
            if (fileInfo == null) {
                continue;
            }
            long fileSeq = fileInfo.getFileSeq();
            if (fileSeq < minSeq) {
                minSeq = fileSeq;
            }
        }
        return minSeq;
    }

    /**
     * 更新排序
     *
     * @param list
     * @param startFileId
     * @param dealStart
     * @param existList
     * @param saveFileIdList
     * @param maxSeq
     */
    private void updateSort(List<FileInfo> list, Long startFileId, boolean dealStart, boolean isSupplement, List<FileInfo> existList, List<Long> saveFileIdList, long maxSeq) {
        // After an insertion at startFileId, renumbers every existing file after the start file so
        // it follows the new pieces. Without a start file nothing changes.
        if (startFileId == null || startFileId < 1) {
            // startFileId 为空，不处理
            return;
        } else {
            // scanner类型的同一批次只更新一次
            FileInfo firstFile = list.get(0);
            // For scanner uploads, the counter under "bds_count" plus the first file's seq decides
            // the work: any call that gets a count above 1 returns at once, so only the first call
            // renumbers.
            if ("scanner".equals(firstFile.getUploadType())) {
                long count = RecognitionService.incCount("bds_count" + firstFile.getFileSeq());
                if (count > 1) {
                    return;
                }
            }
            // 标记是否已经过起始文件
            boolean start = false;
            List<DynamicObject> updateList = new ArrayList<>(16);
            // maxSeq is the next unused value after the new pieces, so the first following file
            // gets maxSeq + 1. Example: new pieces 480 to 482 leave maxSeq at 483, and the files
            // after the start file become 484, 485 and so on. The start file itself is not
            // renumbered.
            long endSeq = maxSeq;
            for (FileInfo info : existList) {
                if (startFileId.equals(info.getFileId())) {
                    // 标记后面的影像进行后移排序操作
                    start = true;
                } else {
                    if (start) {
                        endSeq++;
                        // 对序号进行修改
                        DynamicObject uobj = BusinessDataServiceHelper.newDynamicObject("bds_file");
                        uobj.set("id", info.getFileId());
                        uobj.set("file_seq", endSeq);
                        updateList.add(uobj);
                    }
                }
            }
            if (!updateList.isEmpty()) {
                SaveServiceHelper.update(updateList.toArray(new DynamicObject[]{}));
            }

            // The first saved id is cached for 300 seconds under newFileId. Outside supplement
            // mode this happens only with dealStart, which also hard-deletes the start file.
            if (isSupplement) {
                // 补改缓存第一张新文件
                if(!saveFileIdList.isEmpty()){
                    cacheNewFileId(saveFileIdList.get(0));
                }
            } else {
                // dealStart为true时，插入新文件后删除起始文件
                if (dealStart) {
                    if(!saveFileIdList.isEmpty()){
                        cacheNewFileId(saveFileIdList.get(0));
                    }
                    delete(Lists.newArrayList(startFileId));
                }

            }
        }
    }

    /**
     * 获取新增的文件ID
     *
     * @return
     */
    public String getNewFileId() {
        // Reads the id that cacheNewFileId stored for this page.
        logger.info("【影像采集服务】getNewFileId" + pageId + "newFileId");
        return CacheHelper.get(pageId + "newFileId");
    }

    /**
     * 缓存新增的文件ID
     *
     * @param fileId
     */
    public void cacheNewFileId(Long fileId) {
        logger.info("【影像采集服务】cacheNewFileId" + pageId + "newFileId");
        CacheHelper.put(pageId + "newFileId", String.valueOf(fileId), 300);
    }

    /**
     * 清除
     */
    public void removeNewFileId() {
        CacheHelper.remove(pageId + "newFileId");
    }

    /**
     * 通过文件id批量更新文件类型与影像单据编码
     *
     * @param fileIds  文件id集合
     * @param fileType 文件类型
     * @param billNo   影像单据编码
     */
    public void updateFileType(List<Long> fileIds, String fileType, String billNo) {
        // Same as the four-argument version with classify id 0, so other_attach_id is set to 0 for
        // non-standard types.
        updateFileType(fileIds, fileType, billNo, Long.valueOf(0));

    }

    /**
     * Like updateFileType, but it also rejects COVER_NO_FAIL as a cover number, clears
     * other_attach for the three standard types, and binds covers to billId with status "submit"
     * when billId is non-zero. Any other type is stored as attach with the type in other_attach,
     * and non-cover files lose their billno.
     */
    public void updateFileTypeAll(List<Long> fileIds, String fileType, String billNo, Long billId) {
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(fileIds)) {
            if ("cover".equalsIgnoreCase(fileType) && (StringUtils.isEmpty(billNo) || COVER_NO_FAIL.equals(billNo))) {
                throw new KDException(ErrorCodeContant.EMPTY_BILLNO);
            }
            RequestContext context = RequestContext.get();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
            // 修改对象
            DynamicObject[] objs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[]{}), mainEntityType);
            for (DynamicObject obj : objs) {
                obj.set("update_time", new Date());
                obj.set("modifier", context.getUserId());
                if (StringUtils.equals("cover", fileType)
                        || StringUtils.equals("invoice", fileType)
                        || StringUtils.equals("attach", fileType)) {
                    obj.set("file_type", fileType);
                    obj.set("other_attach", "");
                } else {
                    obj.set("file_type", "attach");
                    obj.set("other_attach", fileType);
                }
                if ("cover".equalsIgnoreCase(fileType)) {
                    obj.set("billno", billNo);
                    if (billId != null && billId != 0) {
                        obj.set("billid", billId);
                        obj.set("status", "submit");

                    }
                } else {
                    obj.set("billno", "");
                }
            }
            SaveServiceHelper.save(objs);
        }
    }


    /**
     * 通过文件id批量更新文件类型与影像单据编码
     *
     * @param fileIds  文件id集合
     * @param fileType 文件类型
     * @param billNo   影像单据编码
     */
    public void updateFileType(List<Long> fileIds, String fileType, String billNo, Long classifyId) {
        // A cover needs a number. Cover, invoice and attach are stored as given; any other type
        // becomes attach, with the type and classifyId recorded. Every non-cover file gets an
        // empty billno, and a null or empty id list does nothing.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(fileIds)) {
            if ("cover".equalsIgnoreCase(fileType) && StringUtils.isEmpty(billNo)) {
                throw new KDException(ErrorCodeContant.EMPTY_BILLNO);
            }
            RequestContext context = RequestContext.get();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
            // 修改对象
            DynamicObject[] objs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[]{}), mainEntityType);
            for (DynamicObject obj : objs) {
                obj.set("update_time", new Date());
                obj.set("modifier", context.getUserId());
                if (StringUtils.equals("cover", fileType)
                        || StringUtils.equals("invoice", fileType)
                        || StringUtils.equals("attach", fileType)) {
                    obj.set("file_type", fileType);
                } else {
                    obj.set("file_type", "attach");
                    obj.set("other_attach", fileType);
                    obj.set("other_attach_id", classifyId);
                }
                if ("cover".equalsIgnoreCase(fileType)) {
                    obj.set("billno", billNo);
                } else {
                    obj.set("billno", "");
                }
            }
            SaveServiceHelper.save(objs);
        }
    }

    /**
     * 补改时修改文件类型，同步处理发票表数据的删除状态
     *
     * @param fileIds  文件id集合
     * @param fileType 文件类型
     * @param imageNo  影像编号
     */
    public void supUpdateFileType(List<Long> fileIds, String fileType, String imageNo) {
        // Sets the new type on each file and logs the change. Files that were invoices have their
        // invoice rows marked deleted, and files that were attachments have them restored,
        // whatever the new type is. Files of any other old type leave their invoice rows alone.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(fileIds)) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
            // 修改对象
            DynamicObject[] objs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[]{}), mainEntityType);
            List<SupplementLogService.SupplementLog> logList = Lists.newArrayListWithExpectedSize(objs.length);
            String content = "原文件类型：%s，更新后的文件类型：%s";
            List<Long> delRelation = Lists.newArrayList();
            List<Long> addRelation = Lists.newArrayList();
            for (DynamicObject obj : objs) {
                String oldFileType = obj.getString("file_type");
                if (StringUtils.equals(oldFileType, "invoice")) {
                    delRelation.add(obj.getLong("id"));
                } else if (StringUtils.equals(oldFileType, "attach")) {
                    addRelation.add(obj.getLong("id"));
                }
                obj.set("file_type", fileType);
                String logContent = String.format(content, oldFileType, fileType);
                SupplementLogService.SupplementLog supplementLog = new SupplementLogService.SupplementLog(imageNo, obj.getLong("id")
                        , SupplementLogService.SupplementType.SUP_UPDATE_FILE_TYPE, logContent);
                logList.add(supplementLog);
            }
            SaveServiceHelper.save(objs);
            SupplementLogService.log(logList);
            supDeleteInvoice(imageNo, delRelation, "1", "文件类型处理为附件，将发票表数据变成删除状态");
            supDeleteInvoice(imageNo, addRelation, "0", "文件类型处理为附件，将发票表数据恢复称未删除状态");
        }
    }

    /**
     * 更新文件某字段值
     *
     * @param fileValueMap 文件id与字段值
     * @param key
     */
    public void updateFile(Map<Long, Object> fileValueMap, String key) {
        // Sets one field per file from the map, skipping null values. For rotation_angle with
        // openAngleOnFileUrl on, the image at file_url is rotated by the value and the stored
        // angle is reset to 0; in that case the value must be an Integer.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(fileValueMap)) {
            boolean needAngleOnFileUrl = "rotation_angle".equals(key) && BdsConfigContant.openAngleOnFileUrl();
            RequestContext context = RequestContext.get();
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
            // 修改对象
            DynamicObject[] objs = BusinessDataServiceHelper.load(fileValueMap.keySet().toArray(new Long[]{}), mainEntityType);
            for (DynamicObject obj : objs) {
                obj.set("update_time", new Date());
                obj.set("modifier", context.getUserId());
                Object value = fileValueMap.get(obj.getPkValue());
                if (value != null) {
                    if (needAngleOnFileUrl) {
                        //直接对影像旋转
                        String fileUrl = obj.getString("file_url");
                        int angle = (Integer) value;
                        JSONObject jpgInfo = new JSONObject();
                        JpgUtils.jpgRotate(fileUrl, angle, jpgInfo, true);
                        // 将角度重新置为0
                        obj.set("rotation_angle", 0);
                    } else {
                        obj.set(key, value);
                    }
                }
            }
            SaveServiceHelper.save(objs);
        }
    }

    /**
     * 通过文件id批量修改排序
     *
     * @param fileIds 文件id
     */
    public void updateSort(List<Long> fileIds) {
        // Renumbers the given files 1, 2, 3 and so on in list order. An id listed twice keeps its
        // later position.
        Map<Long, Integer> map = new HashMap<>(fileIds.size());
        int seq = 1;
        for (Long id : fileIds) {
            map.put(id, seq++);
        }
        RequestContext context = RequestContext.get();
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
        // 修改对象
        DynamicObject[] objs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[]{}), mainEntityType);
        for (DynamicObject obj : objs) {
            obj.set("file_seq", map.get(obj.getLong("id")));
            obj.set("update_time", new Date());
            obj.set("modifier", context.getUserId());
        }
        SaveServiceHelper.save(objs);
    }

    /**
     * 更新影像文件为删除状态
     */
    public void supplementDelete(List<Long> fileIds, String imageNo) {
        // Soft delete for supplement: files get delete_status "1" and a supplement log, and the
        // invoice rows of files typed invoice are marked deleted too. Nothing is removed from
        // storage.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
        // 修改对象
        Long[] pks = fileIds.toArray(new Long[]{});
        DynamicObject[] objs = BusinessDataServiceHelper.load(pks, mainEntityType);
        for (DynamicObject obj : objs) {
            obj.set("delete_status", "1");
        }
        SupplementLogService.log(imageNo, fileIds, SupplementLogService.SupplementType.SUP_DELETE, "保存时，文件标记为补改删除状态");
        SaveServiceHelper.save(objs);
        List<Long> invoiceFileIds = Arrays.stream(objs).filter(v -> StringUtils.equals(v.getString("file_type"), "invoice"))
                .map(v -> v.getLong("id")).collect(Collectors.toList());
        supDeleteInvoice(imageNo, invoiceFileIds, "1", "保存时，发票表数据标记为补改删除状态");
    }

    /**
     * 改变发票表中对应的发票删除状态
     *
     * @param fileIds
     * @param deleteStatus
     */
    public void supDeleteInvoice(String imageNo, List<Long> fileIds, String deleteStatus, String content) {
        // Sets delete_status on every bds_invoice row of the given files and writes a supplement
        // log with the given content. The log entry is written before the rows are saved.
        DynamicObject[] objs = BusinessDataServiceHelper.load("bds_invoice", "id,delete_status,fileid",
                new QFilter[]{new QFilter("fileid", "in", fileIds)});
        if (objs == null) {
            return;
        }
        for (DynamicObject obj : objs) {
            obj.set("delete_status", deleteStatus);
        }
        SupplementLogService.log(imageNo, fileIds, SupplementLogService.SupplementType.SUP_DELETE, content);
        SaveServiceHelper.save(objs);
    }

    /**
     * 删除文件及其发票数据，并清理不再被引用的源文件
     *
     * @param fileIds 文件id
     */
    public void delete(List<Long> fileIds) {
        // Hard delete. It removes the snapshot, PDF and compressed copies of every loaded file,
        // then the invoice rows and the file rows, and finally any source file that no remaining
        // row still references. Files tied to a receipt attachment are handled by deleteRimAtt
        // instead and are only soft-deleted.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
        // 修改对象
        Long[] pks = fileIds.toArray(new Long[]{});
        DynamicObject[] objs = BusinessDataServiceHelper.load(fileIds.toArray(new Long[]{}), mainEntityType);
        Set<String> urlList = Sets.newHashSetWithExpectedSize(objs.length);
        Map<Long, Long> rimAttachPks = new HashMap<>(fileIds.size());
        for (DynamicObject obj : objs) {
            FileUtils.deleteAttach(obj.getString("snapshot_url"));
            FileUtils.deleteAttach(obj.getString("pdf_url"));
            FileUtils.deleteAttach(obj.getString("compress_url"));
            urlList.add(obj.getString("file_url"));
            long rimAttachid = obj.getLong("rim_attachid");
            long fileid = obj.getLong("id");
            if (rimAttachid != 0) {
                rimAttachPks.put(fileid, rimAttachid);
            }
        }

        // 过滤掉关联收票附件的文件
        pks = Arrays.stream(pks).filter(t -> !rimAttachPks.containsKey(t)).collect(Collectors.toList()).toArray(new Long[0]);

        // 收票附件表删除
        deleteRimAtt(rimAttachPks);

        // 先删除发票表
        QFilter filter = new QFilter("fileid", "in", pks);
        // pks no longer contains rim-attached files, so their invoice and file rows are handled
        // only by deleteRimAtt.
        DeleteServiceHelper.delete("bds_invoice", new QFilter[]{filter});
        // 删除主数据
        DeleteServiceHelper.delete(mainEntityType, pks);

        //同一个源文件可能被其他影像引用，只删除不再被引用的源文件
        DynamicObject[] urlListFiles = BusinessDataServiceHelper.load("bds_file", "file_url", new QFilter[]{new QFilter("file_url", "in", urlList)});
        Set<String> surviveFiles = Arrays.stream(urlListFiles).map(v -> v.getString("file_url")).collect(Collectors.toSet());
        urlList.removeAll(surviveFiles);
        for (String fileUrl : urlList) {
            FileUtils.deleteAttach(fileUrl);
        }
    }

    /**
     * 删除收票附件及其关联的影像文件、发票数据
     *
     * @param fileIdMap fileId:attachId
     */
    public void deleteRimAtt(Map<Long, Long> fileIdMap) {
        // Soft-deletes the listed files and their invoice rows and logs this with an empty image
        // number. It then hard-deletes the rim_attach rows and their rim_attach_relation rows,
        // matching attach_id as strings.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(fileIdMap)) {
            return;
        }

        logger.info("【星瀚影像】删除收票附件表{} {}", fileIdMap);
        // 先根据fileId 更新采集到的附件删除状态
        Long[] bdsFilePks = fileIdMap.keySet().toArray(new Long[0]);
        DynamicObject[] fileObjs = BusinessDataServiceHelper.load(bdsFilePks, EntityMetadataCache.getDataEntityType("bds_file"));
        for (DynamicObject obj : fileObjs) {
            obj.set("delete_status", "1");
        }
        SaveServiceHelper.save(fileObjs);

        // 根据fileId 再更新发票数据删除标识
        QFilter filter = new QFilter("fileid", "in", bdsFilePks);
        DynamicObject[] invObjs = BusinessDataServiceHelper.load("bds_invoice", "delete_status", filter.toArray());
        for (DynamicObject obj : invObjs) {
            obj.set("delete_status", "1");
        }
        SaveServiceHelper.save(invObjs);
        SupplementLogService.log("", Arrays.asList(bdsFilePks), SupplementLogService.SupplementType.SUP_DELETE, "保存时，文件标记为补改删除状态");

        Collection<Long> rimAttachPks = fileIdMap.values();

        List<String> rimAttachPkStrs = rimAttachPks.stream().map(t -> t.toString()).collect(Collectors.toList());
        // 删除收票附件
        DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("rim_attach"), rimAttachPks.toArray(new Long[0]));
        // 删除收票附件关系表
        QFilter attachIdsQf = new QFilter("attach_id", "in", rimAttachPkStrs);
        DeleteServiceHelper.delete("rim_attach_relation", attachIdsQf.toArray());
    }

    /**
     * 清除临时文件
     *
     * @return 删除数量
     */
    public int deleteTemp() {
        // Hard-deletes up to 200 files, ordered by id, whose status is still "waiting" and whose
        // create_time falls within the last six hours. Returns how many ids were passed to delete.
        logger.info("星瀚影像，清除临时文件（可能超时sql）");
        // 查询最近6小时内创建、仍为待提交状态的文件
        QFilter filter1 = new QFilter("create_time", ">", DateUtils.addHour(new Date(), -6));
        QFilter filter2 = new QFilter("status", "=", "waiting");
        DynamicObjectCollection collect = QueryServiceHelper.query("bds_file", "id", new QFilter[]{filter1, filter2}, "id", 200);
        List<Long> fileIds = new ArrayList<>(collect.size());
        for (DynamicObject obj : collect) {
            fileIds.add(obj.getLong("id"));
        }
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(fileIds)) {
            delete(fileIds);
            return fileIds.size();
        }
        return 0;
    }

    /**
     * 根据文件集合进行保存
     *
     * @param fileInfoList
     * @param uploadBatch
     * @param collectType
     * @param isSupplement
     * @return
     */
    private List<Long> saveNewFile(List<FileInfo> fileInfoList, String uploadBatch, String collectType, boolean isSupplement, Long billId) {
        // Saves each piece on its own. Pieces flagged first reload the existing row with their id;
        // the others get a new object and their rescan status. A failure on one piece is logged
        // and counted as recognised, and the loop continues. Returns the ids saved successfully,
        // or null for an empty input.
        if (!kd.bos.orm.util.CollectionUtils.isEmpty(fileInfoList)) {
            InvoiceSaveService saveService = new InvoiceSaveService();
            List<Long> recogList = new ArrayList<>(8);
            for (FileInfo info : fileInfoList) {
                try {
                    DynamicObject obj;
                    if (info.isFirstFlag()) {
                        QFilter filter = new QFilter("id", "=", info.getFileId());
                        String selectFields = MetadataUtil.getFields("bds_file");
                        obj = BusinessDataServiceHelper.loadSingle("bds_file", selectFields, new QFilter[]{filter});
                    } else {
                        obj = BusinessDataServiceHelper.newDynamicObject("bds_file");
                        if (StringUtils.isNotEmpty(info.getRescanStatus())) {
                            obj.set("rescan_status", info.getRescanStatus());
                        }
                    }
                    // Runs before the invoice save, because this is where a new piece gets the
                    // file id that its invoice row is tied to.
                    saveNewFile(obj, info, collectType, isSupplement, billId);
                    // 保存发票json
                    if (info.getInvoice() != null) {
                        saveService.save(info.getInvoice(), 0L, info.getFileId());
                    }
                    // compress_url is set to the snapshot URL on both the FileInfo and the row.
                    if (info.getSnapshotUrl() != null) {
                        info.setCompressUrl(info.getSnapshotUrl());
                        obj.set("compress_url", info.getSnapshotUrl());
                    }
                    SaveServiceHelper.save(new DynamicObject[]{obj});
                    recogList.add(info.getFileId());
                } catch (Exception e) {
                    logger.info("[影像采集]文件采集失败{} {}", info.getFileId(), info.getFileName());
                    logger.error(e);
                    // 需要处理减少识别中的数量
                    RecognitionService.incRecogCount(uploadBatch, "[影像识别]错误" + e.getMessage());
                }
            }
            return recogList;
        }
        return null;
    }

    /**
     * 影像文件保存入库
     *
     * @param obj
     * @param info
     * @param collectType
     * @param isSupplement
     * @param billId
     */
    public void saveNewFile(DynamicObject obj, FileInfo info, String collectType, boolean isSupplement, Long billId) {
        // Fills a file row from a piece and assigns its id; the caller saves it. Only collectType
        // "2" also sets a display name without the extension; for example, "scan.a.pdf" gives
        // "scan.a".
        obj.set("file_name", info.getFileName());
        if (!StringUtils.equals(collectType, "1") && StringUtils.equals(collectType, "2")) {
            String fileName = info.getFileName();
            int lastPointInde = fileName.lastIndexOf(".");
            if (lastPointInde != -1) {
                obj.set("file_show_name", fileName.substring(0, lastPointInde));
            }
        }
        // file_num is taken from RecognitionService.getBillFileNum on every save.
        obj.set("file_num", RecognitionService.getBillFileNum());
        obj.set("file_url", info.getFileUrl());
        obj.set("pdf_url", info.getPdfUrl());
        obj.set("snapshot_name", info.getSnapshotName());
        obj.set("snapshot_url", info.getSnapshotUrl());
        obj.set("status", "waiting");
        obj.set("create_time", new Date());
        obj.set("file_type", info.getFileType());
        obj.set("billno", info.getBillNo());
        obj.set("file_collect_type", collectType);
        // 处理状态
        if (StringUtils.isEmpty(info.getDealStatus())) {
            // A piece with no deal status gives the row "2". The FileInfo itself is set to "0"
            // further down, whatever the row holds.
            obj.set("deal_status", "2");
        } else {
            obj.set("deal_status", info.getDealStatus());
        }
        obj.set("delete_status", "0");
        obj.set("file_collect_node", info.getFileCollectNode());
        // Rows are tied to this service's page and get resource "collect". In supplement mode,
        // addFile later updates the resource to "supplement".
        obj.set("pageid", this.pageId);
        obj.set("update_time", new Date());
        obj.set("file_seq", info.getFileSeq());
        obj.set("file_hash", info.getFileHash());
        obj.set("creater", RequestContext.get().getUserId());
        obj.set("modifier", RequestContext.get().getUserId());
        obj.set("pageno", info.getPageNo());
        obj.set("file_suffix", info.getFileSuffix());
        obj.set("resource", "collect");
        obj.set("pagenum", info.getPageNum());
        obj.set("rotation_angle", info.getRotationAngle());
        // upload_seq comes from CacheHelper.inc on a per-page key with a 3600-second lifetime.
        long uploadSeq = CacheHelper.inc(pageId + "UploadSeq", 3600);
        obj.set("upload_seq", uploadSeq);
        // First-flag pieces keep the id they were given (startFileId), so the loaded row is
        // updated in place; all other pieces get a new id.
        if (!info.isFirstFlag()) {
            info.setFileId(ID.genLongId());
        }
        // 如果是补改的，则覆盖一些参数
        if (isSupplement) {
            // In supplement mode the file is bound to billId and marked submitted straight away.
            obj.set("billid", billId);
            obj.set("status", "submit");
        }
        obj.set("file_size", info.getFileSize());
        info.setStatus("waiting");
        info.setDealStatus("0");
        // The recognition type is merged into any existing file_detail_tag JSON rather than
        // replacing it.
        if (kd.bos.dataentity.utils.StringUtils.isNotBlank(info.getRecognitionType())) {
            JSONObject fileDetailJson = new JSONObject();
            String fileDetail = obj.getString("file_detail_tag");
            if (kd.bos.dataentity.utils.StringUtils.isNotBlank(fileDetail)) {
                fileDetailJson = JSONObject.parseObject(fileDetail);
            }
            fileDetailJson.put("recognitionType", info.getRecognitionType());
            obj.set("file_detail_tag", fileDetailJson.toJSONString());
        }
        obj.set("id", info.getFileId());
    }


    /**
     * PDF 文件按页切割为单页PDF
     *
     * @param fileUrl  PDF文件地址
     * @param fileName 文件名称
     * @return 切割后的文件地址
     * @throws Exception
     */
    public JSONArray splitPdf2Pdf(String fileUrl, String fileName) throws Exception {
        // Splits a PDF into one-page PDFs uploaded as "<name>_<n>.pdf", with n counting from 1;
        // for example, "inv.pdf" with 3 pages gives inv_1.pdf to inv_3.pdf. A one-page PDF returns
        // its own URL and name. An empty stream or zero pages throws EMPTY_FILE_ERROR.
        JSONArray splitedPdfArray = new JSONArray();
        try (
                InputStream fileInputStream = FileUtils.getAttachStream(fileUrl);
        ) {
            byte[] streamByte = FileUtils.getByte(fileInputStream);
            if (streamByte == null || streamByte.length == 0) {
                throw new KDException(ErrorCodeContant.EMPTY_FILE_ERROR);
            }
            try (
                    PDDocument document = PDDocument.load(streamByte);
            ) {
                int numberOfPages = document.getNumberOfPages();
                if (numberOfPages == 0) {
                    throw new KDException(ErrorCodeContant.EMPTY_FILE_ERROR);
                }
                if (numberOfPages == 1) {
                    JSONObject splitedPdfInfo = new JSONObject();
                    splitedPdfInfo.put("fileUrl", fileUrl);
                    splitedPdfInfo.put("fileName", fileName);
                    splitedPdfArray.add(splitedPdfInfo);
                    return splitedPdfArray;
                }
                for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
                    PDDocument splitDoc = new PDDocument();
                    splitDoc.addPage(document.getPage(pageIndex));
                    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                        JSONObject splitedPdfInfo = new JSONObject();
                        splitDoc.save(os);
                        // The file name must contain a dot, because the base name is cut at the
                        // last one.
                        String splitedFileName = fileName.substring(0, fileName.lastIndexOf(".")).concat("_" + (pageIndex + 1)).concat(".pdf");
                        String splitedFileUrl = FileUtils.upload(os.toByteArray(), FileUtils.addRandomPrefix(splitedFileName));
                        logger.info("【影像采集】PDF文件切割后的文件地址：{}", splitedFileUrl);
                        splitedPdfInfo.put("fileUrl", splitedFileUrl);
                        splitedPdfInfo.put("fileName", splitedFileName);
                        splitedPdfArray.add(splitedPdfInfo);
                        splitDoc.close();
                    }
                }
            }
        } catch (IOException e) {
            logger.info("【影像采集】PDF文件切割失败：{}", e);
            throw e;
        }
        return splitedPdfArray;
    }

    /**
     * PDF 文件切割为图片
     *
     * @param fileUrl  PDF文件地址
     * @param fileName 文件名称
     * @return 切割后的文件信息
     */
    public List<FileInfo> splitPdf(String fileUrl, String fileName) {
        // 返回结果
        List<FileInfo> list;
        // Renders PDF pages to JPG images at the configured DPI and uploads each one. Every piece
        // carries the SHA-256 of the whole PDF and suffix "pdf". Only the first page is kept when
        // page two is an invoice list, when direct analysis returns invoice data, or when isMulti
        // is set.
        try (
                // 获取文件流
                InputStream fileInputStream = FileUtils.getAttachStream(fileUrl);
        ) {
            byte[] streamByte = FileUtils.getByte(fileInputStream); // 使用字节数据加载PDF
            // All pieces share this hash, so their duplicate keys in addFile differ only by page
            // number.
            String fileHash = FileUtils.getSHA256(streamByte);
            try (
                    PDDocument document = PDDocument.load(streamByte);
            ) {
                // 获取PDF页数
                int numberOfPages = document.getNumberOfPages();
                if (numberOfPages == 0) {
                    throw new KDException(ErrorCodeContant.EMPTY_FILE_ERROR);
                }
                // 多页时先通过第二页关键字判断是否是发票清单
                boolean analysisFlag = true;
                JSONArray invoice = null;

                if (numberOfPages > 1) {
                    PDFTextStripper stripper = new PDFTextStripper();
                    stripper.setStartPage(2);
                    stripper.setEndPage(2);
                    String textFromPage = stripper.getText(document);

                    // The list keyword must appear after index 1 of the second page's text.
                    // Otherwise, the page is treated as a continuation only if all five keywords
                    // appear after index 0.
                    if (textFromPage.indexOf("清单") > 1) {
                        analysisFlag = false;
                        numberOfPages = 1;
                    } else if (textFromPage.indexOf("所属增值税") > 0 && textFromPage.indexOf("发票代码") > 0 && textFromPage.indexOf("页") > 0
                            && textFromPage.indexOf("第") > 0 && textFromPage.indexOf("者提") > 0) {
                        analysisFlag = false;
                        numberOfPages = 1;
                    }
                }

                // 解析成功时只处理第一页
                if (analysisFlag) {
                    // Analyses the original PDF directly. When invoice data comes back, the single
                    // piece gets deal_status "5" and that data, which saveNewFile passes to
                    // InvoiceSaveService.
                    invoice = RecognitionService.analysis(fileUrl);
                    if (invoice != null) {
                        numberOfPages = 1;
                    }
                }

                list = new ArrayList<>(numberOfPages);
                // PDF文件渲染器
                PDFRenderer pdfRenderer = new PDFRenderer(document);
                float dpi = getPdfDpi();
                for (int pageIndex = 0; pageIndex < numberOfPages; pageIndex++) {
                    // Each page is marked finished in the progress cache with its 0-based index
                    // before it is rendered.
                    incFinishPositionCache(fileUrl, pageIndex);
                    // 根据dpi，将PDF中的第index页转换成图片。
                    BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(pageIndex, dpi, ImageType.RGB);
                    // 图片名称
                    String imageName = fileName.substring(0, fileName.lastIndexOf('.')) + '_' + pageIndex + ".jpg";
                    try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
                        ImageIO.write(bufferedImage, "jpg", os);
                        // 切割后的图片url
                        String subUrl = FileUtils.upload(os.toByteArray(), FileUtils.addRandomPrefix(imageName));
                        FileInfo fileInfo = new FileInfo(fileUrl, fileName, subUrl, imageName, pageIndex + 1);
                        fileInfo.setFileHash(fileHash);
                        fileInfo.setFileSuffix("pdf");
                        if (invoice != null) {
                            fileInfo.setDealStatus("5");
                            fileInfo.setInvoice(invoice);
                        }
                        list.add(fileInfo);
                    }
                    // 批量导入时只处理一页
                    if (isMulti) {
                        break;
                    }
                }
            }
        } catch (KDException e) {
            // KDExceptions such as EMPTY_FILE_ERROR pass through unchanged; any other failure is
            // wrapped as PDF_SPLIT_ERROR.
            logger.info("【影像采集】影像文件切割失败：{}", e);
            throw e;
        } catch (Exception e) {
            logger.info("【影像采集】影像文件切割失败：{}", e);
            throw new KDException(e, ErrorCodeContant.PDF_SPLIT_ERROR);
        }
        return list;
    }

    /**
     * 获取dpi 信息
     *
     * @return
     */
    private float getPdfDpi() {
        // Defaults to 300 DPI. A file_pdf_split_dpi value overrides it and must parse as a float.
        float dpi = 300;
        String dpiStr = ImcConfigUtil.getValue("bds_config", "file_pdf_split_dpi");
        if (StringUtils.isNotEmpty(dpiStr)) {
            dpi = Float.parseFloat(dpiStr);
        }
        logger.info("subPdf dpi {}", dpi);
        return dpi;
    }

    /**
     * OFD转图片
     *
     * @return fileInfos
     */
    public List<FileInfo> ofdToImage(String fileUrl, String fileName) {
        // The working directory is named by the MD5 of the URL, and the stored hash is
        // FileUtils.getSHA256 of the URL. The result is one piece, with the converted image as
        // snapshot and the converted PDF as pdf_url.
        incFinishPositionCache(fileUrl, 0);
        List<FileInfo> list = new ArrayList<FileInfo>(1);
        String fileHash = MD5.md5Hex(fileUrl);
        String path = FileUtils.getFileDir() + fileHash;
        JSONObject jpg = RecognitionService.ofdConvert(fileUrl, path, fileName, fileHash);
        // 图片名称
        String imageName = fileName.substring(0, fileName.lastIndexOf('.')) + ".jpg";
        FileInfo fileInfo = new FileInfo(fileUrl, fileName, jpg.getString("image"), imageName, 1);
        fileInfo.setFileHash(FileUtils.getSHA256(fileUrl));
        // ofd转换后的pdf地址
        fileInfo.setPdfUrl(jpg.getString("pdf"));
        fileInfo.setFileSuffix("ofd");
        list.add(fileInfo);
        return list;
    }

    /**
     * 其他文件的处理，图片以自身作为快照
     *
     * @return fileInfos
     */
    public List<FileInfo> dealOtherFile(String fileUrl, String fileName, String fileSuffix) {
        // Images use themselves as snapshot, and other files get no snapshot. The result is always
        // a single piece on page 1.
        List<FileInfo> list = new ArrayList<FileInfo>(1);
        FileInfo fileInfo = null;
        if (FileContant.isImage(fileSuffix)) {
            fileInfo = new FileInfo(fileUrl, fileName, fileUrl, fileName, 1);
        } else {
            fileInfo = new FileInfo(fileUrl, fileName, null, null, 1);
        }
        fileInfo.setFileHash(FileUtils.getSHA256(fileUrl));
        fileInfo.setFileSuffix(fileSuffix);
        list.add(fileInfo);
        return list;
    }


    /**
     * 附件上传，直接使用原文件或自带快照
     *
     * @return fileInfos
     */
    public List<FileInfo> dealAttachFile(String fileUrl, String fileName, String fileSuffix, String snapshotUrl, String snapshotName, int pageNum) {
        // Always returns a single attachment piece. Images are their own snapshot; other files use
        // the snapshot passed in, which may be null.
        incFinishPositionCache(fileUrl, 0);
        List<FileInfo> list = new ArrayList<FileInfo>(1);
        FileInfo fileInfo;
        // 图片的快照url和文件地址url一样
        if (FileContant.isImage(fileSuffix)) {
            fileInfo = new FileInfo(fileUrl, fileName, fileUrl, fileName, 1);
        } else {
            fileInfo = new FileInfo(fileUrl, fileName, snapshotUrl, snapshotName, 1);
        }
        fileInfo.setFileHash(FileUtils.getSHA256(fileUrl));
        fileInfo.setFileSuffix(fileSuffix);
        // 类型固定为附件
        fileInfo.setFileType("attach");
        fileInfo.setPageNum(pageNum);
        list.add(fileInfo);
        return list;
    }

    /**
     * Returns one piece that uses the image itself as snapshot; the file type is left for the
     * caller to set.
     */
    public List<FileInfo> dealImageFile(String fileUrl, String fileName, String fileSuffix) {
        incFinishPositionCache(fileUrl, 0);
        List<FileInfo> list = new ArrayList<FileInfo>(1);
        // 图片的快照url和文件地址url一样
        FileInfo fileInfo = new FileInfo(fileUrl, fileName, fileUrl, fileName, 1);
        fileInfo.setFileHash(FileUtils.getSHA256(fileUrl));
        fileInfo.setFileSuffix(fileSuffix);
        list.add(fileInfo);
        return list;
    }

    /**
     * Keeps the whole cover PDF as one piece on page 1, using the snapshot from classification.
     */
    public List<FileInfo> dealCoverPdfFile(String fileUrl, String fileName, String snapshotUrl, String snapshotName) {
        incFinishPositionCache(fileUrl, 0);
        // pdf封面只返回一份文件数据
        FileInfo info = new FileInfo(fileUrl, fileName, snapshotUrl, snapshotName, 1);
        info.setFileHash(FileUtils.getSHA256(fileUrl));
        info.setFileSuffix("pdf");
        List<FileInfo> resultList = new ArrayList<>();
        resultList.add(info);
        return resultList;
    }

    public ProgressInfo getProgressInfo(String uploadBatch, AbstractFormPlugin plugin) {
        // Reads the batch's recognition count and total. An error message stored with the count is
        // shown on the plugin's view before the progress is returned.
        JSONObject recogJson = RecognitionService.getRecogCount(uploadBatch);
        if (StringUtils.isNotEmpty(recogJson.getString("errMsg"))) {
            plugin.getView().showMessage(recogJson.getString("errMsg"));
        }
        int total = RecognitionService.getTotal(uploadBatch);
        logger.info("recogJson : {} {} {}", uploadBatch, recogJson, total);
        return new ProgressInfo(uploadBatch, total, recogJson.getIntValue("count"), RecognitionService.getNeedFresh(uploadBatch));
    }

    public int getRepeatCount() {
        // Returns 0 when nothing is cached; a cached value must be an integer string.
        String countStr = CacheHelper.get(pageId + "RepeatCount");
        if (StringUtils.isEmpty(countStr)) {
            return 0;
        } else {
            return Integer.parseInt(countStr);
        }
    }

    public void setRepeatCount(int count) {
        // A count of 0 or less removes the cached value instead of storing it.
        if (count > 0) {
            CacheHelper.put(pageId + "RepeatCount", String.valueOf(count));
        } else {
            CacheHelper.remove(pageId + "RepeatCount");
        }
    }

    /**
     * Finds page files that match repeated uploads and are also marked for deletion, and appends
     * their ids, as strings, to the page's restore list. Each existing file's key is added to the
     * repeat set; add returns false only for keys already present, meaning a repeated key or the
     * key of an earlier existing file. This also extends the caller's set.
     */
    public void cacheRestoreDeleteFile(Set<String> restoreDeleteFileHashList, Long billId) {
        if (restoreDeleteFileHashList.isEmpty()) {
            return;
        }
        List<String> ids = Lists.newArrayListWithExpectedSize(restoreDeleteFileHashList.size());
        List<FileInfo> existList = queryFileByPageId2Open(billId);
        for (FileInfo info : existList) {
            if (!restoreDeleteFileHashList.add(info.getFileHash() + info.getPageNo())) {
                //重复且是需要被删除的影像，才缓存用于恢复
                if (needDeleteFileIds.contains(info.getFileId())) {
                    ids.add(info.getFileId() + "");
                }

            }

        }
        if (ids.isEmpty()) {
            return;
        }
        CacheHelper.get(getRestoreDeleteFileKey());
        JSONArray restoreDeleteIds = getRestoreDeleteFile();
        restoreDeleteIds.addAll(ids);

        CacheHelper.put(getRestoreDeleteFileKey(), restoreDeleteIds.toJSONString());
    }

    public JSONArray getRestoreDeleteFile() {
        // Returns the cached array, or a new empty one when nothing is cached, so callers can
        // always append to the result.
        String restoreDelete = CacheHelper.get(getRestoreDeleteFileKey());
        JSONArray restoreDeleteIds = new JSONArray();
        if (StringUtils.isNotBlank(restoreDelete)) {
            restoreDeleteIds = JSONArray.parseArray(restoreDelete);
        } else {
            restoreDeleteIds = new JSONArray();
        }
        return restoreDeleteIds;
    }

    private String getRestoreDeleteFileKey() {
        // For example, pageId "p1" gives the key "p1restoreDeleteFile".
        return this.pageId + CACHE_RESTORE_DELETEFILE_KEY;
    }

    public void clearRestoreDeleteFile() {
        CacheHelper.remove(getRestoreDeleteFileKey());
    }

    /**
     * 是否配置无需封面提交
     *
     * @return
     */
    public static boolean noCoverSubmit() {
        // Only the exact value "1" turns no-cover submission on; queryAndAddBillIdByNo uses it to
        // allow creating bills for unknown numbers.
        String noCoverSubmit = ImcConfigUtil.getValue("bds_config", "no_cover_submit");
        return StringUtils.equals(noCoverSubmit, "1");
    }

    /**
     * Converts files to invoices. Each source file is split by splitFile, and its first piece
     * reuses startFileId so the existing row is updated. Every piece is saved and sent to
     * recognition with invoice forced. Unlike addFile, repeated pieces are still saved; their keys
     * only feed the restore list.
     */
    public void addInvoiceFile(List<FileInfo> list, String uploadBatch, Long billId, Long startFileId, boolean dealStart, String collectType) {
        // 起始文件的序号
        long startSeq = 0;
        // 本次插入后的终点序号
        long endSeq = 0;
        // 查询已建立的影像数据，用于确认插入顺序
        List<FileInfo> existList = queryFileByPageId2Open(billId);
        Set<String> existsFileHashSet = new HashSet<>(existList.size());
        // Only covers marked for deletion are left out of the duplicate set here; there is no list
        // of replaced files.
        for (FileInfo info : existList) {
            //需要删除的封面需要排除，不然hash冲突
            if (StringUtils.equals("cover", info.getFileType())
                    && needDeleteFileIds.contains(info.getFileId())) {
                continue;
            }
            existsFileHashSet.add(info.getFileHash() + info.getPageNo());
        }

        // 只有拖动排序才需要查询起点和终点
        if (startFileId != null && startFileId > 0) {
            // startSeq and endSeq are used only in the log below.
            for (FileInfo info : existList) {
                if (startFileId.equals(info.getFileId())) {
                    // 记录起点的序号位置
                    startSeq = info.getFileSeq();
                    break;
                }
            }
            // 扩展的终点序号为起点扩展n个
            endSeq = startSeq + list.size();
        }
        logger.info("影像文件转发票{},单据id:{},选中文件:{},{},{}}", uploadBatch, billId, startFileId, startSeq, endSeq, dealStart);
        Set<String> restoreDeleteFileHashList = Sets.newHashSet();

        // 保存列表信息
        List<FileInfo> saveFileList = new ArrayList<FileInfo>(16);
        List<Long> saveFileIdList = new ArrayList<Long>(16);
        int insertCount = 0;
        // list中最小的序号位置
        long maxSeq = getFileMinSeq(list);
        int subFileCount = 0;
        for (FileInfo info : list) {
            // handleSubFileList runs for every source file, so with several source files the first
            // piece of each one is given startFileId.
            List<FileInfo> subFileList = splitFile(info.getFileUrl(), info.getFileName(), info.getFileCollectNode(), info.getRecognitionType());
            handleSubFileList(subFileList, startFileId);
            for (FileInfo subInfo : subFileList) {
                // 序列号从maxSeq开始递增
                subInfo.setFileSeq(maxSeq++);
                saveFileList.add(subInfo);
                subFileCount++;
                // Repeats are detected only to collect restore keys; the piece is saved either
                // way.
                if (existsFileHashSet.add(subInfo.getFileHash() + subInfo.getPageNo())) {
                    insertCount = insertCount + 1;
                } else {
                    restoreDeleteFileHashList.add(subInfo.getFileHash() + subInfo.getPageNo());
                }
            }
            // 保存 并处理好影像数据状态
            if (!saveFileList.isEmpty()) {
                logger.info("附件转发票，保存文件信息：{}", JSONObject.toJSONString(saveFileList));
                List<Long> recogList = saveNewFile(saveFileList, uploadBatch, collectType, false, billId);
                saveFileIdList.addAll(recogList);
                saveFileList.clear();
            }
        }
        cacheRestoreDeleteFile(restoreDeleteFileHashList, billId);
        // 更新排序
        updateSort(list, startFileId, dealStart, false, existList, saveFileIdList, maxSeq);
        // The file count grows by the number of pieces minus the number of source files; for
        // example, two source files giving five pieces add 3.
        RecognitionService.incFileCount(uploadBatch, subFileCount - list.size());
        if (saveFileIdList != null && !saveFileIdList.isEmpty()) {
            logger.info("附件转发票，文件识别开始：{}", saveFileIdList);
            RecognitionService.recognitionCheckAsync(saveFileIdList, uploadBatch, true);
        }
    }

    /**
     * 标记第一个子文件，复用起始文件的id进行更新
     *
     * @param subFileList 子文件列表
     * @param startFileId 插入的具体位置 fileId
     */
    public void handleSubFileList(List<FileInfo> subFileList, Long startFileId) {
        // Marks the first piece to reuse the given id, so saveNewFile loads and overwrites that
        // existing row instead of creating a new one. A null or empty list is left alone.
        if (kd.bos.orm.util.CollectionUtils.isEmpty(subFileList)) {
            return;
        }
        FileInfo subInfo = subFileList.get(0);
        subInfo.setFirstFlag(true);
        subInfo.setFileId(startFileId);
    }

    /**
     * 批量增加识别计数
     *
     * @param len
     * @param uploadBatch
     */
    public void batchIncRecogCount(int len, String uploadBatch) {
        // Calls incRecogCount once per file; for example, len 3 advances the batch count by 3.
        for (int i = 0; i < len; i++) {
            RecognitionService.incRecogCount(uploadBatch);
        }
    }

    /**
     * 缓存上传失败原因
     *
     * @param msg
     */
    public void putUploadFailCache(String msg) {
        // Keeps the failure message for 600 seconds so the page can read it with
        // getUploadFailCache.
        CacheHelper.put(pageId + "uploadFail", msg, 600);
    }

    public String getUploadFailCache() {
        return CacheHelper.get(pageId + "uploadFail");
    }

    public void clearUploadFailCache() {
        CacheHelper.remove(pageId + "uploadFail");
    }

    /**
     * 获取需要替换的封面id
     */
    public String getReplaceCoverId() {
        // Returns the id stored by cacheReplaceCoverId with a 300-second lifetime; supplementCover
        // reads it.
        return CacheHelper.get(pageId + "replaceCoverId");
    }

    /**
     * 存入需要替换的封面id
     */
    public void cacheReplaceCoverId(String fileId) {
        CacheHelper.put(pageId + "replaceCoverId", fileId, 300);
    }

    /**
     * 清除
     */
    public void removeReplaceCoverId() {
        CacheHelper.remove(pageId + "replaceCoverId");
    }

    /**
     * 扫码地点 放入缓存
     *
     * @param scanSpot
     */
    public void setScanSpotCache(String scanSpot) {
        // Stored without a lifetime, and read back by getScanSpotCache, which parses it as a Long.
        CacheHelper.put(pageId + "scanSpot", scanSpot);
    }

    /**
     * 扫码地点 从缓存取出
     *
     * @return
     */
    public Long getScanSpotCache() {
        // Returns null when nothing is cached. A value that is not a number throws
        // NumberFormatException.
        if (StringUtils.isNotEmpty(CacheHelper.get(pageId + "scanSpot"))) {
            return Long.valueOf(CacheHelper.get(pageId + "scanSpot"));
        }
        return null;
    }

    /**
     * 清理扫码地点缓存
     */
    public void removeScanSpotCache() {
        CacheHelper.remove(pageId + "scanSpot");
    }

    /**
     * 根据fileinfo更新数据库
     *
     * @param newFileInfo
     * @param oldFileId
     */
    public void updateByFileInfo(FileInfo newFileInfo, Long oldFileId, Long fileSeq) {
        // Overwrites the row oldFileId with the fields of newFileInfo, the given file_seq and
        // status "submit", keeping oldFileId as its id. Nothing happens when newFileInfo or its id
        // is null, and oldFileId must refer to an existing row.
        if (newFileInfo == null || newFileInfo.getFileId() == null) {
            return;
        }
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(oldFileId, EntityMetadataCache.getDataEntityType("bds_file"));
        obj.set("id", oldFileId);
        obj.set("file_seq", fileSeq);
        obj.set("update_time", new Date());
        obj.set("modifier", RequestContext.get().getUserId());
        obj.set("file_name", newFileInfo.getFileName());
        obj.set("file_show_name", newFileInfo.getFileShowName());
        obj.set("file_num", newFileInfo.getFileNum());
        obj.set("file_url", newFileInfo.getFileUrl());
        obj.set("pdf_url", newFileInfo.getPdfUrl());
        obj.set("snapshot_name", newFileInfo.getSnapshotName());
        obj.set("snapshot_url", newFileInfo.getSnapshotUrl());
        obj.set("file_type", newFileInfo.getFileType());
        obj.set("billno", newFileInfo.getBillNo());
        obj.set("file_collect_type", newFileInfo.getFileCollectType());
        obj.set("deal_status", newFileInfo.getDealStatus());
        obj.set("file_collect_node", newFileInfo.getFileCollectNode());
        obj.set("pageid", newFileInfo.getPageId());
        obj.set("file_seq", fileSeq);
        obj.set("file_hash", newFileInfo.getFileHash());
        obj.set("pageno", newFileInfo.getPageNo());
        obj.set("file_suffix", newFileInfo.getFileSuffix());
        obj.set("resource", newFileInfo.getResource());
        obj.set("pagenum", newFileInfo.getPageNum());
        obj.set("upload_seq", newFileInfo.getUploadSeq());
        obj.set("billid", newFileInfo.getBillid());
        obj.set("status", "submit");
        // compress_url is taken from the snapshot URL, the same way saveNewFile sets it.
        obj.set("compress_url", newFileInfo.getSnapshotUrl());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }


    /**
     * 判断此文件id是否为封面
     *
     * @param fileId
     * @return
     */
    public boolean isCoverFile(Long fileId) {
        // True only when the row exists and its file_type is "cover".
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(fileId, EntityMetadataCache.getDataEntityType("bds_file"));
        if (obj != null && obj.getString("file_type").equals("cover")) {
            return true;
        }
        return false;
    }


    /**
     * 按文件类型处理上传的文件：不可分类的作为附件；pdf先切割再判断类型；其他文件直接判断类型
     *
     * @param fileUrl         fileUrl
     * @param fileName        fileName
     * @param fileCollectNode fileCollectNode
     * @return
     */
    private List<FileInfo> splitFileOfNew(String fileUrl, String fileName, String fileCollectNode, String uploadBatch, boolean isSupplement, String forceFileType, String rescanStatus, String recognitionType) throws Exception {
        // Turns one uploaded file into pieces. Non-classifiable files become one attachment. PDFs
        // get their fonts fixed and are split into one-page PDFs, then handled in one of three
        // ways: classified whole (isMulti), classified and rendered page by page (split_pdf "1"),
        // or classified by their first page, giving one piece per page for invoices and one piece
        // for anything else. Other files are classified directly. Each piece then gets the node,
        // rescan status, recognition type, optional sharpening and its size.
        logger.info("【影像采集】按文件类型处理开始：{} {}", fileUrl, fileName);

        List<FileInfo> fileInfoList = new ArrayList<>(16);
        // 获取文件后缀
        String fileSuffix = FileUtils.getFileType(fileName);
        logger.info("【影像采集】文件后缀：{}", fileSuffix);
        if (StringUtils.isEmpty(fileSuffix)) {
            fileSuffix = FileUtils.getFileType(fileUrl);
        }
        if (StringUtils.isEmpty(fileSuffix)) {
            // 文件名或地址取不到后缀则抛出异常
            throw new KDException(ErrorCodeContant.UNKNOW_FILE_TYPE);
        }
        if (!FileContant.isClassifiable(fileSuffix)) {
            //不可分类的文件无法设为发票或封面
            if ("invoice".equals(forceFileType)) {
                // A forced invoice or cover type is rejected for non-classifiable files before
                // anything is saved.
                throw new KDException(ErrorCodeContant.EXT_CANT_SET_INVOICE);
            } else if ("cover".equals(forceFileType)) {
                throw new KDException(ErrorCodeContant.EXT_CANT_SET_COVER);
            }
            //不能识别的文件直接采集为附件
            JSONObject fileTypeJson = new JSONObject();
            fileTypeJson.put("fileType", "attach");
            // With openWordPageNum on, the attachment's page count is read from the file;
            // otherwise fileToImage defaults it to 1.
            if (BdsConfigContant.openWordPageNum()) {
                fileTypeJson.put("pageNum", FilePageUtil.getFilePageForUrl(fileUrl, fileName, fileSuffix).getRight());
            }
            fileInfoList.add(fileToImage(fileUrl, fileName, fileSuffix, fileTypeJson));

        } else if ("pdf".equalsIgnoreCase(fileSuffix)) {
            // 处理字体缺失问题
            fileUrl = PdfUtils.dealPdfFont(fileUrl);

            // dealPdfFont may return a different URL just above, and every later step, including
            // the stored file_url, uses that URL.
            JSONArray splitPdfArray = splitPdf2Pdf(fileUrl, fileName);
            boolean needSplitPdf = "1".equals(ImcConfigUtil.getValue("bds_config", "split_pdf"));
            // isMulti goes through createFileInfoList, which classifies the whole PDF and, for
            // invoices, renders only the first page because isMulti stops splitPdf after one page.
            if (isMulti) {
                fileInfoList.addAll(createFileInfoList(fileUrl, fileName, fileSuffix));
            } else if (needSplitPdf) {
                // Each source file already has one progress placeholder, so only the extra pages
                // are added; for example, a 4-page PDF adds 3.
                pullNewPositionCache(splitPdfArray.size() - 1);
                RecognitionService.pullNeedFresh(uploadBatch);
                for (int i = 0; i < splitPdfArray.size(); i++) {
                    JSONObject splitPdf = splitPdfArray.getJSONObject(i);
                    String splitUrl = splitPdf.getString("fileUrl");
                    String splitName = splitPdf.getString("fileName");
                    // Each page PDF is classified on its own, so a single upload can yield a cover
                    // followed by invoices.
                    JSONObject fileTypeJson = AutoClassifyService.getFileType(splitUrl, splitName, forceFileType);
                    fileTypeJson.put("pageIndex", i);
                    // 拆分的文件为发票时，补充快照数据
                    if ("invoice".equals(fileTypeJson.getString("fileType"))) {
                        // 快照名称，如 invoice_name_0_mf.jpg
                        String snapshotName = fileName.substring(0, fileName.lastIndexOf('.')) + "_" + i + "_mf.jpg";
                        // A snapshot is rendered from the page PDF only when the classifier did
                        // not supply one. The name uses the 0-based page index; for example, page
                        // 0 of "inv.pdf" gives "inv_0_mf.jpg".
                        String snapshotUrl = fileTypeJson.getString("snapshotUrl");
                        if (snapshotUrl == null) {
                            fileTypeJson.put("snapshotUrl", uploadPdfSnapshotUrl(splitUrl, snapshotName));
                        }
                        fileTypeJson.put("snapshotName", snapshotName);
                    }
                    // 逐份转图片
                    fileInfoList.add(fileToImage(splitUrl, splitName, "pdf", fileTypeJson));
                }
            } else {
                // 不需要切割，先取第一页判断类型：发票则每页生成快照，否则整份作为一个文件
                JSONObject splitPdf = splitPdfArray.getJSONObject(0);
                JSONObject fileTypeJson = AutoClassifyService.getFileType(splitPdf.getString("fileUrl"),
                        splitPdf.getString("fileName"), forceFileType);
                // The first page decides the type for the whole file. An invoice PDF gets one
                // piece per page, each pointing at the original PDF with its own snapshot and page
                // index.
                if ("invoice".equals(fileTypeJson.getString("fileType"))) {
                    pullNewPositionCache(splitPdfArray.size() - 1);
                    RecognitionService.pullNeedFresh(uploadBatch);
                    for (int i = 0; i < splitPdfArray.size(); i++) {
                        JSONObject splitPdf2 = splitPdfArray.getJSONObject(i);
                        // 快照名称
                        String splitName = splitPdf2.getString("fileName");
                        // Snapshot names come from the page PDF names; for example, "inv_2.pdf"
                        // gives "inv_2_mf.jpg". For a one-page PDF the original name is used.
                        String snapshotName = splitName.substring(0, splitName.lastIndexOf('.')) + "_mf.jpg";
                        fileTypeJson.put("snapshotUrl", uploadPdfSnapshotUrl(splitPdf2.getString("fileUrl"), snapshotName));
                        fileTypeJson.put("snapshotName", snapshotName);
                        fileTypeJson.put("pageNum", splitPdfArray.size());
                        fileTypeJson.put("pageIndex", i);

                        // fileTypeJson is reused for every page, but fileToImage reads its values
                        // immediately, so each piece keeps its own snapshot and index.
                        fileInfoList.add(fileToImage(fileUrl, fileName, fileSuffix, fileTypeJson));
                    }

                } else {
                    // A numbered cover uploaded from a supplement page outside supplement mode is
                    // rejected with SUPPLEMENT_FORBID_UPLOAD_COVER.
                    if ("cover".equals(fileTypeJson.getString("fileType"))
                            && StringUtils.isNotEmpty(fileTypeJson.getString("billNo")) && isFromScanSupplement() && !isSupplement) {
                        throw new KDException(ErrorCodeContant.SUPPLEMENT_FORBID_UPLOAD_COVER);
                    }
                    // 页数为pdf的总页数
                    fileTypeJson.put("pageIndex", 0);
                    // A non-invoice PDF stays one piece, and its page count is the PDF's page
                    // count.
                    fileTypeJson.put("pageNum", splitPdfArray.size());
                    fileInfoList.add(fileToImage(fileUrl, fileName, fileSuffix, fileTypeJson));
                }
            }
        } else {
            // 其他可分类文件，直接识别文件类型
            JSONObject fileTypeJson = AutoClassifyService.getFileType(fileUrl, fileName, forceFileType);
            fileInfoList.add(fileToImage(fileUrl, fileName, fileSuffix, fileTypeJson));
        }

        // 影像添加增加锐化
        boolean openSharpenImage = BdsConfigContant.showSharpenImage() && openSharpenImage();

        // The node, rescan status and recognition type are copied onto every piece, including
        // every page of a split PDF.
        for (FileInfo fileInfo : fileInfoList) {
            fileInfo.setFileCollectNode(fileCollectNode);
            fileInfo.setRescanStatus(rescanStatus);
            fileInfo.setRecognitionType(recognitionType);
            // Sharpening requires both the system setting and the user's own setting. Image files
            // have their file URL sharpened, and every piece has its snapshot URL sharpened.
            if (openSharpenImage) {
                if (FileContant.isImage(StringUtils.lowerCase(fileSuffix))) {
                    fileInfo.setFileUrl(JpgUtils.sharpenImage(fileInfo.getFileUrl()));
                }
                fileInfo.setSnapshotUrl(JpgUtils.sharpenImage(fileInfo.getSnapshotUrl()));
            }
            // 设置文件大小
            long fileSize = 0L;
            // The size is read from storage for the piece's file URL, and is 0 when the piece has
            // no URL.
            String fileSizeUrl = fileInfo.getFileUrl();
            if (!(fileSizeUrl == null || fileSizeUrl.isEmpty())) {
                fileSize = FileUtils.getAttachSize(fileSizeUrl);
            }
            fileInfo.setFileSize(fileSize);
        }
        logger.info("【影像采集】按文件类型处理完成：{}", fileName);
        return fileInfoList;
    }

    /**
     * 是否开启图片锐化。配置依据为当前用户的影像查看配置
     *
     * @return
     */
    public static boolean openSharpenImage() {
        // Reads the bds_view_config row created by the current user. Only sharpen_image "1" turns
        // sharpening on, and a missing row means off.
        QFilter filter = new QFilter("creater", "=", RequestContext.get().getCurrUserId());
        DynamicObject config = QueryServiceHelper.queryOne("bds_view_config", "id,creater,sharpen_image", filter.toArray());
        //没有配置则不开启
        boolean isOpen = false;
        if (config != null && StringUtils.isNotEmpty(config.getString("sharpen_image"))) {
            String sharpenImage = config.getString("sharpen_image");
            if (sharpenImage.equals("1")) {
                isOpen = true;
            }
        }
        return isOpen;
    }

    /**
     * 将文件的识别类型设置为全球发票
     *
     * @param fileIds 待设置的文件
     * @return 错误消息，设置成功的文件
     */
    public static Pair<String, List<String>> setGlobalInvoice(List<String> fileIds) {
        // Sets recognitionType "1" in file_detail_tag for the selected files. Only images and PDFs
        // are accepted, and an invoice already set to "1" stops the call; in both cases nothing is
        // saved and the message is returned. Of several pieces cut from one source file, only the
        // first is kept and the rest are hard-deleted. Invoice rows of all selected ids are then
        // deleted.
        String errMsg = "";
        ArrayList<String> setFileIds = new ArrayList<>(fileIds == null ? 0 : fileIds.size());
        if (fileIds != null && !fileIds.isEmpty()) {
            // Ids must be numeric strings, otherwise Long.parseLong throws.
            List<Long> fileIdList = fileIds.stream().map(Long::parseLong).collect(Collectors.toList());
            DynamicObject[] fileObjs = BusinessDataServiceHelper.load("bds_file", "file_type, file_detail_tag,file_suffix, file_url,id", new QFilter("id", "in", fileIdList).toArray());
            HashSet<String> repeatContain = new HashSet<>(fileIds.size());
            ArrayList<Long> needDel = new ArrayList<>(fileIds.size());
            ArrayList<DynamicObject> needSave = new ArrayList<>(fileIds.size());
            // Which piece of a source file counts as first depends on the order in which the rows
            // are loaded.
            for (int i = 0; i < fileObjs.length; i++) {
                DynamicObject fileObj = fileObjs[i];
                String fileSuffix = fileObj.getString("file_suffix");
                String fileType = fileObj.getString("file_type");
                String fileDetailTag = fileObj.getString("file_detail_tag");
                if (!FileContant.isImage(fileSuffix) && !"pdf".equalsIgnoreCase(fileSuffix)) {
                    errMsg = ResManager.loadKDString("现仅支持图片和pdf类型的文件设为全球发票。", "AbstractScanFormPlugin_92", "imc-bds-formplugin");
                    break;
                } else {
                    JSONObject fileDetail = new JSONObject();
                    if (fileDetailTag != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(fileDetailTag)) {
                        fileDetail = JSONObject.parseObject(fileDetailTag);
                        String recognitionType = fileDetail.getString("recognitionType");
                        if ("invoice".equals(fileType) && "1".equals(recognitionType)) {
                            errMsg = ResManager.loadKDString("当前选中的发票类型为全球发票，无需设置。", "AbstractScanFormPlugin_93", "imc-bds-formplugin");
                            break;
                        }
                    }
                    String fileUrl = fileObj.getString("file_url");
                    // Example: three selected pieces sharing one file_url keep the first and
                    // delete the other two. Pieces with an empty URL are never treated as repeats.
                    if (StringUtils.isNotEmpty(fileUrl) && repeatContain.contains(fileUrl)) {
                        // 同一源文件切割出的多余文件，需要删除
                        needDel.add(fileObj.getLong("id"));
                    } else {
                        // 记录源文件，并设置识别类型
                        repeatContain.add(fileUrl);
                        fileDetail.put("recognitionType", "1");
                        fileObj.set("file_detail_tag", fileDetail.toJSONString());
                        needSave.add(fileObj);
                        setFileIds.add(fileObj.getString("id"));
                    }
                }
            }
            if (StringUtils.isEmpty(errMsg)) {
                logger.info("删除切割后，多余的影像文件 needDel {} needSave{}", needDel, needSave.size());
                SaveServiceHelper.save(needSave.toArray(new DynamicObject[0]));

                // 清理多余的文件
                if (!needDel.isEmpty()) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
                    DeleteServiceHelper.delete(mainEntityType, needDel.toArray(new Long[]{}));
                }
                // Invoice rows are deleted for every selected id, including the pieces that are
                // kept.
                DeleteServiceHelper.delete("bds_invoice", new QFilter("fileid", "in", fileIdList).toArray());
            }


        } else {
            errMsg = "请勾选需要操作的文件";
        }
        return Pair.of(errMsg, setFileIds);
    }


    /**
     * 将文件的识别类型设置为中国发票
     *
     * @param fileIds 待设置的文件
     * @return 错误消息，设置成功的文件
     */
    public static Pair<String, List<String>> setChinaInvoice(List<String> fileIds) {
        // Mirror of setGlobalInvoice using recognitionType "0". There is no suffix check, and an
        // invoice whose type is blank or "0" counts as already set, but only when file_detail_tag
        // is present. The same first-piece-per-source rule and invoice-row deletion apply.
        String errMsg = "";
        ArrayList<String> setFileIds = new ArrayList<>(fileIds == null ? 0 : fileIds.size());
        if (fileIds != null && !fileIds.isEmpty()) {
            List<Long> fileIdList = fileIds.stream().map(Long::parseLong).collect(Collectors.toList());
            DynamicObject[] fileObjs = BusinessDataServiceHelper.load("bds_file", "file_type, file_detail_tag,file_suffix, file_url,id", new QFilter("id", "in", fileIdList).toArray());
            HashSet<String> repeatContain = new HashSet<>(fileIds.size());
            ArrayList<Long> needDel = new ArrayList<>(fileIds.size());
            ArrayList<DynamicObject> needSave = new ArrayList<>(fileIds.size());
            for (int i = 0; i < fileObjs.length; i++) {
                DynamicObject fileObj = fileObjs[i];
                String fileSuffix = fileObj.getString("file_suffix");
                String fileType = fileObj.getString("file_type");
                String fileDetailTag = fileObj.getString("file_detail_tag");
                JSONObject fileDetail = new JSONObject();
                if (fileDetailTag != null && kd.bos.dataentity.utils.StringUtils.isNotBlank(fileDetailTag)) {
                    fileDetail = JSONObject.parseObject(fileDetailTag);
                    String recognitionType = fileDetail.getString("recognitionType");
                    if ("invoice".equals(fileType) && (kd.bos.dataentity.utils.StringUtils.isBlank(recognitionType) || "0".equals(recognitionType))) {
                        errMsg = ResManager.loadKDString("当前选中的发票类型为中国发票，无需设置。", "AbstractScanFormPlugin_94", "imc-bds-formplugin");
                        break;
                    }
                }
                String fileUrl = fileObj.getString("file_url");
                if (StringUtils.isNotEmpty(fileUrl) && repeatContain.contains(fileUrl)) {
                    // 同一源文件切割出的多余文件，需要删除
                    needDel.add(fileObj.getLong("id"));
                } else {
                    // 记录源文件，并设置识别类型
                    repeatContain.add(fileUrl);
                    fileDetail.put("recognitionType", "0");
                    fileObj.set("file_detail_tag", fileDetail.toJSONString());
                    needSave.add(fileObj);
                    setFileIds.add(fileObj.getString("id"));
                }

            }
            if (StringUtils.isEmpty(errMsg)) {
                logger.info("删除切割后，多余的影像文件 needDel {} needSave{}", needDel, needSave.size());
                SaveServiceHelper.save(needSave.toArray(new DynamicObject[0]));

                // 清理多余的文件
                if (!needDel.isEmpty()) {
                    MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_file");
                    DeleteServiceHelper.delete(mainEntityType, needDel.toArray(new Long[]{}));
                }
                DeleteServiceHelper.delete("bds_invoice", new QFilter("fileid", "in", fileIdList).toArray());
            }

        } else {
            errMsg = "请勾选需要操作的文件";
        }
        return Pair.of(errMsg, setFileIds);
    }

    /**
     * 根据文件类型识别结果生成文件信息
     *
     * @param fileUrl
     * @param fileName
     * @param fileSuffix
     * @param fileTypeJson
     * @return
     * @throws Exception
     */
    private FileInfo fileToImage(String fileUrl, String fileName, String fileSuffix, JSONObject fileTypeJson) throws Exception {
        // Builds one FileInfo from the classifier's result. Invoices and covers take their
        // snapshot from the PDF, the OFD conversion or the image itself, and covers also take the
        // recognised number; anything else becomes an attachment. A missing pageNum defaults to 1,
        // and missing angle and pageIndex default to 0.
        String fileType = fileTypeJson.getString("fileType");
        String billNo = fileTypeJson.getString("billNo");
        int pageNum = fileTypeJson.containsKey("pageNum") ? fileTypeJson.getInteger("pageNum") : 1;
        String snapshotUrl = fileTypeJson.getString("snapshotUrl");
        String snapshotName = fileTypeJson.getString("snapshotName");
        int angle = fileTypeJson.getIntValue("angle");
        int pageIndex = fileTypeJson.getIntValue("pageIndex");

        // 单独处理角度
        if (BdsConfigContant.openAngleOnFileUrl() && angle != 0) {
            // With openAngleOnFileUrl on, the file at fileUrl itself is rotated, and the stored
            // angle becomes 0.
            JSONObject jpgInfo = new JSONObject();
            JpgUtils.jpgRotate(fileUrl, angle, jpgInfo, true);
            angle = 0;
        }
        // The progress key joins the file URL and snapshot URL with the page index, so the pages
        // of one PDF are marked separately.
        incFinishPositionCache(fileUrl + snapshotUrl, pageIndex);

        // pageIndex only matters for PDFs, where pdf2Image turns it into the 1-based page number.
        if (fileType.equals("invoice")) {
            FileInfo fileInfo;
            if ("pdf".equalsIgnoreCase(fileSuffix)) {
                fileInfo = pdf2Image(fileUrl, fileName, snapshotUrl, snapshotName, pageIndex);
            } else if ("ofd".equalsIgnoreCase(fileSuffix)) {
                fileInfo = ofd2Image(fileUrl, fileName);
            } else {
                fileInfo = img2Image(fileUrl, fileName);// 快照就是图片本身
                fileInfo.setFileSuffix(fileSuffix);
            }
            fileInfo.setFileType("invoice");
            fileInfo.setPageNum(pageNum);
            fileInfo.setRotationAngle(angle);
            return fileInfo;
        } else if (fileType.equals("cover")) {
            FileInfo fileInfo;
            if ("pdf".equalsIgnoreCase(fileSuffix)) {
                fileInfo = pdf2Image(fileUrl, fileName, snapshotUrl, snapshotName, pageIndex);
            } else if ("ofd".equalsIgnoreCase(fileSuffix)) {
                fileInfo = ofd2Image(fileUrl, fileName);
            } else {
                fileInfo = img2Image(fileUrl, fileName);
                fileInfo.setFileSuffix(fileSuffix);
            }

            fileInfo.setFileType("cover");
            fileInfo.setBillNo(billNo);
            fileInfo.setPageNum(pageNum);
            fileInfo.setRotationAngle(angle);
            return fileInfo;
        } else {
            FileInfo fileInfo;
            // 图片的快照url和文件地址url一样
            if (FileContant.isImage(fileSuffix)) {
                fileInfo = new FileInfo(fileUrl, fileName, fileUrl, fileName, 1);
            } else {
                fileInfo = new FileInfo(fileUrl, fileName, snapshotUrl, snapshotName, 1);
            }
            fileInfo.setFileHash(FileUtils.getSHA256(fileUrl));
            fileInfo.setFileSuffix(fileSuffix);
            // 类型固定为附件
            fileInfo.setFileType("attach");
            fileInfo.setPageNum(pageNum);
            fileInfo.setRotationAngle(angle);
            return fileInfo;

        }
    }

    /**
     * ofd转图片
     *
     * @param fileUrl
     * @param fileName
     * @return
     */
    private FileInfo ofd2Image(String fileUrl, String fileName) {
        // Same conversion as ofdToImage but without the progress marker; the working directory is
        // named by the MD5 of the URL.
        String fileHash = MD5.md5Hex(fileUrl);
        String path = FileUtils.getFileDir() + fileHash;
        JSONObject jpg = RecognitionService.ofdConvert(fileUrl, path, fileName, fileHash);
        // 图片名称
        String imageName = fileName.substring(0, fileName.lastIndexOf('.')) + ".jpg";
        FileInfo fileInfo = new FileInfo(fileUrl, fileName, jpg.getString("image"), imageName, 1);
        fileInfo.setFileHash(FileUtils.getSHA256(fileUrl));
        // ofd转换后的pdf地址
        fileInfo.setPdfUrl(jpg.getString("pdf"));
        fileInfo.setFileSuffix("ofd");
        return fileInfo;
    }

    /**
     * 图片的快照和文件地址都是自身
     *
     * @param fileUrl
     * @param fileName
     * @return
     */
    private FileInfo img2Image(String fileUrl, String fileName) {
        // The hash is FileUtils.getSHA256 of the URL; the suffix is left for the caller to set.
        FileInfo fileInfo = new FileInfo(fileUrl, fileName, fileUrl, fileName, 1);
        fileInfo.setFileHash(FileUtils.getSHA256(fileUrl));
        return fileInfo;
    }

    /**
     * pdf文件信息，使用已生成的快照
     *
     * @param fileUrl
     * @param fileName
     * @param snapshotUrl
     * @param snapshotName
     * @param pageIndex
     * @return
     */
    private FileInfo pdf2Image(String fileUrl, String fileName, String snapshotUrl, String snapshotName, int pageIndex) {
        // The page number is pageIndex + 1, so index 0 gives page 1. The hash is taken from the
        // file URL, so pages of one PDF share it and differ only by page number.
        FileInfo fileInfo = new FileInfo(fileUrl, fileName, snapshotUrl, snapshotName, pageIndex + 1);
        fileInfo.setFileHash(FileUtils.getSHA256(fileUrl));
        fileInfo.setFileSuffix("pdf");
        return fileInfo;
    }

    /**
     * 将pdf第一页渲染为图片并上传
     *
     * @param fileUrl      pdf文件url
     * @param snapshotName 文件名
     * @return 上传后的地址，失败返回空串
     */
    private String uploadPdfSnapshotUrl(String fileUrl, String snapshotName) {
        // Renders page 0 at the configured DPI as a JPG and uploads it under a random prefix. An
        // IOException is logged and "" is returned.
        try (
                InputStream fis = FileUtils.getAttachStream(fileUrl);
        ) {
            try (
                    PDDocument document = PDDocument.load(fis);
            ) {
                try (ByteArrayOutputStream imageOs = new ByteArrayOutputStream()) {
                    // PDF文件渲染器
                    PDFRenderer pdfRenderer = new PDFRenderer(document);
                    // 默认第一页作为图片快照
                    BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(0, getPdfDpi(), ImageType.RGB);
                    ImageIO.write(bufferedImage, "jpg", imageOs);

                    return FileUtils.upload(imageOs.toByteArray(), FileUtils.addRandomPrefix(snapshotName));

                }
            }
        } catch (IOException e) {
            logger.error(e);
        }
        return "";
    }

    /**
     * 提交完成后通知第三方
     *
     * @param notifyThiList
     */
    private void notifyThird(List<Long> notifyThiList) {
        // Hands the submitted bill ids to NotifyService.notifyWhenScanErp; submit calls this after
        // matching and the ERP push have been started.
        NotifyService.notifyWhenScanErp(notifyThiList);
    }

}
