/*
 * Receives expense-bill image data pushed from an external system and mirrors it into bds_bill,
 * bds_bill_file, bds_file and bds_bill_invoice records. Save and delete requests are first stored
 * as bds_receivetask_log rows, one per expenseId. Saves are then replayed asynchronously under a
 * per-expense lock through saveBill, saveBillFile and autoPushStatusToErp. paramObject is shared
 * state along that path: saveBill writes signFlagOfOld and imageStatusOfOld into it, and
 * saveBillInvoice reads them. Attachment signing combines per-file sign_status with a two-bit
 * finish_sync_resource mask on the bill, which gates pushing the bill status.
 */
package kd.imc.bds.common.expense;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.collect.service.BillLogService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.BdsFileConstant;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.constant.MatchConstant;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.enums.AutoCommitErpEnum;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.expense.bean.ExpenseAttachBean;
import kd.imc.bds.common.expense.bean.SaveBillBean;
import kd.imc.bds.common.expense.third.ISyncWithVerifyService;
import kd.imc.bds.common.expense.third.SyncDelRepeatInvoice;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.match.InvoiceRuleUtil;
import kd.imc.bds.common.mode.AbstractScheme;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.mode.SchemeConfigUtils;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.open.utils.FileCollectUtils;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.FilePageUtil;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.JSONUtils;
import kd.imc.bds.common.utils.MD5;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.common.utils.UUID;

import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ImagePushService {

    private static final Log logger = LogFactory.getLog(ImagePushService.class);

    /**
     * Stores the request as a 'save' task in its own transaction, then schedules dealTaskLog on a
     * thread pool that carries the request context. The caller gets null back, and only a null or
     * empty map produces an error result, so a null return means queued, not processed.
     */
    public Map<String, Object> saveExpenseInfo(Map<String, Object> param) {
        logger.info("saveExpenseInfo param:{}",param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        // The map is serialized once here and stored verbatim in param_tag; dealTaskLog later
        // reparses this string, so the worker only ever sees the JSON form of the request.
        String paramStr = SerializationUtils.toJsonString(param);

        // requiresNew commits the task row independently of any caller transaction, so the async
        // worker can read it. A failure inside marks rollback and is only logged, and the method
        // still goes on to schedule the worker.
        try(TXHandle tx = TX.requiresNew()){
            try {
                //先保存任务，再异步执行
                saveTaskLog(paramStr, "save");
            }catch (Throwable e){
                tx.markRollback();
                logger.error("saveExpenseInfo失败，触发事务回滚", e);
            }
        }

        // Under unit test the pending tasks are processed inline so results are visible at once;
        // execution still falls through to the asynchronous submission below.
        if(BdsConfigContant.isUnitTest()){
            //单元测试
            dealTaskLog();
        }

        // The worker processes every pending save task, not only the one just stored, so earlier
        // failed tasks that still have attempts left are retried here too.
        ThreadPools.executeOnceIncludeRequestContext("ReceiveRimService.AsyncDealTaskLogRun", this::dealTaskLog);

        return null;
    }

    /**
     * Records a 'delete' task, which replaces any task row for the same expenseId, then performs
     * the deletion synchronously in the same new transaction and marks the task done (3) or failed
     * (2), adding one to deal_num either way.
     */
    public Map<String, Object> deleteExpenseInfo(Map<String, Object> param) {
        logger.info("deleteExpenseInfo param:{}",param);
        if (param == null || param.isEmpty()) {
            return ResultContant.createJSONObject(ErrorType.PARAM_NULL.getCode(), ErrorType.PARAM_NULL.getName());
        }

        try(TXHandle tx = TX.requiresNew()){
            try {
                String paramStr = SerializationUtils.toJsonString( param);
                saveTaskLog(paramStr, "delete");

                JSONObject paramObject=JSONObject.parseObject(paramStr);
                String expenseId=paramObject.getString("expenseId");
                // Reloads the row just written by saveTaskLog; because saveTaskLog removed older
                // rows for this expenseId, this query is expected to find only that new row.
                DynamicObject logTask = BusinessDataServiceHelper.loadSingle("bds_receivetask_log",
                        new QFilter[]{new QFilter("expense_id_s", "=", expenseId)});
                try{

                    // ImageDeleteService runs only for a non-empty expenseId; the task row is
                    // updated in both cases.
                    if (StringUtils.isNotEmpty(expenseId)) {
                        ImageDeleteService deleteService=new ImageDeleteService();
                        deleteService.deleteOfExpenseId(paramObject);
                    }

                    logTask.set("fail_message", "");
                    logTask.set("deal_status", "3");
                    logTask.set("deal_num", logTask.getInt("deal_num")+1);
                    SaveServiceHelper.save(new DynamicObject[]{logTask});
                }catch (Exception e1) {
                    logger.info("deleteExpenseInfo exception:", e1);
                    // A deletion failure is stored on the task row instead of rolling back, so the
                    // row survives with status 2 and the error text; only errors outside this
                    // inner block reach the rollback below.
                    logTask.set("deal_status", "2");
                    logTask.set("fail_message", e1.getMessage());
                    logTask.set("deal_num",logTask.getInt("deal_num")+1);
                    SaveServiceHelper.save(new DynamicObject[]{logTask});
                }
            }catch (Throwable e){
                // Any other error, including a failure to save the task row, discards everything
                // written in this transaction, the new task row included.
                tx.markRollback();
                logger.error("saveExpenseInfo失败，触发事务回滚", e);
            }
        }
        return null;
    }
    /**
     * Pulls up to 100 'save' tasks with status 1 (new) or 2 (failed) and deal_num at most 5,
     * oldest create_time first, and replays each through saveBill, saveBillFile and
     * autoPushStatusToErp. Delete tasks are never picked up here because of the tag filter.
     */
    private void dealTaskLog() {
        List<String> dealStatus= Lists.newArrayList();
        dealStatus.add("1");
        dealStatus.add("2");

        QFilter qFilter=new QFilter("deal_status","in", dealStatus);
        QFilter qFilter1=new QFilter("tag","=","save");
        // Each attempt adds one to deal_num and one call can make three attempts, so a task that
        // keeps failing from deal_num 0 reaches 3 after the first call and 6 after the second,
        // after which this filter excludes it for good.
        QFilter qFilter2=new QFilter("deal_num","<=",5);

        DynamicObject [] logCollect = BusinessDataServiceHelper.load("bds_receivetask_log",
                "id,expense_id_s,param_tag,deal_num,deal_status,last_time,fail_message",new QFilter[]{qFilter,qFilter1,qFilter2},
                "create_time",100);
        if (logCollect == null || logCollect.length <= 0) {
            return;
        }
        for (DynamicObject logTask : logCollect) {
            String paramStr = logTask.getString("param_tag");
            String expenseId = logTask.getString("expense_id_s");

            // The lock key is per expenseId, so two workers started close together never process
            // the same expense at once, while different expenses proceed independently.
            String cacheKey = "bds_dealTaskLog" + expenseId;
            try (DLock lock = DLock.create("lock_" + cacheKey, "影像接收任务处理锁")) {
                // The condition i++ < 3 allows at most three passes. A pass that cannot get the
                // lock within 10 seconds does nothing and moves on; a pass whose processing fails
                // records status 2 and tries again; only success ends the loop early.
                for (int i = 0; i++ < 3; ) {
                    if (lock.tryLock(10000l)) {
                        String  currDealStatus = "3";
                        String currFailMessage = "";
                        try {
                            //================同步单据开始================//
                            JSONObject paramObject=JSONObject.parseObject(paramStr);
                            logger.info("保存影像单据 {} {} {}",
                                    paramObject.getString("expenseId"),paramObject.getString("entityId"),
                                    paramObject.getString("expenseNum"));
                            // saveBill returns null when the bill must not be synced (no cover,
                            // unknown or blocked expense type, or a status that disallows sync);
                            // that case still counts as success, so the task becomes status 3 with
                            // no files written.
                            SaveBillBean billObj = saveBill(paramObject);
                            if (billObj != null) {
                                // Order matters: saveBillFile needs the saved bill id, and
                                // autoPushStatusToErp reads the sign and handle statuses that
                                // saveBillFile and saveBillInvoice have just written.
                                saveBillFile(billObj.getBillObj(), paramObject, billObj.isNewBill());
                                autoPushStatusToErp(billObj.getBillObj().getLong("id"));
                            }
                        } catch (Throwable t) {
                            // Throwable is caught so that even errors update the task row; the row
                            // itself is saved outside this try, so a failure while saving it
                            // escapes the whole loop.
                            logger.info("saveExpenseInfo fail:", t);
                            currDealStatus = "2";
                            currFailMessage = t.getMessage();
                        }

                        logTask.set("fail_message", currFailMessage);
                        logTask.set("deal_status", currDealStatus);
                        logTask.set("deal_num", logTask.getInt("deal_num")+1);
                        logTask.set("last_time", new Date());
                        SaveServiceHelper.save(new DynamicObject[]{logTask});

                        if("3".equals(currDealStatus)){
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Deletes every existing task row for the expenseId before inserting the new one, keeping at
     * most one row per non-empty expenseId, so a newer save or delete request supersedes a pending
     * one. With an empty expenseId nothing is deleted and rows accumulate.
     */
    private void saveTaskLog(String paramStr, String tag) {
        JSONObject paramObject=JSONObject.parseObject(paramStr);
        String expenseId=paramObject.getString("expenseId");

        if (StringUtils.isNotEmpty(expenseId)) {
            QFilter expenseIdFilter = new QFilter("expense_id_s", "=", expenseId);
            DeleteServiceHelper.delete("bds_receivetask_log", new QFilter[]{expenseIdFilter});
        }
        DynamicObject taskLog = BusinessDataServiceHelper.newDynamicObject("bds_receivetask_log");
        taskLog.set("resource", "rim");
        taskLog.set("expense_id_s", expenseId);
        taskLog.set("param_tag", paramStr);
        taskLog.set("tag", tag);
        // Status 1 means pending; dealTaskLog later writes 3 on success and 2 on failure, and
        // deal_num counts attempts.
        taskLog.set("deal_status", "1");
        taskLog.set("deal_num", 0);
        taskLog.set("create_time", new Date());
        taskLog.set("last_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{taskLog});
    }

    /**
     * Rebuilds the bill's file rows. It deletes existing bds_bill_file rows of the bill, except
     * those from the attach panel and, when notUpdateCover is '1', the cover. It then recreates
     * invoice and attachment rows as the scheme allows, always recreates the cover row, and
     * refreshes the bill's image count.
     */
    public void saveBillFile(DynamicObject billObj, JSONObject paramObject, boolean newBill) {
        if (billObj != null) {
            long billId = billObj.getLong("id");
            // A zero id means the bill was never saved, so there is nothing to delete.
            if (billId != 0L) {
                QFilter billIdFilter = new QFilter("billid", "=", billId);
                //影像同步不删除单据上传的附件
                billIdFilter = billIdFilter.and(new QFilter("resource", "!=", "resource_attach_panel"));
                if ("1".equals(paramObject.getString("notUpdateCover"))) {
                    billIdFilter = billIdFilter.and(new QFilter("file_type", "!=", "cover"));
                }
                DeleteServiceHelper.delete("bds_bill_file", new QFilter[]{billIdFilter});
            }
            // A missing key becomes the text null before parsing; the methods below all guard
            // against a null or empty array.
            JSONArray coverList = JSONArray.parseArray(paramObject.get("coverDTOList") + "");
            JSONArray attachList = JSONArray.parseArray(paramObject.get("attachList") + "");
            JSONArray invoiceList = JSONArray.parseArray(paramObject.get("invoiceList") + "");
            // The scheme decides whether invoice and attachment files are resynced; the cover is
            // handled regardless of it.
            AbstractScheme scheme = SchemeConfigUtils.getSchemeConfig(billId);
            if (scheme.syncFileType("invoice")) {
                saveBillFileForInvoice(billObj, invoiceList, paramObject, scheme,newBill);
            }
            if (scheme.syncFileType("attach")) {
                saveBillFileForAttach(billId,billObj.getString("image_no"), attachList, scheme);
            }
            saveBillFileForCover(billId, coverList);

            RecognitionService.updateImageCount(billId);
            logger.info("saveBillFile complete imageNo{}", billObj.getString("image_no"));
        }
    }

    /**
     * 手动提交
     * @param billId
     * @return 提交结果message
     */
    public static JSONObject pushStatusToErpOfManual(Long billId){
        // Manual push: only a bill with handle_status 7 may be submitted. On success the returned
        // object is empty; errorMsg is set only for a missing id or an unfinished bill. Unlike
        // autoPushStatusToErp, no scheme, cover or attachment checks are made here.
        JSONObject result = JSONUtils.newJsonObject();
        if (billId == null || billId == 0) {
            result.put("errorMsg", "单据编号不存在");
            return result;
        }
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
        String signFlag = billObj.getString("sign_flag");
        String handleStatus = billObj.getString("handle_status");
        String imageNo = billObj.getString("image_no");
        String prevStatus = billObj.getString("image_status");
        boolean canSubmit = "7".equals(handleStatus);
        logger.info("pushStatusToErp imageNo{}, {} {}", billObj.getString("image_no"), signFlag, handleStatus);
        if (!canSubmit) {
            result.put("errorMsg", "存在未签收的影像文件，提交失败");
            return result;
        }

        Map<String, Object> param = new HashMap<>(8);
        param.put("imageNo", imageNo);
        logger.info("updateImageStatus pushStatusToImagePlatform imageNo={}", param.get("imageNo"));
        // The image platform returns the status to store; prevStatus is passed along, and the same
        // old and new values are written to the operation log.
        String currentImageStatus = ImagePlatformHelper.pushStatusToImagePlatform(param, prevStatus);
        billObj.set("image_status", currentImageStatus);
        BillLogService service = new BillLogService();
        service.insertOprateLog(billObj.getLong("id"), "push_erp", currentImageStatus, prevStatus);

        logger.info("更新状态,影像{},imageStatus:{},handleStatus:{}", imageNo, currentImageStatus, handleStatus);
        SaveServiceHelper.save(new DynamicObject[]{billObj});

        // 推送影像平台后，同步更新file表的影像状态
        DynamicObject[] fileInfoArr = BusinessDataServiceHelper.load("bds_file", "image_status", new QFilter[]{
                new QFilter("billid", "=", billId)});
        // Every bds_file row of the bill receives the new status so file-level and bill-level
        // image_status stay equal; an empty result saves nothing.
        for (DynamicObject fileInfo : fileInfoArr){
            fileInfo.set("image_status", currentImageStatus);
        }
        SaveServiceHelper.save(fileInfoArr);

        return result;
    }



    // 推送单据状态
    public static void autoPushStatusToErp(long billId){
        // 已提交不处理
        if (billId <= 0) {
            return;
        }
        // Automatic push after a sync. The status advances only when every gate passes: sign_flag
        // 0, attachments signed where required, not a cover-only bill when that rule is on, the
        // expense type allows auto push, and the invoice-upload requirement is met. Non-positive
        // ids return before any load.
        DynamicObject billObj = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
        String collectFrom = billObj.getString("collect_from");
        String signFlag = billObj.getString("sign_flag");
        String handleStatus = billObj.getString("handle_status");
        String expenseType = billObj.getString("entityid");
        String needuploadinvoice = billObj.getString("needuploadinvoice");
        //0无需签收 或者 签收完成
        boolean syncMode = "0".equals(signFlag);
        AbstractScheme scheme = SchemeConfigUtils.getSchemeConfig(billId);
        boolean alreadySignForAttach = alreadySignForAttach(billObj, true, scheme);
        boolean onlyCoverBillSubmit = onlyCoverBillSubmit(billId, scheme);

        boolean autoPushErpForExpenseType = !BdsConfigContant.notAutoPushErpForExpenseType(expenseType);
        // && binds tighter than ||, so this reads (type has no upload rule and scheme has none) or
        // needuploadinvoice is 0. For example, a type with the rule but a bill with
        // needuploadinvoice 0 can still be pushed.
        boolean canPushForNeeduploadinvoice = !BdsConfigContant.hasNeeduploadinvoice(expenseType) &&
                !scheme.hasNeeduploadInvoice()
                || "0".equals(needuploadinvoice);
        logger.info("{} {} {} {} {} {}",alreadySignForAttach, onlyCoverBillSubmit, autoPushErpForExpenseType,  needuploadinvoice,
                canPushForNeeduploadinvoice,scheme.hasNeeduploadInvoice());
        syncMode =syncMode  && alreadySignForAttach  && onlyCoverBillSubmit && autoPushErpForExpenseType && canPushForNeeduploadinvoice;
        logger.info("pushStatusToErp imageNo{}, {} {} {}", billObj.getString("image_no"), signFlag, handleStatus,syncMode);
        if (syncMode) {
            String prevStatus = billObj.getString("image_status");
            logger.info("{} {}", prevStatus,collectFrom);
            // A bill already in a pushed state is left untouched, so repeated syncs neither push
            // twice nor add log rows.
            if (BdsBillStatusEnum.isPushErp(prevStatus)) {
                return;
            }
            // Only sources configured for auto commit call the image platform; the others just
            // mark the bill STATUS_ALL_READY locally.
            boolean isAutoCommit = AutoCommitErpEnum.isAutoCommit(collectFrom, "0");
            String currentImageStatus = BdsBillStatusEnum.STATUS_ALL_READY.getStatus();
            boolean needLog = true;

            if(isAutoCommit){
                JSONObject param = new JSONObject();
                param.put("imageNo", billObj.getString("image_no"));
                logger.info("saveBillFile pushStatusToImagePlatform　imageNo={}" , param.getString("imageNo"));
                currentImageStatus = ImagePlatformHelper.pushStatusToImagePlatform(param,prevStatus);
            }else {
                // A rejected bill keeps its rejected status once complete, and no log row is
                // written because nothing changed.
                if (prevStatus.equals(BdsBillStatusEnum.STATUS_REJECT.getStatus())) {
                    // 驳回的单据收齐后状态不变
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

    /**
     * Returns false only when the cover-only rule is on (globally or in the scheme) and every file
     * of the bill is a cover: {cover} gives hasCover true and notOther true, so false; {cover,
     * attach} or no files at all give true. Both bds_bill_file rows and bds_file rows from
     * service_sync are counted.
     */
    private static boolean onlyCoverBillSubmit(long billId, AbstractScheme scheme) {
        if (!BdsConfigContant.onlyCoverBillNoSubmit() &&
                !scheme.onlyCoverBillNoSubmit()
        ) {
            return true;
        }

        boolean notOther = true;
        boolean hasCover = false;

        QFilter billidQf = new QFilter("billid", "=", billId);
        QFilter sysResourceQf = new QFilter("resource", "=", "service_sync");
        DynamicObjectCollection billFiles = QueryServiceHelper.query("bds_bill_file",
               "file_type" , new QFilter[]{billidQf});
        DynamicObjectCollection files = QueryServiceHelper.query("bds_file",
                "file_type" , new QFilter[]{billidQf, sysResourceQf});
        // The second query is merged into the first collection so a single loop covers both
        // sources.
        billFiles.addAll(files);
        for (DynamicObject obj : billFiles) {
            if ("cover".equals(obj.getString("file_type"))) {
                hasCover = true;
            } else {
                notOther = false;
            }
        }

        return !(notOther && hasCover);
    }

    /**
     * With attachment signing on (global setting for a type with an extra panel, or the scheme
     * setting), the result depends on attach_sign_status: with onlyNotNeedSign it must be exactly
     * 0, otherwise MatchConstant.attachSignSuccess decides. With signing off the result is always
     * true.
     */
    public static boolean alreadySignForAttach(DynamicObject billObj, boolean onlyNotNeedSign, AbstractScheme scheme) {
        String attachSignStatus = billObj.getString("attach_sign_status");
        String expenseType = billObj.getString("entityid");
        logger.info("alreadySignForAttach imageNo{}, {} {}", billObj.getString("image_no"), expenseType, attachSignStatus);
        // Precedence makes this (global setting and type has an ext panel) or the scheme setting.
        if(BdsConfigContant.openBillAttachNeedSign() && BdsConfigContant.billTypeHasExtPanel(expenseType) ||
                scheme.openBillAttachNeedSign()){
            //开启了附件需要签收，需要附件也签收完成后才能推送
            if (onlyNotNeedSign) {
                return "0".equals(attachSignStatus);
            }
            return MatchConstant.attachSignSuccess(attachSignStatus);
        }else{
            return true;
        }
    }

    /**
     * Only the first coverList entry is used; its coverNo is resolved through rim_cover, and a row
     * is written only when that cover has a cover_url. Nothing is deleted here, so this relies on
     * saveBillFile's earlier delete to avoid repeated cover rows.
     */
    private void saveBillFileForCover(Long billId, JSONArray coverList) {

        if (CollectionUtils.isEmpty(coverList)) {
            return;
        }
        String coverNo = (String) coverList.getJSONObject(0).get("coverNo");
        DynamicObject coverObject = QueryServiceHelper.queryOne("rim_cover", "cover_type,cover_url,snapshot_url",
                new QFilter[]{new QFilter("cover_no", "=", coverNo)});
        if (coverObject != null && StringUtils.isNotEmpty(coverObject.getString("cover_url"))) {
            DynamicObject billFile = BusinessDataServiceHelper.newDynamicObject("bds_bill_file");
            billFile.set("id", ID.genLongId());
            String coverUrl = coverObject.getString("cover_url");
            billFile.set("file_url", coverUrl);
            if (StringUtils.isNotEmpty(coverUrl)) {
                String fileName = FileUtils.getMainName(coverUrl);
                billFile.set("file_name", fileName);
            }
            billFile.set("snapshot_url", coverObject.getString("snapshot_url"));
            billFile.set("billid", billId);
            billFile.set("create_time", new Date());
            billFile.set("file_type", "cover");

            // Original type and page count come from inspecting the file at the cover URL.
            Pair<String, Integer> pairSize = FilePageUtil.getFilePageForUrl( coverObject.getString("cover_url"));
            billFile.set("original_type",pairSize.getLeft());
            billFile.set("file_page",pairSize.getRight());
            // file_seq is the current millisecond, the same ordering scheme the invoice and
            // attachment rows use, so rows written later sort after earlier ones.
            billFile.set("file_seq", System.currentTimeMillis());

            SaveServiceHelper.save(new DynamicObject[]{billFile});

            logger.info("新增封面文件={}",coverObject.getString("cover_url"));
        }
    }

    /**
     * Picks one of three storage paths: sign mode (global or scheme) stores attachments as
     * signable rows, rescan mode stores them as bds_file rows, and otherwise each attachment
     * becomes a plain bds_bill_file row here. Sign mode wins when both settings are on.
     */
    public void saveBillFileForAttach(Long billId,String imageNo, JSONArray attachList, AbstractScheme scheme) {

        if (BdsConfigContant.openBillAttachNeedSign() || scheme.openBillAttachNeedSign()) {
            saveSignAttachFromRim(billId,imageNo, attachList);
        } else if (BdsConfigContant.openBillAttachRescan()) {
            saveRescanAttachFromRim(billId,imageNo, attachList);
        } else {
            if (!CollectionUtils.isEmpty(attachList) && attachList.size() > 0) {
                // seq starts at the current millisecond and grows by one per attachment, so three
                // attachments written at time T get T, T+1 and T+2 and keep their incoming order.
                Long seq = System.currentTimeMillis();
                DynamicObject[] saveBillFile = new DynamicObject[attachList.size()];
                for (int i = 0; i < attachList.size(); i++) {
                    JSONObject attach = attachList.getJSONObject(i);
                    String attachUrl = attach.getString("attachUrl");
                    String fileName=attach.getString("originalFileName");
                    String snapshotUrl = attach.getString("snapshotUrl");
                    String fileExtension=attach.getString("fileExtension");
                    String attachNo=attach.getString("attachNo_1");
                    Date createTime = new Date();
                    String createTimeSrc=attach.getString("createTime");
                    if(StringUtils.isNotEmpty(createTimeSrc)){
                        // 从附件对象中取出创建日期
                        try {
                            // createTime must match yyyy-MM-dd HH:mm:ss; on a parse failure the
                            // current time set above is kept and the error is only logged.
                            createTime=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse( createTimeSrc);
                        } catch (Exception e) {
                            logger.info("日期格式错误{}",e);
                        }
                    }
                    if (StringUtils.isEmpty(fileName) && StringUtils.isNotEmpty(attachUrl)) {
                        fileName = FileUtils.getMainName(attachUrl);
                    }
                    // The hash of the source URL is passed to the page and rotation helpers
                    // together with the URL.
                    String fileHash=FileUtils.fetchSHA256(attachUrl);
                    // This lookup receives the extension as sent, which may be null; the
                    // name-based fallback is applied only afterwards.
                    Pair<String, Integer> pairSize = FilePageUtil.getFilePageForUrl(attachUrl, fileHash, fileName, fileExtension);
                    String fileExtensionByName = FileUtils.getFileType(fileName);
                    fileExtension = Optional.ofNullable(fileExtension).orElse(fileExtensionByName);
                    // originalType prefers mapping the extension through FileContant.getFileType
                    // and falls back to the type detected by FilePageUtil when no extension is
                    // known.
                    String originalType = Optional.ofNullable(fileExtension).filter(StringUtils::isNotEmpty)
                            .map(FileContant::getFileType).orElseGet(pairSize::getLeft);

                    int rotationAngle=FilePageUtil.getRotationAngle(attachUrl, fileName, fileHash,fileExtension);

                    DynamicObject billFile = BusinessDataServiceHelper.newDynamicObject("bds_bill_file");
                    billFile.set("id", ID.genLongId());
                    billFile.set("file_url", attachUrl);
                    billFile.set("file_name", fileName);
                    billFile.set("snapshot_url", snapshotUrl);
                    billFile.set("billid", billId);
                    billFile.set("create_time", createTime);
                    billFile.set("file_type", "attach");

                    billFile.set("original_type",originalType);
                    billFile.set("file_page",pairSize.getRight());
                    billFile.set("rotation_angle",rotationAngle);

                    billFile.set("rim_attach_no", attachNo);

                    billFile.set("file_seq", seq++);
                    billFile.set("file_hash", fileHash);

                    saveBillFile[i] = billFile;
                }

                SaveServiceHelper.save(saveBillFile);
            }
        }
    }

    /**
     * Replaces the bill's rescan attachments: deletes bds_file rows with resource resource_rim_att
     * and rebuilds them from the array. Only bds_file rows are produced because no bill-file list
     * is passed; these raw objects carry no eleImage, which defaults to 1, so each counts as
     * signed and is written.
     */
    public void saveRescanAttachFromRim(Long billId,String imageNo, JSONArray attachArr) {
        if (billId == null || attachArr == null) {
            return;
        }

        QFilter billIdQf = new QFilter("billid", "=", billId);
        QFilter resourceQf = new QFilter("resource", "=", "resource_rim_att");
        DeleteServiceHelper.delete("bds_file", new QFilter[]{billIdQf, resourceQf});

        List<JSONObject> attachLists = new ArrayList<>(8);
        if(attachArr != null) {
            for (int i = 0; i < attachArr.size(); i++) {
                attachLists.add(attachArr.getJSONObject(i));
            }
        }

        List<DynamicObject> fileObjs=new ArrayList<>();

        attachListToSaveObjs(imageNo,billId, attachLists, "resource_rim_att",false, fileObjs, null);

        if (!fileObjs.isEmpty()) {
            SaveServiceHelper.save(fileObjs.toArray(new DynamicObject[0]));
        }
    }
    /**
     * 保存影像平台签收的附件
     * @param billId
     * @param imageNo
     * @param attachList
     */
    public void saveSignAttachFromRim(Long billId,String imageNo, JSONArray attachList) {
        // Maps platform fields (fileExtension, originalFileName, attachUrl) to fileExt, fileName
        // and filePath and gives each an eleImage from configuration, default 2. With eleImage 2,
        // attachListToSaveObjs marks the file as waiting (sign_status 1) and writes no bds_file
        // row; only a configured default of 1 makes these files signed at once.
        List<JSONObject> saveAttachList=new ArrayList<>();
        if(attachList != null){
            for (int i = 0; i < attachList.size(); i++) {
                JSONObject rimAttObj = attachList.getJSONObject(i);
                JSONObject attach = new JSONObject();
                attach.put("attachType", "");
                attach.put("fileExt",   rimAttObj.getString("fileExtension"));
                attach.put("fileName",   rimAttObj.getString("originalFileName"));
                attach.put("filePath", rimAttObj.getString("attachUrl"));
                setEleImage(attach, null);
                saveAttachList.add(attach);
            }
        }
        logger.info("需签收附件入库 {} {} {}" ,billId, imageNo, attachList);
        // appendAttach false replaces earlier resource_rim attachments; billInvoiceSize -1 is not
        // consulted for this resource.
        saveSignAttach(billId,imageNo, "resource_rim",
                saveAttachList,true,false, -1);
    }

    /**
     * 保存单据上传面板的附件
     * @param imageNo
     * @param billId
     * @param attachList
     */
    public void saveSignAttachFromBill(String imageNo, long billId, List<ExpenseAttachBean> attachList,boolean appendAttach, Integer billInvoiceSize) {
        // Same mapping for attachments uploaded on the bill panel, but eleImage comes from each
        // bean when present. appendAttach keeps earlier panel attachments instead of replacing
        // them, and a billInvoiceSize of 0 lets updateAttachSignStatus treat the platform side as
        // finished.
        List<JSONObject> saveAttachList=new ArrayList<>();
        if(attachList != null){
            for (ExpenseAttachBean billAttObj:attachList){
                JSONObject attach = new JSONObject();
                attach.put("attachType", billAttObj.getAttachType());
                attach.put("fileExt",   billAttObj.getFileExt());
                attach.put("fileName",   billAttObj.getFileName());
                attach.put("filePath", billAttObj.getFilePath());
                setEleImage(attach, billAttObj.getEleImage());
                saveAttachList.add(attach);
            }
        }
        saveSignAttach(billId,imageNo, "resource_attach_panel",saveAttachList,false,appendAttach, billInvoiceSize);
    }

    /**
     * 保存签收附件
     * @param imageNo
     * @param billId
     * @param attachList
     */
    private void saveSignAttach(long billId,String imageNo, String resource, List<JSONObject> attachList, boolean fromRim, boolean appendAttach, Integer billInvoiceSize) {
        // Writes signed attachments to bds_file and all attachments to bds_bill_file, then
        // recalculates the bill's attachment sign state. Deletion is limited to the given
        // resource, so platform and panel attachments are replaced independently of each other.
        logger.info("影像附件同步{} {} {} {}", billId, imageNo, resource , fromRim);
        QFilter billIdQf = new QFilter("billid", "=", billId);
        QFilter resourceQf = new QFilter("resource", "=", resource);
        QFilter typeQf = new QFilter("file_type", "=", "attach");

        if (!appendAttach) {
            DeleteServiceHelper.delete("bds_file", new QFilter[]{billIdQf, typeQf, resourceQf});
            DeleteServiceHelper.delete("bds_bill_file", new QFilter[]{billIdQf, typeQf, resourceQf});
        }

        List<DynamicObject> fileSaves=new ArrayList<>(attachList.size());
        List<DynamicObject> billFileSaves=new ArrayList<>(attachList.size());

        attachListToSaveObjs(imageNo, billId, attachList, resource, true, fileSaves, billFileSaves);

        // Both lists are saved even when empty; updateAttachSignStatus must run after these saves
        // because it queries bds_bill_file for rows still waiting for signature.
        SaveServiceHelper.save(fileSaves.toArray(new DynamicObject[0]));
        SaveServiceHelper.save(billFileSaves.toArray(new DynamicObject[0]));

        // 签收完成更新单据状态
        updateAttachSignStatus(billId, resource, billInvoiceSize);
    }

    private void attachListToSaveObjs(String imageNo, long billId, List<JSONObject> attachList,String resource, boolean attachSign,
                                      List<DynamicObject> fileSaves, List<DynamicObject> billFileSaves) {

        // Files are copied into a per-resource, per-bill directory; each source gets a subfolder
        // named by the MD5 of its path, so the same source path always lands in the same folder.
        String fileStore = FileUploadUtils.getBdsFileDir(resource) + billId + "/";
        String fileCollectType = BdsFileConstant.FileCollectType.getFileCollectType(resource).getKey();
        String pageId = FileCollectUtils.getPageId(imageNo, resource);

        // seq restarts at 1 on each call, unlike the millisecond sequences elsewhere, and is used
        // for both file_seq and upload_seq.
        long seq = 0;
        for (JSONObject attach : attachList) {
            // 文件顺序
            seq++;
            // 附件类型
            JSONObject attachTypeInfo=null;
            // attachType is an object with an id only for panel attachments; the platform path
            // stores an empty string, which leaves attachTypeInfo null and attach_type unset.
            if(attach.get("attachType") instanceof JSONObject){
                attachTypeInfo=attach.getJSONObject("attachType");
            }
            // 文件后缀
            String fileExt = attach.getString("fileExt");
            // Each field reads the mapped key first and falls back to the raw platform key, so
            // both prepared and raw attachment objects are accepted.
            if (fileExt == null) {
                fileExt = attach.getString("fileExtension");
            }
            // 文件名称
            String fileName = attach.getString("fileName");
            if (fileName == null) {
                fileName = attach.getString("originalFileName");
            }

            // 文件上传路径
            String filePath = attach.getString("filePath");
            if (filePath == null) {
                filePath = attach.getString("attachUrl");
            }
            // 电子影像，为空时默认为1
            String eleImage = attach.getString("eleImage");
            if (eleImage == null) {
                eleImage = "1";
            }
            // 影像平台附件Id
            Long rimAttachid = 0L;
            Object attachIdObj = attach.get("attachId");
            if(attachIdObj != null) {
                try {
                    // A non-numeric attachId is ignored and leaves rim_attachid at 0.
                    rimAttachid = Long.parseLong(attachIdObj.toString());
                } catch (NumberFormatException ignored) {}
            }
            // The hash is taken from the source path before copying; newFilePath is the uploaded
            // copy that every stored URL points to.
            String fileHash = FileUtils.getSHA256(filePath);
            String newFilePath = uploadNewFilePath(fileName, fileStore + MD5.md5Hex(filePath) + "/", filePath);

            String sPath = "";
            String pdfPath = "";

            // Snapshot rules: a PDF is rendered to a jpg with a random name and uploaded beside
            // the copy, an image is its own snapshot, an OFD is converted into both an image and a
            // PDF, and any other type gets no snapshot.
            if (StringUtils.equals(fileExt, "pdf")) {
                String sFileName = UUID.randomUUIDZero() + "_s.jpg";
                sPath = FileUploadUtils.pdf2imageAndUpload(newFilePath, sFileName, fileStore + MD5.md5Hex(filePath) + "/" + sFileName);
            }else if(FileContant.isImage(fileExt)){
                sPath = newFilePath;
            }else if("ofd".equalsIgnoreCase(fileExt)){
                JSONObject ofdResult=RecognitionService.ofdConvert(newFilePath, FileUtils.getFileDir()+fileHash, fileName,fileHash);
                sPath = ofdResult.getString("image");
                pdfPath = ofdResult.getString("pdf");
            }
            // 签收状态
            String billFileSignStatus = "1".equals(eleImage)?"0":"1";

            // bds_bill_file
            DynamicObject billFile = BusinessDataServiceHelper.newDynamicObject("bds_bill_file");
            // The bill-file id is generated first so the two records can point to each other when
            // attachSign is set.
            billFile.set("id", ID.genLongId());
            Pair<String, Integer> pairSize = FilePageUtil.getFilePageForUrl( newFilePath, fileHash, fileName, fileExt);
            // bds_file
            if (fileSaves!=null && "0".equals(billFileSignStatus)) {
                DynamicObject fileDO = BusinessDataServiceHelper.newDynamicObject("bds_file");
                fileDO.set("id", ID.genLongId());

                if (StringUtils.equals(fileExt, "pdf")) {
                    fileDO.set("pdf_url", newFilePath);
                    fileDO.set("snapshot_url", sPath);
                }else if(FileContant.isImage(fileExt)){
                    fileDO.set("snapshot_url", newFilePath);
                }else if("ofd".equalsIgnoreCase(fileExt)){
                    fileDO.set("pdf_url", pdfPath);
                    fileDO.set("snapshot_url", sPath);
                }
                // 文件上传路径
                fileDO.set("file_url", newFilePath);
                // 文件名称
                fileDO.set("file_name", fileName);
                // 文件后缀
                fileDO.set("file_suffix", fileExt);
                // 文件hash
                fileDO.set("file_hash", fileHash);
                // 文件类型
                fileDO.set("file_type", "attach");
                // 创建时间
                fileDO.set("create_time",new Date());
                // 是否删除
                fileDO.set("delete_status", "0");
                // 文件顺序
                fileDO.set("file_seq", seq);
                fileDO.set("upload_seq", seq);
                // 提交状态
                fileDO.set("status", "submit");
                // 识别状态
                fileDO.set("deal_status", "5");
                // 采集类型
                fileDO.set("file_collect_type", fileCollectType);
                // 单据ID
                fileDO.set("billid", billId);
                // 影像编码
                fileDO.set("billno", imageNo);
                // 影像状态
                fileDO.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT.getStatus());
                // 文件编号
                fileDO.set("file_num", RecognitionService.getBillFileNum());
                fileDO.set("migration","0");
                fileDO.set("resource", resource);
                fileDO.set("billtype", "");
                // 分页ID
                fileDO.set("pageid", pageId);
                fileDO.set("pagenum", pairSize.getRight());
                if(attachTypeInfo != null) {
                    // 附件类型
                    fileDO.set("attach_type", attachTypeInfo.getLongValue("id"));
                }
                // 影像附件Id
                fileDO.set("rim_attachid", rimAttachid);
                // Cross-linking happens only in sign mode; the rescan path passes attachSign false
                // and no bill-file list, so its bds_file rows carry no bill_file_id.
                if (attachSign) {
                    fileDO.set("bill_file_id", billFile.getLong("id"));
                    billFile.set("bds_file_id", fileDO.getLong("id"));
                }

                fileSaves.add(fileDO);
            }

            // When billFileSaves is null the bill-file object built above is simply dropped.
            if (billFileSaves!=null) {
                if (StringUtils.isNotEmpty(pdfPath)) {
                    billFile.set("pdf_url", pdfPath);
                }
                billFile.set("file_url", newFilePath);
                // 附件文件名称
                billFile.set("file_name", fileName);
                //附件截图url
                billFile.set("snapshot_url", sPath);
                //单据Id
                billFile.set("billid", billId);
                billFile.set("file_hash", fileHash);
                billFile.set("create_time", new Date());
                billFile.set("file_type", "attach");
                billFile.set("file_suffix", fileExt);
                billFile.set("original_type", pairSize.getLeft());
                billFile.set("file_page", pairSize.getRight());

                if (attachTypeInfo != null) {
                    billFile.set("attach_type", attachTypeInfo.getLongValue("id"));
                }
                // 签收标识
                billFile.set("sign_status", billFileSignStatus);
                // 文件来源
                billFile.set("resource", resource);
                // 电子影像
                billFile.set("ele_image", eleImage);
                billFileSaves.add(billFile);
            }
        }
    }

    private void updateAttachSignStatus(long billId, String resource, Integer billInvoiceSize) {
        // Derives attach_sign_status from two facts: whether any attachment row of the bill still
        // has sign_status 1, and whether both sources have reported through finish_sync_resource.
        // That mask accumulates across calls because the stored value is only ever OR-ed, never
        // cleared.
        logger.info("单据附件签收 {}", billId);
        QFilter billIdQf = new QFilter("billid", "=", billId);
        QFilter waitSignQf = new QFilter("sign_status", "=", "1");
        QFilter typeQf = new QFilter("file_type", "=", "attach");

        boolean notWaitSignExists = !QueryServiceHelper.exists("bds_bill_file", new QFilter[]{billIdQf, waitSignQf, typeQf});
        DynamicObject billSave = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));

        int finishSyncResource = billSave.getInt("finish_sync_resource");
        String entityid = billSave.getString("entityid");
        //bit0	若值为1,影像平台已完成
        //bit1	若值为1,面板上传已完成
        if ("resource_attach_panel".equals(resource)) {
            // 面板上传
            finishSyncResource |= 0x2;
            // 当该单据面板上传发票为空的时候不需要等待影像平台签收
            if (billInvoiceSize != null && billInvoiceSize == 0) {
                // A panel upload with zero invoices sets both bits at once, e.g. 0 becomes 0x3, so
                // the bill need not wait for the image platform.
                finishSyncResource |= 0x1;
            } else {
                //特定的单据类型:无需等待影像平台签收
                String notNeedRimAttach = ImcConfigUtil.getValue("bds_config", "notNeedRimAttachSign");
                if (StringUtils.isNotEmpty(notNeedRimAttach)) {
                    // notNeedRimAttachSign is a semicolon-separated list of entity ids; a match
                    // also sets the platform bit.
                    String[] split = notNeedRimAttach.split(";");
                    for (String type : split) {
                        if (StringUtils.equals(entityid, type)) {
                            finishSyncResource |= 0x1;
                        }
                    }
                }
            }
        } else if ("resource_rim".equals(resource)) {
            // 影像平台
            finishSyncResource |= 0x1;
        }
        String billAttachSign = "1";
        // (f & 1) + (f & 2) equals 3 only when both bits are set: f = 2 gives 0 + 2, so the bill
        // stays at 1 (not signed) until the platform side reports too.
        if (notWaitSignExists && ((finishSyncResource & 0x1) + (finishSyncResource & 0x2) == 3)) {
            billAttachSign = "0";
        }

        logger.info("单据附件签收状态 {} {} {}", notWaitSignExists, finishSyncResource, billAttachSign);
        String imageStatusOfOld = billSave.getString("image_status");
        // A file still waiting for signature sends the bill back to handle_status 5 and
        // image_status 1; if it had already reached ERP successfully, the image platform is first
        // told it is no longer ready.
        if (!notWaitSignExists) {
            if (BdsBillStatusEnum.isSuccessErp(imageStatusOfOld)) {
                ImagePlatformHelper.pushNotReadyToPlatform(billSave.getString("image_no"));
            }
            billSave.set("handle_status", "5");
            billSave.set("image_status", "1");
        }

        billSave.set("attach_sign_status", billAttachSign);
        billSave.set("finish_sync_resource", finishSyncResource);
        SaveServiceHelper.save(new DynamicObject[]{billSave});
    }

    /**
     * Copies a source into the attachment file service at fileStore plus fileName and returns the
     * stored path: http(s) URLs are downloaded, anything else is read from the attachment file
     * service by path.
     */
    private String uploadNewFilePath(String fileName, String fileStore, String oldPath) {
        logger.info("【保存影像】: 上传文件：{}" , oldPath);
        String path = "";
        if (StringUtils.startsWith(oldPath, "http")) {
            path = downAndUpload(fileName, fileStore, oldPath);
        } else {
            FileItem file = new FileItem(fileName, fileStore + fileName,
                    FileServiceFactory.getAttachmentFileService().getInputStream(oldPath));
            path = FileServiceFactory.getAttachmentFileService().upload(file);
        }
        return path;
    }

    /**
     * Streams the URL straight into the file service. Every failure becomes a MsgException with
     * code 9999, thrown only after the stream is closed in finally, so callers see one exception
     * type and the stream is not left open.
     */
    private String downAndUpload(String fileName, String fileStore, String oldPath) {
        MsgException mse = null;
        InputStream inStream = null;
        String path = "";
        try {
            URL url = new URL(oldPath);
            URLConnection conn = url.openConnection();
            inStream = conn.getInputStream();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            String storePath = fileStore + fileName;
            FileItem fileItem = new FileItem(fileName, storePath, inStream);
            path = fileService.upload(fileItem);
            logger.info("【保存影像】文件上传，srcUrl：{}，fileName：{}，storePath：{}，path：{}，"
                    ,oldPath,fileName,storePath,path);
        } catch (FileNotFoundException e) {
            logger.info("【保存影像】文件上传，url：{}，FileNotFoundException：{}"
                    , oldPath, e);
            mse = new MsgException("9999", "文件上传报错：" + e.getMessage());
        } catch (IOException e) {
            logger.info("【保存影像】文件上传，url：{}，IOException：{}"
                    , oldPath, e);
            mse = new MsgException("9999", "文件上传报错：" + e.getMessage());
        } catch (Exception e) {
            logger.info("【保存影像】文件上传，url：{}，Exception：{}"
                    , oldPath, e);
            mse = new MsgException("9999", "文件上传报错：" + e.getMessage());
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    logger.info("【保存影像】输入流关闭报错。{}", e);
                }
            }
        }
        if (mse != null) {
            throw mse;
        }

        return path;
    }

    /**
     * Builds bds_bill_file rows for the invoices in invoiceList: reads file and type data for
     * their serial numbers from rim_invoice_file and rim_invoice, drops duplicates already
     * scanned, optionally fetches full invoice JSON, writes one file row per distinct snapshot,
     * and hands the results to saveBillInvoice.
     */
    private void saveBillFileForInvoice(DynamicObject billObj, JSONArray invoiceList, JSONObject paramObject, AbstractScheme scheme, boolean newBill) {

        if (billObj != null) {
            // A null array is replaced by an empty one so the stream below works; an empty serial
            // list then yields empty queries.
            invoiceList = notThenDef(invoiceList, JSONArray::new);
            Long billId = billObj.getLong("id");
            List<String> invoiceSerialNos = invoiceList.stream()
                    .map(m -> ((JSONObject) m).getString("serialNo"))
                    .collect(Collectors.toList());
            QFilter serialFilter = new QFilter("serial_no", "in", invoiceSerialNos);

            //批量查询rim_invoice_file
            DynamicObjectCollection invoiceFileCollection = QueryServiceHelper.query("rim_invoice_file",
                      "serial_no,original_type,original_filename,pdf_url,ofd_url,snapshot_url,rotation_angle,region,pixel,create_time,xml_url",
                    new QFilter[]{serialFilter});
            DynamicObjectCollection invoiceCollect = QueryServiceHelper.query("rim_invoice",
                    "invoice_type.id as invoice_type,serial_no,createtime",
                    new QFilter[]{serialFilter});

            // removeRepeatInvoice mutates all three collections in place, so everything after this
            // line, the JSON query included, sees the filtered set.
            removeRepeatInvoice(billId, invoiceFileCollection, invoiceCollect, invoiceSerialNos);
            Map<String, JSONObject> jsonMap = Maps.newHashMap();

            // Invoice JSON is fetched when configured globally, when the scheme allows invoice
            // signing, or in rescan mode; the same flag later decides whether saveBillInvoice
            // copies the JSON and sets data_source.
            boolean syncRimJson=BdsConfigContant.syncRimInvoiceJson() ||
                    scheme.canInvoiceSign() ||
                    // 影像票夹模式需要读取发票json
                    BdsConfigContant.openBillAttachRescan();
            if (syncRimJson) {
                JSONObject expenseInvoiceRtn = (JSONObject) DispatchServiceHelper.invokeBizService("imc","rim",
                        "FpzsService","query", new Object[]{invoiceSerialNos});
                // On a non-success result jsonMap stays empty, and saveBillInvoice then stores
                // null JSON and match keys for these invoices.
                if (ResultContant.isSuccess(expenseInvoiceRtn)) {

                    JSONArray eleInvoices = expenseInvoiceRtn.getJSONArray("data");

                    // An optional hook receives the raw invoice data before it is mapped; without
                    // a configured hook this step is skipped.
                    ISyncWithVerifyService syncWithVerify = (ISyncWithVerifyService) BdsConfigContant.syncWithVerify();
                    if(syncWithVerify != null) {
                        syncWithVerify.syncWithVerify(eleInvoices, billId);
                    }

                    for(int i=0; i<eleInvoices.size(); i++) {
                        JSONObject invoiceJson = eleInvoices.getJSONObject(i);
                        jsonMap.put(invoiceJson.getString("serialNo"), invoiceJson);
                    }
                }
            }

            // invoice_type by serial number; on duplicate serials the later row wins.
            Map<String, Long> invoiceTypeMap = invoiceCollect.stream().
                    collect(Collectors.toMap(t -> t.getString("serial_no"), a -> a.getLong("invoice_type"), (a, b) -> b));
            Map<String,String> regionMap = Maps.newHashMap();
            Map<String, DynamicObject> fileMap = Maps.newHashMap();
            List<DynamicObject> billCollect = null;

            // 如果查询不到，则invoiceFileCollection为空
            if(!CollectionUtils.isEmpty(invoiceFileCollection)) {

                DynamicObject[] saveBillFile = new DynamicObject[invoiceFileCollection.size()];
                int index = 0;
                List<String> fileUrlFilters = Lists.newArrayList();
                Map<String,Object> idMap = Maps.newHashMap();
                long seq = System.currentTimeMillis();

                for (DynamicObject file : invoiceFileCollection) {
                    String serialNo = file.getString("serial_no");
                    // 地区
                    regionMap.put(serialNo, file.getString("region"));

                    String original_type = file.getString("original_type");
                    // 文件路径
                    String fileUrl = file.getString("snapshot_url");
                    String snapshotUrl = file.getString("snapshot_url");
                    String originalFileName = file.getString("original_filename");
                    // 创建时间
                    Object createTime = file.get("create_time");
                    // 相同文件只保存一份
                    // 防止发票中的发票截图重复插入
                    if (StringUtils.isNotEmpty(snapshotUrl) && fileUrlFilters.contains(snapshotUrl)) {
                        // A second invoice with the same snapshot reuses the first invoice's row
                        // in fileMap, so both invoices point to one file and no new row is
                        // written.
                        fileMap.put(file.getString("serial_no"), (DynamicObject) idMap.get(snapshotUrl));
                        continue;
                    } else {
                        DynamicObject billFile = BusinessDataServiceHelper.newDynamicObject("bds_bill_file");
                        // The snapshot URL is recorded even when empty, but the check above
                        // ignores empty values, so files without a snapshot are never merged.
                        fileUrlFilters.add(snapshotUrl);
                        billFile.set("id", ID.genLongId());
                        // The stored URL depends on original_type: 1 uses pdf_url, 4 ofd_url, 9
                        // xml_url, and any other type keeps the snapshot URL.
                        if ("1".equals(original_type)) {
                            fileUrl = file.getString("pdf_url");
                        } else if ("4".equals(original_type)) {
                            fileUrl = file.getString("ofd_url");
                        } else if ("9".equals(original_type)) {
                            fileUrl = file.getString("xml_url");
                        }

                        billFile.set("file_url", fileUrl);
                        //截图url
                        billFile.set("snapshot_url", file.getString("snapshot_url"));
                        //单据Id
                        billFile.set("billid", billId);
                        // 图片像素
                        billFile.set("pixel", file.getString("pixel"));
                        billFile.set("rotation_angle",file.get("rotation_angle"));

                        //创建时间
                        billFile.set("create_time", new Date());
                        billFile.set("file_name", originalFileName);

                        Long invoiceType=invoiceTypeMap.get(serialNo);

                        // Invoice types configured with business_type attach are filed as
                        // attachments rather than invoices.
                        DynamicObject fileTypeConfig=RecognitionService.getFileTypeConfig(invoiceType);
                        if(fileTypeConfig != null  && "attach".equals(fileTypeConfig.getString("business_type"))){
                            billFile.set("file_type", "attach");
                        }else {
                            billFile.set("file_type", "invoice");
                        }

                        billFile.set("original_type",original_type);
                        // ele_image starts at 0 and is switched to 1 below for electric invoices.
                        billFile.set("ele_image", "0");

                        String fileHash = FileUtils.fetchSHA256(fileUrl);
                        billFile.set("file_hash", fileHash);
                        billFile.set("file_page", FilePageUtil.getFilePage(fileUrl, fileHash, original_type));

                        billFile.set("file_seq", seq++);
                        // This replaces the create_time set a few lines above with the time
                        // recorded on the platform file.
                        billFile.set("create_time", createTime);
                        saveBillFile[index++] = billFile;

                        fileMap.put(file.getString("serial_no"), billFile);
                        idMap.put(snapshotUrl,billFile);
                    }
                }

                // 判断发票是否电票
                Map<String, DynamicObject> eleFileUrls = fileMap.keySet().stream()
                        .filter(serialNo -> InputInvoiceTypeEnum.isElectricInvoice(invoiceTypeMap.get(serialNo)))
                        .map(fileMap::get)
                        .collect(Collectors.toMap(t -> t.getString("file_url"), t -> t, (a, b) -> b));

                // Electric status is matched by file_url, so a row shared by an electric and a
                // non-electric invoice ends up marked electric.
                Arrays.stream(saveBillFile).filter(Objects::nonNull).
                        filter(t -> eleFileUrls.containsKey(t.getString("file_url"))).
                        forEach(billFile -> billFile.set("ele_image", "1"));

                // The array was sized for every queried file, but merged duplicates leave trailing
                // nulls, which are dropped before saving.
                billCollect = Arrays.stream(saveBillFile).filter(Objects::nonNull).collect(Collectors.toList());

                if (billCollect.size() > 0) {
                    SaveServiceHelper.save(billCollect.toArray(new DynamicObject[0]));
                }
            }


            // Runs even when no files were found, so invoice rows and the bill's sign flags are
            // still reconciled.
            saveBillInvoice(billObj, fileMap,regionMap, invoiceCollect, paramObject, jsonMap, syncRimJson, scheme,newBill);

        }
    }

    // 删除重复发票
    private void removeRepeatInvoice(Long billId, DynamicObjectCollection invoiceFileCollection, DynamicObjectCollection invoiceCollect, List<String> serialNos) {
        // Removes invoices whose file content already exists among the bill's scanned files. Runs
        // only when the setting is on or under unit test, and does nothing for a missing bill id,
        // no platform files, or no scanned hashes.
        if ((!BdsConfigContant.syncDelRepeatInvoice()) && !BdsConfigContant.isUnitTest()) {
            // 未开启去重则不处理
            return;
        }
        logger.info("去重参数{}" , serialNos);
        if (billId == null || billId == 0 || CollectionUtils.isEmpty(invoiceFileCollection)) {
            return;
        }
        QFilter bdsFileQf = new QFilter("billid","=",billId);
        bdsFileQf.and(new QFilter("delete_status","=","0"));
        // 不需要对比的重复来源
        String removeRepeatInvoiceNotInResource = ImcConfigUtil.getValue("bds_config", "removeRepeatInvoiceNotInResource");
        // removeRepeatInvoiceNotInResource is a semicolon-separated list of bds_file resources
        // left out of the comparison.
        if (StringUtils.isNotEmpty(removeRepeatInvoiceNotInResource)) {
            bdsFileQf.and(new QFilter("resource","not in", Arrays.asList(removeRepeatInvoiceNotInResource.split(";"))));
        }
        DynamicObjectCollection scanFileObjs = QueryServiceHelper.query("bds_file","file_hash", bdsFileQf.toArray());
        Set<String> scanHashes = scanFileObjs.stream().map(t -> t.getString("file_hash")).collect(Collectors.toSet());
        if (CollectionUtils.isEmpty(scanHashes)) {
            return;
        }

        Set<String> repeatSerials = new HashSet<>(invoiceFileCollection.size());
        Set<String> repeatSerialsByExt = null;
        SyncDelRepeatInvoice service = (SyncDelRepeatInvoice) BdsConfigContant.syncDelRepeatInvoiceExt();
        // An extension service may supply its own repeat list; when it returns non-null, that list
        // replaces the standard hash comparison entirely.
        if(service != null) {
            // 二开去重
            repeatSerialsByExt = service.getRepeatList(billId, serialNos);
        }

        // repeatSerialsByExt为空时，才使用标准去重算法
        if(repeatSerialsByExt == null) {
            // Standard check: hash the pdf (type 1) or ofd (type 4) file, falling back to the
            // snapshot URL, and mark the serial as repeated when that hash equals any scanned file
            // hash.
            for (DynamicObject billFile : invoiceFileCollection) {
                String original_type = billFile.getString("original_type");
                String fileUrl = null;
                if ("1".equals(original_type)) {
                    fileUrl = billFile.getString("pdf_url");
                }
                if ("4".equals(original_type)) {
                    fileUrl = billFile.getString("ofd_url");
                }
                if (StringUtils.isEmpty(fileUrl)) {
                    fileUrl = billFile.getString("snapshot_url");
                }
                if (StringUtils.isNotEmpty(fileUrl)) {
                    String fileHash = FileUtils.getSHA256(fileUrl);
                    if (scanHashes.contains(fileHash)) {
                        repeatSerials.add(billFile.getString("serial_no"));
                    }
                }
            }
        }

        logger.info("标准去重结果 {} 二开去重结果 {}" , repeatSerials, repeatSerialsByExt);
        // 二开去重结果不为空时直接使用二开
        Set<String> finalRepeatSerials = repeatSerialsByExt != null ? repeatSerialsByExt : repeatSerials;
        if (!CollectionUtils.isEmpty(finalRepeatSerials)) {
            logger.info("repeatSerials不为空,不需要同步的发票 {}要过滤",finalRepeatSerials);
            // Removal is by serial number, so every file and invoice row of a repeated invoice
            // disappears from the caller's collections.
            invoiceFileCollection.removeIf(next -> finalRepeatSerials.contains(next.getString("serial_no")));
            if(invoiceCollect != null) {
                invoiceCollect.removeIf(next -> finalRepeatSerials.contains(next.getString("serial_no")));
            }
            //影像票夹去重不需要减去repeatSerialsByExt
            if(serialNos != null) {
                // serialNos shrinks only by the standard results; with an extension result
                // repeatSerials is empty, so the serial list used for the JSON query stays
                // complete.
                serialNos.removeIf(s -> repeatSerials.contains(s));
            }
        }
    }

    private void saveBillInvoice(DynamicObject billObj, Map<String, DynamicObject> fileMap, Map<String,String> regionMap,DynamicObjectCollection invoiceCollect,
                                 JSONObject paramObject, Map<String, JSONObject> jsonMap, boolean syncRimJson, AbstractScheme scheme, boolean newBill) {
        // Reconciles bds_bill_invoice with the invoices now on the platform: rows whose serial is
        // gone are deleted, existing rows get the file link, JSON and sequence refreshed, and new
        // rows get a match status set by the image mode. The kinds of invoice present then decide
        // the bill's sign flag, handle status and image status.
        if (billObj == null ) { return; }
        Long billId = billObj.getLong("id");
        String imageNo = billObj.getString("image_no");
        String imageMode = scheme.getImageMode();
        boolean hasNewNeedSign = false;
        QFilter idFilter = new QFilter("billid", "=", billId);
        String selectFields = MetadataUtil.getFields("bds_bill_invoice");
        DynamicObjectCollection bdsBillInvoiceCollect = QueryServiceHelper.query("bds_bill_invoice",
                selectFields, new QFilter[]{idFilter});

        DynamicObject[] invoiceList = new DynamicObject[invoiceCollect.size()];

        List<String> serialNos = invoiceCollect.stream().map(m -> {
            return m.getString("serial_no");
        }).collect(Collectors.toList());


        List<String> bdsSerialNos = bdsBillInvoiceCollect.stream().map(m -> {
            return m.getString("serial_no");
        }).collect(Collectors.toList());
        // When sync_del_bds_invoice is 1, deleteInvoice may also remove the linked bds_invoice
        // record.
        boolean delBdsInv = "1".equals(ImcConfigUtil.getValue("bds_config", "sync_del_bds_invoice"));

        for (DynamicObject bdsBillInvoice : bdsBillInvoiceCollect) {
            String serialNo = bdsBillInvoice.getString("serial_no");
            String bdsSerialNo = bdsBillInvoice.getString("bds_serial_no");
            String matchStatus = bdsBillInvoice.getString("match_status");
            if (!serialNos.contains(serialNo)) {
                deleteInvoice(serialNo, bdsSerialNo, matchStatus, delBdsInv, billId);
                //删除后，则后续不存在
                bdsSerialNos.remove(serialNo);
            }
        }

        int index = 0;
        int containInv = 0;
        long seq = System.currentTimeMillis();
        for (DynamicObject invoice : invoiceCollect) {
            DynamicObject inv;
            String serial_no = invoice.getString("serial_no");
            DynamicObject fileInfo = fileMap.get(serial_no);
            Long invoice_type = invoice.getLong("invoice_type");
            Object createtime = new Date();
            boolean electric = InputInvoiceTypeEnum.isElectricInvoice(invoice_type);
            // containInv is a two-bit mask: 0x1 when any paper invoice is present, 0x2 when any
            // electric one is, so a mix gives 3; ModeUtils.getNeedSignBill reads it below.
            if (electric) {
                containInv |= 0x2;
            } else {
                containInv |= 0x1;
            }
            if (bdsSerialNos.contains(serial_no)) {
                QFilter noFilter = new QFilter("serial_no", "=", serial_no);
                // Existing rows are reloaded with all fields and saved one at a time; they keep
                // their match status, and continue skips the shared code below.
                inv =  BusinessDataServiceHelper.loadSingle("bds_bill_invoice",
                        selectFields, new QFilter[]{idFilter, noFilter});
                if (fileInfo != null) {
                    inv.set("fileid", fileInfo.get("id"));
                }

                if (syncRimJson) {
                    inv.set("invoice_json_tag", jsonMap.get(serial_no));
                    inv.set("match_key", InvoiceRuleUtil.getInvoiceMatchKey(jsonMap.get(serial_no)));
                    inv.set("can_invoice_sign", scheme.canInvoiceSign()? "1" : "0");

                }

                inv.set("file_seq", seq++);
                SaveServiceHelper.save(new DynamicObject[] {inv});
                continue;
            } else {
                inv = BusinessDataServiceHelper.newDynamicObject("bds_bill_invoice");

                inv.set("invoice_type", invoice_type);
                inv.set("serial_no", serial_no);

                inv.set("region",regionMap.get(serial_no));
                inv.set("file_seq", seq++);

                // New invoices need no signature when imageMode is 0, or when it is 1 and the
                // invoice is electric: they get match_status 4 and match_type 2. Otherwise, e.g. a
                // paper invoice in mode 1, match_status is 2 and hasNewNeedSign forces the bill
                // back to waiting below.
                if ("0".equals(imageMode) ||
                        ("1".equals(imageMode) && electric) ) {
                    inv.set("match_status", "4");
                    inv.set("match_type", "2");
                } else {
                    inv.set("match_status", "2");
                    hasNewNeedSign = true;
                }
                inv.set("create_time", createtime);
            }
            if (fileInfo != null) {
                inv.set("fileid", fileInfo.get("id"));
            }
            inv.set("billid", billId);

            if (syncRimJson) {
                inv.set("invoice_json_tag", jsonMap.get(serial_no));
                inv.set("match_key", InvoiceRuleUtil.getInvoiceMatchKey(jsonMap.get(serial_no)));
                inv.set("can_invoice_sign", scheme.canInvoiceSign()? "1" : "0");
            }
            invoiceList[index++] = inv;
        }

        // Slots left for existing invoices stay null in the array and are filtered out here.
        List<DynamicObject> collect = Arrays.stream(invoiceList).filter(Objects::nonNull).collect(Collectors.toList());
        if (collect.size() > 0) {
            SaveServiceHelper.save(collect.toArray(new DynamicObject[0]));
        }

        JSONObject needSignRet = ModeUtils.getNeedSignBill(containInv, imageMode);
        logger.info("needSignRet {} {} {} {} {}",imageNo,containInv, imageMode, needSignRet, hasNewNeedSign);
        billObj.set("sign_flag", needSignRet.getString("signFlag"));
        billObj.set("all_e_flag", needSignRet.getString("allEle"));

        String handleStatus = needSignRet.getString("handleStatus");
        String imageStatusOfOld = paramObject.getString("imageStatusOfOld");
        String signFlagOfOld = paramObject.getString("signFlagOfOld");
        // handle_status is only raised to 7 here; other values are written only in the re-sign
        // branch below.
        if ("7".equals(handleStatus)) {
            billObj.set("handle_status", handleStatus);
        }
        // Precedence: (old sign_flag 0 and new sign_flag 1) or a new invoice needs signature. A
        // paper invoice added in mode 1 sets hasNewNeedSign and so enters this branch: the bill
        // returns to waiting and the platform is told it is not ready.
        if ("0".equals(signFlagOfOld) && "1".equals(needSignRet.getString("signFlag")) || hasNewNeedSign) {
            logger.info("同步后需要重新签收{} {} {} {}",signFlagOfOld
                    , needSignRet.getString("signFlag"),hasNewNeedSign,imageStatusOfOld);
            billObj.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
            billObj.set("handle_status", needSignRet.getString("handleStatus"));

            ImagePlatformHelper.pushNotReadyToPlatform(billObj.getString("image_no"));
        }
        // A brand-new bill that needs signing starts as waiting even though saveBill may have set
        // it ready.
        if(newBill && "1".equals(needSignRet.getString("signFlag"))) {
            //新单据需要签收时，影像状态设为待补充
            billObj.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
        }

        ModeUtils.setAttachNeedSignFlag(billObj, scheme);

        if(syncRimJson) {
            // data_source 1 marks that invoice JSON came from the platform; saveBill writes 0
            // before this.
            billObj.set("data_source", "1");
        }

        SaveServiceHelper.save(new DynamicObject[]{billObj});
    }

    /**
     * 删除无用的发票
     * @param serialNo 新发票号码
     * @param bdsSerialNo 原发票号码
     * @param matchStatus 发票状态
     * @param delBdsInv 是否删除票据库对象
     * @param billId 单据ID，为空时不按单据过滤
     */
    public static void deleteInvoice(String serialNo,String bdsSerialNo, String matchStatus, boolean delBdsInv, Long billId) {
        // Deletes the bds_bill_invoice row for serialNo and, when delBdsInv is set and matchStatus
        // is 3, the bds_invoice row for bdsSerialNo. The bill filter is applied only for a
        // positive billId; with a null or zero billId rows with that serial are deleted across all
        // bills.
        QFilter billidQf = new QFilter("billid", "=", billId);
        int temp = 0;
        if (StringUtils.isNotEmpty(serialNo)) {
            QFilter serialNoFilter = new QFilter("serial_no", "=",
                    serialNo);
            if(billId != null && billId > 0) {
                serialNoFilter.and(billidQf);
            }
            temp = DeleteServiceHelper.delete("bds_bill_invoice", new QFilter[]{serialNoFilter});
            logger.info("提单人采集发票删除{} {} {}" , billId , serialNo, temp);
        }

        if (delBdsInv && StringUtils.isNotEmpty(bdsSerialNo) && "3".equals(matchStatus)) {
            QFilter serialNoFilter = new QFilter("serial_no", "=",
                    bdsSerialNo);
            if(billId != null && billId > 0) {
                serialNoFilter.and(billidQf);
            }
            temp = DeleteServiceHelper.delete("bds_invoice", new QFilter[]{serialNoFilter});
            logger.info("扫描岗采集发票删除{} {} {}" , billId , bdsSerialNo, temp);
        }
    }
    private JSONArray findCoverList(String expenseId, String entityId) {
        // Fallback when the request has no cover list: an existing bill with the same expense id
        // and entity id supplies its image_no as the cover number. Otherwise the array is empty,
        // which makes saveBill stop.
        JSONArray covertList = new JSONArray(1);
        QFilter expenseIdFilter = new QFilter("expense_id", "=", expenseId);
        QFilter entityIdFilter = new QFilter("entityid", "=", entityId);

        DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "id,image_no", new QFilter[]{expenseIdFilter, entityIdFilter});
        if (billObj != null) {
            String image_no = billObj.getString("image_no");
            JSONObject coverMap = new JSONObject(1);
            coverMap.put("coverNo", image_no);

            covertList.add(coverMap);
            logger.info("尝试查询封面编码成功 {}", covertList.toJSONString());
        }

        return covertList;
    }

    public SaveBillBean saveBill(JSONObject paramObject) {
        // Creates or updates the bds_bill for the request and returns it with a flag telling
        // whether it is new, or null when the sync must be skipped. It also writes signFlagOfOld
        // and imageStatusOfOld into paramObject for saveBillInvoice to read later.
        boolean newBill = true;
        String expenseId = paramObject.getString("expenseId");
        String entityId = paramObject.getString("entityId");
        JSONArray covertList = Optional.ofNullable(JSONArray.parseArray(paramObject.get("coverDTOList") + ""))
                .filter(CollUtils::isNotEmpty).orElseGet(
                        () -> findCoverList(expenseId, entityId)
        );
        logger.info("封面文件{}", covertList);
        if (CollectionUtils.isEmpty(covertList)) {
            return null;
        }
        JSONObject coverMap = covertList.getJSONObject(0);
        String coverNo = (String) coverMap.get("coverNo");
        logger.info("影像同步开始{} {} {}", coverNo, expenseId, entityId);
        // getBillId prefers a bill with the same image number and only then one with the same
        // expense and entity id; 0 means neither exists.
        Long bdsBillId = getBillId(coverNo, expenseId, entityId);
        DynamicObject billObj = null;
        String imageStatusOfOld = BdsBillStatusEnum.STATUS_WAITING.getStatus();
        // A new bill starts ready, or waiting when saveImageDefStatusWaiting is set; for an
        // existing bill this object is replaced below.
        billObj = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        billObj.set("image_status", BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
        if(BdsConfigContant.saveImageDefStatusWaiting()) {
            billObj.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
        }
        billObj.set("createtime", new Date());

        if (bdsBillId > 0) {
            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_bill");
            billObj = BusinessDataServiceHelper.loadSingle(bdsBillId, mainEntityType);
            paramObject.put("signFlagOfOld", billObj.get("sign_flag"));
            paramObject.put("imageStatusOfOld", billObj.get("image_status"));
            imageStatusOfOld = billObj.getString("image_status");

            // Global gate: a status the configuration disallows stops the sync unless the expense
            // type appears in schemeCanSyncStatusExpenseType.
            if (!BdsConfigContant.canSyncStatus(imageStatusOfOld)) {
                String expense_type = paramObject.getString("expenseType");
                String schemeCanSyncStatusExpenseType = ImcConfigUtil.getValue("bds_config", "schemeCanSyncStatusExpenseType");
                if (StringUtils.isEmpty(schemeCanSyncStatusExpenseType) ||
                        !BdsConfigContant.containKey(expense_type, schemeCanSyncStatusExpenseType)){
                    logger.info("[影像全局配置]不允许同步的影像状态{}", imageStatusOfOld);
                    return null;
                }
            }

            String expense_type = paramObject.getString("expenseType");
            // Per-type gate: schemeCanSyncStatus:<type> lists allowed statuses; an empty list or
            // an empty current status allows the sync.
            String schemeCanSyncStatus = ImcConfigUtil.getValue("bds_config", "schemeCanSyncStatus:" + expense_type);
            boolean canSyncStatus = StringUtils.isEmpty(imageStatusOfOld) ||
                    StringUtils.isEmpty(schemeCanSyncStatus) ||
                    BdsConfigContant.containKey(imageStatusOfOld, schemeCanSyncStatus);
            logger.info("[影像全局配置]影像状态拦截 {}{}", canSyncStatus, imageStatusOfOld);
            if(!canSyncStatus){
                return null;
            }

            // A cancelled bill, or one with no status, is revived as waiting and gets a fresh
            // createtime.
            if (BdsBillStatusEnum.STATUS_CANCEL.getStatus().equals(imageStatusOfOld) ||
                    StringUtils.isEmpty(billObj.getString("image_status"))) {
                billObj.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
                billObj.set("createtime", new Date());
            }
            newBill = false;
        }

        String expense_type = paramObject.getString("expenseType");
        if (!StringUtils.isEmpty(expense_type)) {
            QFilter numberFilter = new QFilter("number", "=", expense_type);
            DynamicObject typeObj = QueryServiceHelper.queryOne("rim_expense_type", "id", new QFilter[]{numberFilter});
            // An expense type unknown in rim_expense_type, or marked not to be saved, aborts the
            // sync without saving anything.
            if (typeObj == null) {
                logger.info("【收票推送影像】失败，影像编码{}，原因：未设置此单据类型：{}", coverNo, expense_type);
                return null;
            }
            if (BdsConfigContant.billTypeNotSaveBill(expense_type)) {
                logger.info("【收票推送影像】失败，影像编码{}，原因：此单据类型设置成不能同步：{}", coverNo, expense_type);
                return null;
            }
            billObj.set("bill_type", typeObj.get("id"));
        }

        billObj.set("modifytime", new Date());
        //报销单号
        setValByNotEmpty(billObj, "billno", paramObject.getString("expenseNum"), true);
        billObj.set("image_no", coverNo);
        billObj.set("expense_id", paramObject.getString("expenseId"));
        //提单人id
        Long billUser = paramObject.getLong("billUser");
        String syncInvoiceResource = paramObject.getString("syncInvoiceResource");
        // syncInvoiceResource 1 marks the standard interface: org and creator are filled only when
        // the bill has none. Otherwise org is overwritten unless ORG_ID_FROM is ctx, and creator
        // is overwritten by billUser when given.
        boolean isYXZS = "1".equals(syncInvoiceResource);
        if (isYXZS) {
            //标准接口同步影像,若更新，则不覆盖已有的组织及提单人
            String org = billObj.getString("org");
            if (org == null) {
                billObj.set("org",paramObject.get("orgId"));
            }
            String creator = billObj.getString("creator");
            if (creator == null && billUser != null) {
                billObj.set("creator", billUser);
            }
        } else {
            boolean isCoverOrg = !"ctx".equals(paramObject.getString("ORG_ID_FROM"));
            logger.info("组织id是否需要覆盖 {}", isCoverOrg);
            setValByNotEmpty(billObj, "org", paramObject.getString("orgId"), isCoverOrg);
            //提单人id
            if (billUser != null) {
                billObj.set("creator", billUser);
            }
        }

        //提单人名称
        setValByNotEmpty(billObj, "submit_user_name", paramObject.getString("fapplyUserName"), true);
        //两种创建人设置方式二选一，优先ERP接口取ID
        setCreatorByERP(billObj, paramObject.getString("fapplyErpUserName"), paramObject.getString("fapplyUserName"));
        //单据类型
        billObj.set("entityid", paramObject.getString("entityId"));
        //影像来源
        setValByNotEmpty(billObj, "resource", paramObject.getString("resource"), true);
        //发票个数
        billObj.set("sign_flag", "0");
        // invoice_count and sign_flag are reset on every sync and recomputed from this request, so
        // a bill with invoices starts out needing signature until later steps clear it.
        billObj.set("invoice_count", 0);
        JSONArray invoiceList = JSONArray.parseArray(paramObject.get("invoiceList") + "");
        if (!CollectionUtils.isEmpty(invoiceList)) {
            billObj.set("invoice_count", invoiceList.size());
            billObj.set("sign_flag", "1");//需要签收
        }
        //附件个数
        billObj.set("attach_count", 0);
        billObj.set("all_e_flag", "0");
        JSONArray attachList = JSONArray.parseArray(paramObject.get("attachList") + "");
        if (!CollectionUtils.isEmpty(attachList)) {
            billObj.set("attach_count", attachList.size());
        }
        // The scheme is chosen by org and expense type; its rule and name are stored on the bill,
        // and the full scheme text only when it is not the default.
        AbstractScheme scheme = SchemeConfigUtils.findSchemeConfig(paramObject.getString("orgId"),
                String.valueOf(paramObject.getString("expenseType")));
        logger.info("使用的影像模式{}", scheme.toString());
        // 将适配规则和方案名称保存到单据上
        if(!scheme.isDefScheme()){
            billObj.set("scheme_config_tag", scheme.toString());
        }
        billObj.set("apply_rule", scheme.getApplyRule());
        billObj.set("scheme_name", scheme.getSchemeName());
        String imageMode = ModeUtils.getImageMode(paramObject.getString("orgId"), String.valueOf(paramObject.getString("expenseType")), scheme);
        logger.info("saveBill imageMode：{} " , imageMode);
        billObj.set("image_mode", imageMode);
        // When the scheme forbids syncing from the current status, the bill fields set so far are
        // still saved, but returning null stops file and invoice processing. For a new bill
        // imageStatusOfOld holds the waiting status, so this check applies to it too.
        if (StringUtils.isNotEmpty(imageStatusOfOld) && scheme.notCanSyncStatus(imageStatusOfOld)) {
            logger.info("[影像模式配置]不允许同步的影像状态{}", imageStatusOfOld);
            SaveServiceHelper.save(new DynamicObject[]{ billObj });
            return null;
        }
        // In a sync image mode the bill skips signing: handle_status 7 and sign_flag 0.
        if (ModeUtils.getSyncMode(imageMode)) {
            billObj.set("handle_status", "7");
            billObj.set("sign_flag", "0");
        }
        billObj.set("collect_from", "1");

        //如果有附件无发票，则跳过识别节点
        if (!CollectionUtils.isEmpty(attachList)&&CollectionUtils.isEmpty(invoiceList)) {
            // Attachments without invoices give handle_status 7, sign_flag 0 and all_e_flag 1,
            // overriding the values set above.
            billObj.set("all_e_flag","1");
            billObj.set("handle_status","7");
            billObj.set("sign_flag", "0");
        }

        // The request's resource is appended to the bill's callback resources without duplicates.
        String callBackResource = getCallBackResource(billObj.getString("call_back_resource"), paramObject.getString("resource"));
        billObj.set("call_back_resource", callBackResource);
        billObj.set("data_source", 0);
        logger.info("saveBill all_e_flag：{}", billObj.get("all_e_flag"));
        SaveServiceHelper.save(new DynamicObject[]{ billObj });
        return new SaveBillBean(billObj, newBill);
    }

    /**
     * 整理调用返回来源并且去重
     *
     * @param callBackResource
     * @param resource
     * @return
     */
    public static String getCallBackResource(String callBackResource, String resource) {
        // Appends resource to the comma list and drops repeats, keeping first-seen order:
        // callBackResource a,b with resource b gives a,b,b and then a,b. An empty resource returns
        // callBackResource unchanged, even when null.
        if (StringUtils.isEmpty(resource)) {
            return callBackResource;
        }
        String result = resource;
        if (StringUtils.isNotEmpty(callBackResource)) {
            result = callBackResource + "," + resource;
        }
        StringBuilder builder = new StringBuilder();
        String[] callBackResourceArr = result.split(",");
        HashSet<String> repeatContain = new HashSet<>(callBackResourceArr.length);
        boolean notLast = false;
        for (String s : callBackResourceArr) {
            if(!repeatContain.contains(s)) {
                builder.append(s).append(",");
                repeatContain.add(s);
                notLast = true;
            }
        }
        String resultStr = builder.toString();
        // notLast is true whenever a token was appended, so only then is the trailing comma cut.
        if(notLast) {
            resultStr = resultStr.substring(0, builder.length() - 1);
        }
        return resultStr;
    }

    private void setValByNotEmpty(DynamicObject obj, String key, Object newVal, boolean coverOldVal) {

        // A null or blank new value never overwrites; otherwise the value is written if
        // coverOldVal is set or the current value is null or blank.
        if (newVal == null || StringUtils.isBlank(newVal.toString())) {
            //新值不能为空
        } else {
            Object oldVal = obj.get(key);
            if (coverOldVal || oldVal == null || StringUtils.isBlank(oldVal.toString())) {
                obj.set(key, newVal);
            }
        }
    }

    private void setCreatorByERP(DynamicObject billObj, String fapplyErpUserName, String fapplyUserName) {
        //唯一编码不为空时，查id
        if(StringUtils.isNotEmpty(fapplyErpUserName)) {
            QFilter filterUser = new QFilter("id", "in", fapplyErpUserName);
            QFilter[] filterUsers = new QFilter[]{filterUser};
            String selectFileds = "id,fuid,number,name,phone,email";
            Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds, filterUsers);
            if(userMap != null && !userMap.isEmpty()) {
                for(Map.Entry<Object, DynamicObject> entry : userMap.entrySet()) {
                    long userId = entry.getValue().getLong("id");
                    if(userId != 0L) {
                        billObj.set("creator", userId);
                        return;
                    }
                }
            }
        }

        //name查id
        if(StringUtils.isNotEmpty(fapplyUserName)) {
            QFilter filterUser = new QFilter("name", "in", fapplyUserName);
            QFilter[] filterUsers = new QFilter[]{filterUser};
            String selectFileds = "id,fuid,number,name,phone,email";
            Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFileds, filterUsers);
            if(userMap != null && userMap.size() == 1) {
                for(Map.Entry<Object, DynamicObject> entry : userMap.entrySet()) {
                    long userId = entry.getValue().getLong("id");
                    if(userId != 0L) {
                        billObj.set("creator", userId);
                        return;
                    }
                }
            } else {
                logger.info("提单人查询失败{} {}", fapplyUserName, userMap);
            }
        }

        //以上都没有，则取当前操作人
        if (billObj.get("creator") == null) {
            billObj.set("creator", RequestContext.get().getCurrUserId());
        }

    }

    private Long getBillId(String coverNo, String expenseId, String entityId) {
        // Both lookups always run; the image-number match wins even when it is a different bill
        // from the expense match.
        QFilter expenseIdFilter = new QFilter("expense_id", "=", expenseId);
        QFilter entityIdFilter = new QFilter("entityid", "=", entityId);
        QFilter imageNoFilter = new QFilter("image_no", "=", coverNo);
        DynamicObject billByExpenseId = QueryServiceHelper.queryOne("bds_bill", "id", new QFilter[]{expenseIdFilter, entityIdFilter});
        DynamicObject billByImageNo = QueryServiceHelper.queryOne("bds_bill", "id", new QFilter[]{imageNoFilter});
        DynamicObject billObj = Optional.ofNullable(billByImageNo).orElse(billByExpenseId);
        return Optional.ofNullable(billObj).map(t -> t.getLong("id")).orElse(0l);
    }

    private <T> T notThenDef(T val, Supplier<T> sup) {
        // Returns val, or the supplier's value when val is null; the supplier is called only in
        // that case.
        return Optional.ofNullable(val)
                .orElseGet(sup);
    }

    public void setEleImage(JSONObject attach, String eleImageType) {
        // eleImage precedence: the explicit eleImageType, then the eleImageTypeDefVal config
        // value, then 2. Since attachListToSaveObjs treats only 1 as signed, the default 2 leaves
        // attachments waiting for signature.
        if(attach != null) {
            //默认第二种
            String eleImage = "2";
            String def=ImcConfigUtil.getValue("bds_config", "eleImageTypeDefVal");
            if (StringUtils.isNotEmpty(def)) {
                eleImage=def;
            }
            if(StringUtils.isNotEmpty(eleImageType)) {
                eleImage=eleImageType;

            }
            attach.put("eleImage", eleImage);
        }
    }

}
