/*
 * Saves an incoming expense claim (ExpenseInfo) as a bds_bill record, together with cover,
 * attachment and invoice file rows in bds_bill_file and invoice rows in bds_bill_invoice. saveBill
 * finds the stored bill by expense id and entity id, or else by cover number, or starts a new one.
 * It then resolves the bill type, org, creator, image scheme and image mode. If the scheme refuses
 * the bill's current status, only the mode fields are saved; otherwise the bill's file rows are
 * deleted and rebuilt from the payload. After the bill, file and invoice rows are saved, a pooled
 * task downloads the remote files and fills in local URLs and page data, while pushErp may move
 * the bill to a ready status at once. The helpers share no fields; they fill the unsaved row lists
 * that saveBill passes to them.
 */
package kd.imc.bds.common.service.expense;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.AutoCommitErpEnum;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.expense.ImagePushService;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.mode.AbstractScheme;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.mode.SchemeConfigUtils;
import kd.imc.bds.common.model.image.ExpenseInfo;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.FilePageUtil;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ExpenseService {
    private static Log logger = LogFactory.getLog(ExpenseService.class);

    /**
     * Returns at once on a null expense and otherwise delegates to saveBill, which already
     * performs the ERP push as its last step.
     */
    public static void saveAndPushBill(ExpenseInfo expense) {
        if (expense == null) {
            return;
        }
        saveBill(expense);
    }

    /**
     * Nothing is written when the cover list is empty, when the bill's id is 0, or when a
     * non-empty expense type number has no rim_expense_type row. Only the first cover entry drives
     * the lookup and the image number.
     */
    public static void saveBill(ExpenseInfo expense) {
        String expenseId = expense.getExpenseId();
        String entityId = expense.getEntityId();
        String expenseType = expense.getExpenseType();
        JSONArray covertList = expense.getCoverDTOList();
        JSONArray invoiceArr = expense.getInvoiceList();
        JSONArray attachList = expense.getAttachList();

        if(CollUtils.isEmpty(covertList)) {
            logger.info("封面为空保存失败");
            return;
        }
        JSONObject cover = covertList.getJSONObject(0);
        String coverNo = cover.getString("coverNo");
        // A new, unsaved bill already carries a default status, so an empty old status can only
        // come from a stored bill.
        DynamicObject billObj = loadBill(coverNo, expenseId, entityId);
        String imageStatusOfOld = billObj.getString("image_status");
        // A stored bill that was cancelled or has no status is treated as newly collected: it goes
        // back to waiting and gets a fresh creation time.
        if (BdsBillStatusEnum.STATUS_CANCEL.getStatus().equals(imageStatusOfOld) || StringUtils.isEmpty(imageStatusOfOld)) {
            billObj.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
            billObj.set("createtime", new Date());
        }
        // The previous sign flag is read before being overwritten, so a change from "0" to "1" can
        // be detected later. The previous image mode is only logged.
        String signFlagOfOld = billObj.getString("sign_flag");
        String imageModeOfOld = billObj.getString("image_mode");
        long billId = billObj.getLong("id");
        if (billId == 0L) {
            return;
        }
        // An empty expense type gives 0, and the bill keeps going with bill_type 0. An unknown
        // type number gives -1, which stops the save.
        long billTypeId = getBillTypeId(expenseType);
        if(billTypeId == -1L) {
            logger.info("【收票推送影像】失败，影像编码{}，原因：未设置此单据类型：{}", coverNo, expenseType);
            return;
        }
        billObj.set("bill_type", billTypeId);
        billObj.set("modifytime", new Date());
        billObj.set("image_no", coverNo);
        billObj.set("expense_id", expenseId);
        JSONObject orgJson = getOrgAndCreator(billObj, expense);
        logger.info("组织和提单人信息 {}", orgJson);
        Long orgId = orgJson.getLong("orgId");
        Long creatorId = orgJson.getLong("creatorId");
        billObj.set("creator", creatorId);
        billObj.set("org", orgId);
        // Because oldVal is null, only the incoming value is tested. A blank payload value
        // therefore leaves the stored billno, submitter name or resource as it was.
        isNotEmptyThen(expense.getExpenseNum(), null, t -> billObj.set("billno", t));
        isNotEmptyThen(expense.getFapplyUserName(), null, t -> billObj.set("submit_user_name", t));
        isNotEmptyThen(expense.getResource(), null, t -> billObj.set("resource", t));
        billObj.set("entityid", expense.getEntityId());
        // A null list counts as 0; for example, a payload with three invoice entries stores
        // invoice_count 3.
        billObj.set("invoice_count", Optional.ofNullable(invoiceArr).map(List::size).orElseGet(() -> 0));
        billObj.set("attach_count", Optional.ofNullable(attachList).map(List::size).orElseGet(() -> 0));
        billObj.set("collect_from", "1");
        String callBackResource = ImagePushService.getCallBackResource(billObj.getString("call_back_resource"), expense.getResource());
        billObj.set("call_back_resource", callBackResource);
        // These lists gather unsaved rows from the save helpers and are saved only after the bill
        // itself. The same saveFiles objects are later changed and saved again by the background
        // download task.
        ArrayList<DynamicObject> saveFiles = new ArrayList<>(8);
        ArrayList<DynamicObject> saveInvoices = new ArrayList<>(8);
        // The scheme is chosen by org and expense type, and the image mode is derived from both
        // plus the scheme. The order matters: orgId must already be resolved before this lookup.
        AbstractScheme scheme = SchemeConfigUtils.findSchemeConfig(String.valueOf(orgId), String.valueOf(expenseType));
        logger.info("使用的影像模式　{}", scheme.toString());
        String imageMode = ModeUtils.getImageMode(String.valueOf(orgId), String.valueOf(expenseType), scheme);
        if (StringUtils.isNotEmpty(imageStatusOfOld)) {
            // For a status the scheme will not sync, only the mode fields are set on billObj and
            // it is saved. The method then returns before file rows are deleted, so existing files
            // and invoices stay as they are.
            if (scheme.notCanSyncStatus(imageStatusOfOld)) {
                //修改影像模式
                billObj.set("image_mode", imageMode);
                // The scheme tag is written only for a non-default scheme, so a bill under the
                // default scheme keeps whatever tag it had before.
                if (!scheme.isDefScheme()) {
                    billObj.set("scheme_config_tag", scheme.toString());
                }
                billObj.set("apply_rule", scheme.getApplyRule());
                billObj.set("scheme_name", scheme.getSchemeName());
                logger.info("[影像模式]不允许同步的影像状态{}", imageStatusOfOld);
                SaveServiceHelper.save(new DynamicObject[]{billObj});
                return;
            }
        }
        // Every file row of the bill is removed before the rebuild, so afterwards the file set
        // matches this payload alone. Invoice rows are not removed here; saveInvoiceList
        // reconciles them by serial number.
        DeleteServiceHelper.delete("bds_bill_file", new QFilter[]{new QFilter("billid", "=", billId)});

        // containInv is a bit set filled by saveInvoiceList. Bit 1 marks an invoice that needs
        // matching and bit 2 marks an electronic invoice exempt from matching. For example, one of
        // each gives 3, and it stays 0 when invoices are not synced or the list is empty.
        int containInv = 0;
        if (scheme.syncFileType("invoice")) {
            containInv = saveInvoiceList(billId, invoiceArr, saveInvoices, saveFiles, imageMode);
        }
        if (scheme.syncFileType("attach")) {
            saveAttachList(billId, attachList, saveFiles);
        }
        // The cover is added whatever file types the scheme syncs, and it is added after the
        // invoices and attachments.
        saveCover(billId, covertList, saveFiles);
        // The sign flag, handle status and all-electronic flag are all derived from the invoice
        // bit set and the image mode.
        JSONObject needSignRet = ModeUtils.getNeedSignBill(containInv, imageMode);
        String signFlag = needSignRet.getString("signFlag");

        // A bill that did not need signing before but now does is sent back to the waiting status.
        if ("0".equals(signFlagOfOld) && "1".equals(signFlag)) {
            billObj.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
        }
        billObj.set("handle_status", needSignRet.getString("handleStatus"));
        billObj.set("sign_flag", signFlag);
        billObj.set("all_e_flag", needSignRet.getString("allEle"));

        //修改影像模式
        billObj.set("image_mode", imageMode);
        if (!scheme.isDefScheme()) {
            billObj.set("scheme_config_tag", scheme.toString());
        }
        billObj.set("apply_rule", scheme.getApplyRule());
        billObj.set("scheme_name", scheme.getSchemeName());

        logger.info("saveBill imageNo：{} {} {} {}", new Object[]{coverNo, needSignRet, imageMode, imageModeOfOld});
        billObj.set("data_source", "1");
        // The bill is saved before its file and invoice rows, which reference it through billid.
        Object[] billObjSave = SaveServiceHelper.save(new DynamicObject[]{billObj});
        printSaveLog(billObjSave);
        SaveServiceHelper.save(saveFiles.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(saveInvoices.toArray(new DynamicObject[0]));
        // Runs once on a pool thread that carries the request context. It works on the very row
        // objects just saved, replacing remote URLs with local ones and saving them again.
        ThreadPools.executeOnceIncludeRequestContext("bdsDownAndCountAwsUrl",() -> downAndCountAwsUrl(saveFiles, billId));

        // The push works on the in-memory bill right away and does not wait for the downloads to
        // finish.
        pushErp(billObj);
    }

    /**
     * Logs the saved image number and mode from the first returned object. Any failure, such as an
     * empty array or a non-DynamicObject element, is swallowed so that logging can never abort the
     * save.
     */
    private static void printSaveLog(Object[] billObjSave) {
        try {
            String imageModeOfSave = (String) ((DynamicObject) billObjSave[0]).get("image_mode");
            String imageNoOfSave = (String) ((DynamicObject) billObjSave[0]).get("image_no");
            logger.info("imageNoOfSave : {} {}", imageNoOfSave, imageModeOfSave);
        } catch (Exception ignore) {

        }
    }

    /**
     * For each file row, a hash of the remote file URL (or the current time in milliseconds when
     * that URL is empty) is passed to FilePageUtil to get the original type and page count. Each
     * non-empty remote URL is then downloaded and stored again locally. All rows are saved once
     * more, and the bill's image count is recomputed.
     */
    private static void downAndCountAwsUrl(ArrayList<DynamicObject> saveFiles, Long billId) {

            logger.info("异步下载aws文件开始{}", billId);
            //计算aws文件总页数，下载aws文件到本地
            for (DynamicObject billFile:saveFiles){
                String awsFileUrl = billFile.getString("aws_file_url");
                String awsSnapshotUrl = billFile.getString("aws_snapshot_url");
                String awsPdfUrl = billFile.getString("aws_pdf_url");

                String fileHash =  System.currentTimeMillis() +"";
                if(StringUtils.isNotEmpty(awsFileUrl)){
                    fileHash = FileUtils.getSHA256(awsFileUrl.getBytes(StandardCharsets.UTF_8));
                }
                Pair<String, Integer> filePage = FilePageUtil.getFilePageForUrl(awsFileUrl, fileHash, "","");
                String originalType = filePage.getLeft();

                billFile.set("file_suffix", FileContant.getFileExtension(filePage.getLeft()));
                billFile.set("original_type", originalType);
                billFile.set("file_page", filePage.getRight());

                // For original type "6" or "5", only one copy is kept: the file URL, or the
                // snapshot URL when the file URL is empty, goes into file_url, and the snapshot is
                // cleared. The pdf URL is not downloaded in this case.
                if ("6".equals(originalType) || "5".equals(originalType)){
                    String tempUrl = Optional.ofNullable(awsFileUrl).filter(StringUtils::isNotEmpty).orElse(awsSnapshotUrl);
                    billFile.set("snapshot_url", "");
                    billFile.set("file_url",downLoadAndUpload(tempUrl));
                    continue;
                }

                if(StringUtils.isNotEmpty(awsSnapshotUrl)){
                    String localSnapshotUrl = downLoadAndUpload(awsSnapshotUrl);
                    billFile.set("snapshot_url", localSnapshotUrl);
                }
                if(StringUtils.isNotEmpty(awsFileUrl)){
                    String localFileUrl = downLoadAndUpload(awsFileUrl);
                    billFile.set("file_url",localFileUrl);
                }
                if(StringUtils.isNotEmpty(awsPdfUrl)){
                    String localPdfUrl = downLoadAndUpload(awsPdfUrl);
                    billFile.set("pdf_url",localPdfUrl);
                }
            }
            // Saves all rows again, so the local URLs, suffix and page count replace what the
            // synchronous save wrote.
            SaveServiceHelper.save(saveFiles.toArray(new DynamicObject[0]));


            //计算影像页数
            RecognitionService.updateImageCount(billId);
        logger.info("异步下载aws文件完成");
    }

    /**
     * Does anything only when ModeUtils reports sync mode for the all-electronic flag and image
     * mode. It stops if paper uploads are still required, or if the current status already counts
     * as pushed. Otherwise it sets a new status, saves the bill a second time and usually logs the
     * change.
     */
    private static void pushErp(DynamicObject billObj) {

        String allEFlag = billObj.getString("all_e_flag");
        String imageMode = billObj.getString("image_mode");
        String collectFrom = billObj.getString("collect_from");
        logger.info("saveBillFile imageNo{}, allEFlag：{},imageMode：{}", billObj.getString("image_no"), allEFlag, imageMode);

        if (ModeUtils.getSyncMode(allEFlag, imageMode)) {
            String prevStatus = billObj.getString("image_status");
            // The entity id field, not the expense type, is the key used for the needuploadinvoice
            // configuration check.
            String expenseType = billObj.getString("entityid");
            String needuploadinvoice = billObj.getString("needuploadinvoice");
            AbstractScheme scheme = SchemeConfigUtils.getSchemeConfig(billObj.getLong("id"));
            // Pushing is allowed when neither the configuration for this entity nor the scheme
            // requires uploads, or when needuploadinvoice is "0". For example, if the scheme
            // requires uploads and the flag is "1", the push is skipped.
            boolean canPushForNeeduploadinvoice =
                    (!BdsConfigContant.hasNeeduploadinvoice(expenseType) && !scheme.hasNeeduploadInvoice()) || "0".equals(needuploadinvoice);
            logger.info("aws pushErp imageNo:{}, expenseType:{}, needuploadinvoice:{}, schemeHasNeedupload:{}, canPush:{}",
                    billObj.getString("image_no"), expenseType, needuploadinvoice, scheme.hasNeeduploadInvoice(), canPushForNeeduploadinvoice);
            if (!canPushForNeeduploadinvoice) {
                logger.info("有待上传纸质附件，不自动提交ERP imageNo:{}", billObj.getString("image_no"));
                return;
            }
            if (!BdsBillStatusEnum.isPushErp(prevStatus)) {
                // saveBill always sets collect_from to "1", so this decision rests on how
                // AutoCommitErpEnum treats "1" with "0".
                boolean isAutoCommit = AutoCommitErpEnum.isAutoCommit(collectFrom, "0");
                String currentImageStatus = BdsBillStatusEnum.STATUS_ALL_READY.getStatus();
                boolean needLog = true;
                // With auto-commit, the new status comes from the image platform call. Without it,
                // the status becomes all-ready, except that a rejected bill keeps its rejected
                // status and no log entry is written.
                if (isAutoCommit) {
                    JSONObject param = new JSONObject();
                    param.put("imageNo", billObj.getString("image_no"));
                    logger.info("saveBillFile pushStatusToImagePlatform　imageNo={}", param.getString("imageNo"));
                    currentImageStatus = ImagePlatformHelper.pushStatusToImagePlatform(param, prevStatus);
                }else {
                    if(prevStatus.equals(BdsBillStatusEnum.STATUS_REJECT.getStatus())){
                        currentImageStatus = prevStatus;
                        needLog = false;
                    }
                }
                billObj.set("image_status", currentImageStatus);
                SaveServiceHelper.save(new DynamicObject[]{billObj});
                if (needLog) {
                    BillLogService service = new BillLogService();
                    service.insertOprateLog(billObj.getLong("id"), "push_erp", currentImageStatus, prevStatus);
                }

            }
        }
    }

    /**
     * Builds at most one cover row, from the first entry only. The file type comes from localUrl
     * before the fallback, and only a null localUrl falls back to pdfUrl; an empty string does
     * not. The file name is the cover number, a dot, and the extension that FileContant maps from
     * that type. The row is dropped when both the file URL and the snapshot URL are empty.
     */
    private static void saveCover(Long billId,
                                  JSONArray covertList, List<DynamicObject> saveFiles) {
        if (!CollectionUtils.isEmpty(covertList)) {
            JSONObject awsCover = covertList.getJSONObject(0);
            String coverNo = awsCover.getString("coverNo");
            String localUrl = awsCover.getString("localUrl");
            String snapshotUrl = awsCover.getString("snapshotUrl");
            String pdfUrl = awsCover.getString("pdfUrl");
            String originalType = getOriginalType(localUrl);
            localUrl = Optional.ofNullable(localUrl).orElse(pdfUrl);
            DynamicObject billFile = BusinessDataServiceHelper.newDynamicObject("bds_bill_file");
            billFile.set("id", ID.genLongId());
            billFile.set("aws_file_url", localUrl);
            billFile.set("aws_snapshot_url", snapshotUrl);
            billFile.set("aws_pdf_url", pdfUrl);

            billFile.set("billid", billId);
            billFile.set("create_time", new Date());
            billFile.set("file_type", "cover");
            billFile.set("billno", coverNo);
            billFile.set("file_name", coverNo+"."+FileContant.getFileExtension(originalType));
            if (StringUtils.isEmpty(localUrl) && StringUtils.isEmpty(snapshotUrl)){
                return;
            }
            saveFiles.add(billFile);
        }
    }

    /**
     * Adds one attach row for each entry in list order, with no deduplication and no URL checks. A
     * null list adds nothing.
     */
    private static void saveAttachList(Long billId,
                                       JSONArray attachList,
                                       List<DynamicObject> saveFiles) {
        if (attachList != null) {
            for(int i = 0; i < attachList.size(); ++i) {
                JSONObject attach = attachList.getJSONObject(i);
                String localUrl = attach.getString("localUrl");
                String snapshotUrl = attach.getString("snapshotUrl");
                String pdfUrl = attach.getString("pdfUrl");
                String attachmentType = attach.getString("attachmentType");
                String awsAttachmentName = attach.getString("attachmentName");
                // A missing attachment name, or one without a dot, is replaced by originalFileName
                // when that is non-empty. For example, "receipt" with original "receipt.jpg"
                // becomes "receipt.jpg", while "a.png" is kept as it is.
                if (StringUtils.isEmpty(awsAttachmentName) || !awsAttachmentName.contains(".")) {
                    String originalFileName = attach.getString("originalFileName");
                    if (StringUtils.isNotEmpty(originalFileName)) {
                        awsAttachmentName = originalFileName;
                    }
                }
                DynamicObject billFile = BusinessDataServiceHelper.newDynamicObject("bds_bill_file");
                billFile.set("id", ID.genLongId());
                billFile.set("aws_file_url", localUrl);
                billFile.set("aws_snapshot_url", snapshotUrl);
                billFile.set("aws_pdf_url", pdfUrl);
                billFile.set("billid", billId);
                billFile.set("create_time", new Date());
                billFile.set("file_type", "attach");
                billFile.set("file_name", awsAttachmentName);
                saveFiles.add(billFile);
            }
        }
    }

    /**
     * Makes three passes. The first builds one invoice file row per distinct snapshot URL. The
     * second deletes stored invoices whose serial number is not in the payload. The third updates
     * or creates an invoice row for each payload entry and links it to its file row. It returns
     * the bit set of invoice kinds seen, or 0 for a null list.
     */
    private static int saveInvoiceList(Long billId,
                                       JSONArray invoiceArr,
                                       List<DynamicObject> saveInvoices,
                                       List<DynamicObject> saveFiles,
                                       String imageMode) {
        int containInv = 0;
        boolean electricNotMatch = !ModeUtils.electricNeedMatch(imageMode);
        if (invoiceArr != null) {
            // Keyed by snapshot URL, so invoices that share one image share one file row. A null
            // key is allowed, so all entries with no snapshot share a single row.
            HashMap<String, DynamicObject> fileMap = new HashMap<>(invoiceArr.size());//key=snapshotUrl
            HashSet<String> serialNoSet = new HashSet<>(invoiceArr.size());
            // file_seq starts at the current time in milliseconds and goes up by one for each new
            // file row, which keeps the payload order.
            long seq = System.currentTimeMillis();
            //先处理发票aws文件
            for(int i = 0; i < invoiceArr.size(); ++i) {
                JSONObject invoiceJson = invoiceArr.getJSONObject(i);
                String fileType = invoiceJson.getString("fileType");
                String snapshotUrl = invoiceJson.getString("snapshotUrl");
                String downloadUrl = invoiceJson.getString("downloadUrl");
                String pdfUrl = invoiceJson.getString("pdfurl");
                String awsSerialNo = invoiceJson.getString("serialNo");
                String awsPixel = invoiceJson.getString("pixel");
                String awsRotationAngle = invoiceJson.getString("rotationAngle");

                String awsFileName = invoiceJson.getString("originalFileName");



                //解析invoiceFiles文件数组，补全文件名和下载地址
                Object invoiceFilesObj = invoiceJson.get("invoiceFiles");
                // Fills a missing name or URL from invoiceFiles. If downloadUrl is empty, the
                // first entry's name and URL are taken. If only the name is missing, the name
                // comes from the entry whose URL equals downloadUrl. For example, with downloadUrl
                // "u2" and files [{a,u1},{b,u2}], the name becomes "b".
                if (StringUtils.isEmpty(awsFileName) || StringUtils.isEmpty(downloadUrl)){
                    if (invoiceFilesObj instanceof  JSONArray){
                        JSONArray invoiceFiles =  (JSONArray)invoiceFilesObj;
                        for (int fileIndex = 0; fileIndex < invoiceFiles.size(); fileIndex++) {
                            JSONObject awsFileJson = invoiceFiles.getJSONObject(fileIndex);
                            String fileName = awsFileJson.getString("fileName");
                            String url = awsFileJson.getString("url");
                            if (StringUtils.isEmpty(downloadUrl)) {
                                awsFileName  = fileName;
                                downloadUrl = url;
                                break;
                            }
                            if (StringUtils.isEmpty(awsFileName) && StringUtils.equals(downloadUrl, url)){
                                awsFileName  = fileName;
                                break;
                            }
                        }
                    }
                }
                // Collects every payload serial number, including null; any stored invoice whose
                // serial is not in this set is deleted below.
                serialNoSet.add(awsSerialNo);

                // The first entry for a snapshot URL wins; later entries with the same snapshot do
                // not change its URL, name, pixel or angle.
                if (!fileMap.containsKey(snapshotUrl)) {
                    DynamicObject billFile = BusinessDataServiceHelper.newDynamicObject("bds_bill_file");
                    billFile.set("id", ID.genLongId());
                    //发票类似于影像 附件作为影像文件存储，不做下载处理
                    billFile.set("aws_file_url", downloadUrl);
                    billFile.set("aws_snapshot_url", snapshotUrl);
                    billFile.set("aws_pdf_url", pdfUrl);
                    billFile.set("file_name", awsFileName);
                    billFile.set("billid", billId);
                    billFile.set("pixel", awsPixel);
                    billFile.set("rotation_angle", awsRotationAngle);
                    billFile.set("create_time", new Date());
                    billFile.set("file_type", "invoice");
                    billFile.set("ele_image", "0");
                    billFile.set("file_seq", seq++);
                    fileMap.put(snapshotUrl, billFile);
                    saveFiles.add(billFile);
                }
            }

            //删除本次未同步的已有发票
            QFilter idFilter = new QFilter("billid", "=", billId);
            DynamicObjectCollection idColl = QueryServiceHelper.query("bds_bill_invoice", "id", new QFilter[] {idFilter});
            MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("bds_bill_invoice");
            DynamicObject[] bdsBillInvoiceCollect = BusinessDataServiceHelper.load(idColl.stream().map(t -> t.getLong("id")).toArray(), dataEntityType);
            // Stored invoices are indexed by serial_no; when two share a serial, the later one in
            // load order is kept.
            Map<String,DynamicObject> billInvoiceMap = Arrays.stream(bdsBillInvoiceCollect).collect(Collectors.toMap(t -> t.getString("serial_no"), t -> t, (a, b) -> b));
            // The config value must be exactly "1" before the linked bds_invoice rows may also be
            // deleted.
            boolean delBdsInv = "1".equals(ImcConfigUtil.getValue("bds_config", "sync_del_bds_invoice"));
            for (DynamicObject bdsBillInvoice : bdsBillInvoiceCollect){
                String serialNo = bdsBillInvoice.getString("serial_no");
                String bdsSerialNo = bdsBillInvoice.getString("bds_serial_no");
                String matchStatus = bdsBillInvoice.getString("match_status");
                if (!serialNoSet.contains(serialNo)) {
                    deleteInvoice(serialNo, bdsSerialNo, matchStatus, delBdsInv, billId);
                }
            }

            //处理发票信息
            for(int i = 0; i < invoiceArr.size(); ++i) {
                JSONObject invoiceJson = invoiceArr.getJSONObject(i);
                String awsSnapshotUrl = invoiceJson.getString("snapshotUrl");
                String awsInvoiceType = invoiceJson.getString("invoiceType");
                String awsSerialNo = invoiceJson.getString("serialNo");
                String awsRegion = invoiceJson.getString("region");
                String invoiceCode =  invoiceJson.getString("invoiceCode");
                String invoiceNo =  invoiceJson.getString("invoiceNo");
                InputInvoiceTypeEnum invoiceType = InputInvoiceTypeEnum.getInvoiceType(awsInvoiceType);
                boolean electric = InputInvoiceTypeEnum.isElectricInvoice(InputInvoiceTypeEnum.getInvoiceTypeByAwsType(awsInvoiceType));

                // An existing row with the same serial is reused, which keeps its id and create
                // time. Any other entry gets a new row.
                DynamicObject inv = billInvoiceMap.get(awsSerialNo);
                if (inv == null) {
                    inv = BusinessDataServiceHelper.newDynamicObject("bds_bill_invoice");
                    inv.set("create_time", new Date());
                }

                DynamicObject billFile = fileMap.get(awsSnapshotUrl);
                if (billFile != null) {
                    inv.set("fileid", billFile.get("id"));
                }
                // A shared file row is marked as an electronic image as soon as any invoice on it
                // is electronic.
                if (electric && billFile != null) {
                    billFile.set("ele_image", "1");
                }
                logger.info("发票类型{} {} {}", new Object[]{awsInvoiceType, electric, electricNotMatch});
                // When the mode does not require matching for electronic invoices, an electronic
                // invoice gets match_status "4", match_type "2" and bit 2. Every other invoice
                // gets match_status "2" and bit 1, which overwrites the status stored on a reused
                // row.
                if (electric && electricNotMatch) {
                    inv.set("match_status", "4");
                    inv.set("match_type", "2");
                    containInv |= 2;
                } else {
                    inv.set("match_status", "2");
                    containInv |= 1;
                }

                inv.set("invoice_type", invoiceType.getCode());
                inv.set("invoice_code", invoiceCode);
                inv.set("invoice_no", invoiceNo);
                inv.set("serial_no", awsSerialNo);
                inv.set("region", awsRegion);
                inv.set("billid",billId);
                // The full payload entry is stored as JSON next to the parsed fields.
                inv.set("invoice_json_tag", invoiceJson.toJSONString());
                saveInvoices.add(inv);
            }
        }

        return containInv;
    }

    /**
     * Reads the listed columns of every file row that belongs to the bill.
     */
    private static DynamicObjectCollection queryBillFile(Long billId) {
        QFilter billIdfilter = new QFilter("billid", "=", billId);
        return QueryServiceHelper.query("bds_bill_file", "billid,file_url,file_page,ele_image,file_type", new QFilter[]{billIdfilter});
    }

    /**
     * True only for the file types "cover", "invoice" and "attach".
     */
    private static boolean needImageType(String fileType) {
        return StringUtils.equalsAny(fileType, new CharSequence[]{"cover", "invoice", "attach"});
    }

    /**
     * Returns bds_file rows of the bill whose delete_status is "0".
     */
    private static DynamicObjectCollection queryBdsFile(Long billId) {
        QFilter billIdfilter = new QFilter("billid", "=", billId);
        QFilter deleteStatus = new QFilter("delete_status", "=", "0");
        return QueryServiceHelper.query("bds_file", "id,file_url,file_type,pagenum", new QFilter[]{billIdfilter, deleteStatus});
    }

    /**
     * Runs two separate deletes. The bds_bill_invoice delete by serial_no needs a non-empty
     * serial. The bds_invoice delete by bdsSerialNo needs the flag set, a non-empty bdsSerialNo
     * and matchStatus "3". Each filter is combined with the billid filter only when billId is
     * positive; otherwise the serial alone selects the rows.
     */
    public static void deleteInvoice(String serialNo,String bdsSerialNo ,String matchStatus, boolean delBdsInv, Long billId){
        QFilter billidQf = new QFilter("billid", "=", billId);
        if (StringUtils.isNotEmpty(serialNo)) {
            QFilter serialNoFilter = new QFilter("serial_no", "=", serialNo);
            if(billId != null && billId > 0){
                serialNoFilter.and(billidQf);
            }
            int temp = DeleteServiceHelper.delete("bds_bill_invoice", new QFilter[] {serialNoFilter});
            logger.info("提单人采集发票删除{} {} {}",billId, serialNo, temp);
        }
        if (delBdsInv && StringUtils.isNotEmpty(bdsSerialNo) && "3".equals(matchStatus)) {
            QFilter serialNoFilter = new QFilter("serial_no", "=", bdsSerialNo);
            if(billId != null && billId > 0){
                serialNoFilter.and(billidQf);
            }
            int temp = DeleteServiceHelper.delete("bds_invoice", new QFilter[] {serialNoFilter});
            logger.info("扫描岗采集发票删除{} {} {}",billId, bdsSerialNo, temp);
        }
    }

    /**
     * Gets a file type from the URL through FileUtils, then maps it to FileContant's original-type
     * code.
     */
    private static String getOriginalType(String localUrl) {
        return FileContant.getFileType(FileUtils.getFileType(localUrl));
    }

    /**
     * Uses the last path segment of the URL as the stored file name; for example, "a/b/x.pdf"
     * gives "x.pdf".
     */
    public static String downLoadAndUpload(String fileUrl){
        return FileUtils.downLoadAndUpload(fileUrl, FilenameUtils.getName(fileUrl));
    }

    /**
     * Starts from the expense's org (0 when null) and its bill user. A bill user of null or 0 is
     * looked up by ERP user id, then by name. The stored org is kept when syncInvoiceResource is
     * "1" or orgIdFrom is "ctx", but the stored creator is kept only for "1". A creator still at 0
     * becomes the current request user.
     */
    private static JSONObject getOrgAndCreator(DynamicObject billObj, ExpenseInfo expense) {
        DynamicObject org4Old = (DynamicObject) billObj.get("org");
        DynamicObject creator4Old =(DynamicObject) billObj.get("creator");
        long orgId = Optional.ofNullable(expense.getOrgId()).orElse(0L);
        long billUser = Optional.ofNullable(expense.getBillUser()).filter(id -> id != 0L).orElseGet(() -> {
            return getUserIdByNum(expense.getFapplyErpUserName(), expense.getFapplyUserName());
        });

        boolean notUpdate4Source = "1".equals(expense.getSyncInvoiceResource());
        //通过发票同步，组织和提单人使用原始的
        boolean notUpdate4Org = "ctx".equals(expense.getOrgIdFrom());
        if (org4Old != null && (notUpdate4Source || notUpdate4Org)) {
            logger.info("组织不更新{} {} {}", expense.getCoverNo(), notUpdate4Source, notUpdate4Org);
            orgId = org4Old.getLong("id");
        }
        if (creator4Old != null && notUpdate4Source) {
            logger.info("提单人不更新{} {}", expense.getCoverNo(), notUpdate4Source);
            billUser = creator4Old.getLong("id");
        }
        if(billUser == 0){
            billUser = RequestContext.get().getCurrUserId();
        }

        JSONObject orgJson = new JSONObject();
        orgJson.put("orgId", orgId);
        orgJson.put("creatorId", billUser);
        logger.info("影像同步，组织和提单人查询结果 {} {}", expense.getCoverNo(), orgJson);
        return orgJson;
    }

    /**
     * 如果参数的值不为空且原值为空，执行then回调
     * @param newVal
     * @param oldVal
     * @param then
     */
    private static void isNotEmptyThen(String newVal, String oldVal, Consumer<String> then) {
        // Uses isNotBlank, so a value made only of whitespace counts as empty.
        isNotEmptyThen(newVal, oldVal, then, StringUtils::isNotBlank);
    }

    /**
     * 如果参数的值不为空且原值为空，执行then回调
     * @param newVal
     * @param oldVal
     * @param then
     * @param isNotEmpty 参数是否不为空的判定规则
     */
    private static <T> void isNotEmptyThen(T newVal, T oldVal, Consumer<T> then, Predicate<T> isNotEmpty) {
        // Calls back when the new value passes the test and the old one fails. For example, new
        // "A" with old null runs the callback; new "A" with old "B" does not.
        if (isNotEmpty.test(newVal) && !isNotEmpty.test(oldVal)) {
            then.accept(newVal);
        }
    }

    /**
     * Returns the rim_expense_type id for the number, -1 when no type has that number, and 0 when
     * the number is empty.
     */
    private static long getBillTypeId(String expenseType) {
        if(!StringUtils.isEmpty(expenseType)) {
            QFilter numberFilter = new QFilter("number", "=", expenseType);
            DynamicObject typeObj = QueryServiceHelper.queryOne("rim_expense_type", "id", new QFilter[]{numberFilter});
            if(typeObj != null){
                return typeObj.getLong("id");
            }
            return -1L;
        }else {
            return 0L;
        }
    }

    /**
     * Always builds a new bill with a generated id, creation time and a default status, which is
     * waiting when the configuration asks for it and all-ready otherwise. The stored bill replaces
     * it whenever getBillId finds one.
     */
    private static DynamicObject loadBill(String coverNo, String expenseId, String entityId) {
        Long billId = getBillId(coverNo, expenseId, entityId);
        DynamicObject billObj = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        billObj.set("image_status", BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
        if (BdsConfigContant.saveImageDefStatusWaiting()) {
            billObj.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
        }
        billObj.set("createtime", new Date());
        billObj.set("id", ID.genLongId());
        if (billId > 0L) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_bill");
            billObj = BusinessDataServiceHelper.loadSingle(billId, mainEntityType);
        }

        return billObj;
    }

    /**
     * First looks for a bill with both this expense id and this entity id. If there is none and
     * coverNo is non-empty, it looks for any bill with that image number. It returns 0 when
     * neither is found.
     */
    public static Long getBillId(String coverNo, String expenseId, String entityId) {
        QFilter expenseIdFilter = new QFilter("expense_id", "=", expenseId);
        QFilter entityIdFilter = new QFilter("entityid", "=", entityId);
        DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "id", new QFilter[]{expenseIdFilter, entityIdFilter});
        if (billObj != null) {
            return billObj.getLong("id");
        }else if (!StringUtils.isEmpty(coverNo)) {
            QFilter imageNoFilter = new QFilter("image_no", "=", coverNo);
            DynamicObject billByImageNo = QueryServiceHelper.queryOne("bds_bill", "id", new QFilter[]{imageNoFilter});
            if (billByImageNo != null) {
                return billByImageNo.getLong("id");
            }
        }
        return 0L;
    }

    /**
     * First treats fapplyErpUserName as a user id and returns the first positive id found. Then it
     * tries an exact name match. Exceptions from either lookup are logged and skipped, and 0 is
     * returned when nothing matches.
     */
    private static Long getUserIdByNum(String fapplyErpUserName, String fapplyUserName) {
        try {
            if (StringUtils.isNotEmpty(fapplyErpUserName)) {
                QFilter filterUser = new QFilter("id", "in", fapplyErpUserName);
                QFilter[] filterUsers = new QFilter[]{filterUser};
                String selectFileds = "id,fuid,number,name,phone,email";
                Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds, filterUsers);
                if (userMap != null && !userMap.isEmpty()) {
                    for (Map.Entry<Object, DynamicObject> entry : userMap.entrySet()) {
                        long userId =  entry.getValue().getLong("id");
                        if (userId > 0) {
                            return userId;
                        }
                    }
                }
            }
        }catch (Exception e){
            logger.info("", e);
        }
        try {
            if (StringUtils.isNotEmpty(fapplyUserName)) {
                QFilter filterUser = new QFilter("name", "in", fapplyUserName);
                QFilter[] filterUsers = new QFilter[]{filterUser};
                String selectFileds = "id,fuid,number,name,phone,email";
                Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds, filterUsers);
                //不稳定，只允许有一个
                if (userMap != null && userMap.size() == 1) {
                    for (Map.Entry<Object, DynamicObject> entry : userMap.entrySet()) {
                        long userId =  entry.getValue().getLong("id");
                        if (userId > 0) {
                            return userId;
                        }
                    }
                }else {
                    logger.info("提单人查询失败{} {}", fapplyUserName, userMap);
                }
            }
        }catch (Exception e){
            logger.info("", e);
        }
        return 0L;
    }
}
