/*
 * Saves an expense bill's image record (bds_bill) with its cover and attachment files (bds_file),
 * pulls matching invoices and attachments from the rim side, and then refreshes the image count
 * and pushes status. Callers enter through saveThread, which runs save either synchronously or on
 * a pool thread. save serializes work per bill id with a distributed lock and hands off to
 * saveNewHandle. That method creates or updates the bill and then calls saveBill, saveCover,
 * saveAttach and saveRimInvoice in that order, because the later steps need the saved bill id.
 * Attachments are either replaced wholesale or merged by SHA-256 hash, and a per-expense log row
 * in bds_expense_file is written by saveLog, stamped by updateLog after each run and replayed by
 * reSaveImage.
 */
package kd.imc.bds.common.expense;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dlock.DLock;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.expense.bean.ExpenseAttachBean;
import kd.imc.bds.common.expense.bean.ExpenseBean;
import kd.imc.bds.common.expense.util.ExpenseUtils;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.mode.AbstractScheme;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.mode.SchemeConfigUtils;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.open.utils.FileCollectUtils;
import kd.imc.bds.common.query.ExpenseQueryService;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.FilePageUtil;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MetadataUtil;
import kd.imc.bds.common.utils.PdfUtils;
import kd.imc.bds.common.utils.RandomUtil;
import kd.imc.bds.common.utils.UUID;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

public class ImageSaveService {

    private static final Log LOGGER = LogFactory.getLog(ImageSaveService.class);

    /**
     * 保存单据以及附件
     *
     * @param expenseBean
     */
    public void saveThread(ExpenseBean expenseBean) {
        // A config value of exactly "1" makes the save synchronous; any other value, including
        // none, runs save on a pool thread that carries the current request context, so saveThread
        // then returns before the bill is stored.
        boolean noThread = "1".equals(ImcConfigUtil.getValue("bds_config", "image_save_thread_close"));
        LOGGER.info("保存影像附件入库 {} {} {}", expenseBean.getBillImageNo(), expenseBean.getBillId(), noThread);
        if (noThread) {
            // 关闭线程时同步保存影像单据
            save(expenseBean);
        } else {
            ThreadPools.executeOnceIncludeRequestContext("ImageSaveService", () -> save(expenseBean));
        }
    }


    /**
     * 保存单据以及附件
     *
     * @param expenseBean
     */
    public void save(ExpenseBean expenseBean) {

        LOGGER.info("保存影像 {} {}", expenseBean.getBillImageNo(), JSONObject.toJSONString(expenseBean));

        // The lock key is built from the expense bill id, so concurrent saves of the same bill
        // wait on each other while different bills proceed in parallel.
        String lockKey = "bds_dealTaskLog" + expenseBean.getBillId();
        try (DLock lock = DLock.create("lock_" + lockKey, "影像接收任务处理锁")) {
            // 尝试加锁
            int i = 0;
            // Up to three attempts, each waiting up to 2000 ms, so a caller can block about six
            // seconds; the return inside the try still leaves the lock to be closed by
            // try-with-resources.
            while (i++ < 3) {
                if (lock.tryLock(2000)) {
                    // If saveNewHandle throws, updateLog is skipped, so the log row keeps its
                    // previous message and timestamps.
                    saveNewHandle(expenseBean);
                    updateLog(expenseBean.getBillId(), "处理成功");
                    return;
                } else {
                    LOGGER.info("同一影像不能并发入库{}", lockKey);
                }
            }
            // Reached only after all attempts failed; no save was made, and the log row records
            // that the lock was not obtained.
            if (i >= 3) {
                updateLog(expenseBean.getBillId(), "未获取到锁");
            }
        }
    }

    /**
     * Chooses between the append-only, new-bill and existing-bill flows, fills scheme and status
     * fields, and saves the bill first because the cover, attachment and rim records all reference
     * the id that saveBill returns; the remaining order is cover, attachments, rim data, image
     * count, status push.
     */
    private void saveNewHandle(ExpenseBean expenseBean) {
        LOGGER.info("【保存影像】:{}", JSONObject.toJSONString(expenseBean));

        DynamicObject imageBill = null;
        boolean isNew = false;
        boolean needSaveCover = false;
        // Restricts the cover lookups below to the resource carried by the bean; it is not used
        // when a new bill is created.
        QFilter resourceQF = new QFilter("resource", "=", expenseBean.getResource());
        // Looks up an existing image bill by image number and bill type, passing "4", the same
        // literal written to resource on bills created below; null means no bill exists yet.
        imageBill = ExpenseUtils.getBillDO(expenseBean.getBillImageNo(), expenseBean.getBillType(), "4");

        // 允许补传附件
        String onlyAppendAttach = expenseBean.getAppendAttachOnly();

        // Append-only requests skip scheme resolution and every bill-field update; they only work
        // on an existing bill and only add attachments.
        if ("1".equals(onlyAppendAttach)) {
            // 只增量保存附件
            appendAttachOnly(imageBill, expenseBean);
            return;
        }

        // The scheme is dereferenced later without a null check, so findSchemeConfig must always
        // return a scheme for this company and bill type.
        AbstractScheme scheme = SchemeConfigUtils.findSchemeConfig(expenseBean.getBillCompanyId(), expenseBean.getBillType());
        String imageMode = ModeUtils.getImageMode(expenseBean.getBillCompanyId(), expenseBean.getBillType(), scheme);

        if (imageBill == null) {

            // 配置打开时，无附件且无发票则不生成影像单据
            if (BdsConfigContant.ignoreBillForEmptyAttachAndInv()) {
                List<ExpenseAttachBean> attachList = expenseBean.getAttachList();
                Integer invoiceSize = expenseBean.getInvoiceSize();
                // A null invoice count does not count as empty; emptiness needs a reported count
                // of exactly 0 or a bill type that needs no rim attachments. Example: no
                // attachments and invoiceSize 0 with the config on means no bill is created, yet
                // save still logs success.
                boolean emptyInv = (invoiceSize != null && invoiceSize == 0) || BdsConfigContant.notNeedRimAttach(expenseBean.getBillType());

                if (CollUtils.isEmpty(attachList) && emptyInv) {
                    LOGGER.info("不生成影像待办{} {}", attachList, invoiceSize);
                    return;
                }
            }

            LOGGER.info("【保存影像】未查询到对应单据的影像单据数据，新增一条。");
            // New bills get fixed literal defaults that are stored as they are; image_no and
            // expense_id tie the record back to the incoming bill.
            imageBill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
            imageBill.set("resource", "4");
            imageBill.set("migration", "0");
            imageBill.set("handle_status", "7");
            imageBill.set("scan_time", new Date());
            imageBill.set("sign_flag", "0");
            imageBill.set("all_e_flag", "0");
            imageBill.set("image_no", expenseBean.getBillImageNo());
            imageBill.set("expense_id", expenseBean.getBillId());
            imageBill.set("creator_id", expenseBean.getBillUserId());
            imageBill.set("collect_from", "4");

            // collect_from switches from "4" to "1" when the bean carries entry ids or entry
            // serial numbers, the same fields that route saveRimInvoice into its first or third
            // branch.
            if (!(CollectionUtils.isEmpty(expenseBean
                    .getBillEntryId())) || !(CollectionUtils.isEmpty(expenseBean
                    .getBillEntrySerialNo()))) {
                imageBill.set("collect_from", "1");
            }

            // 单据影像完备
            imageBill.set("image_status", BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
            // The all-ready status set just above is overwritten when the config asks new bills to
            // start as waiting.
            if (BdsConfigContant.saveImageDefStatusWaiting()) {
                // 影像待补充
                imageBill.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
            }
            // A present company id is parsed as a long, so a non-numeric id throws
            // NumberFormatException; a blank id falls back to the request context's org.
            if (StringUtils.isNotBlank(expenseBean.getBillCompanyId())) {
                imageBill.set("org_id", Long.parseLong(expenseBean.getBillCompanyId()));
            } else {
                imageBill.set("org_id", RequestContext.get().getOrgId());
            }
            imageBill.set("entityid", expenseBean.getBillType());
            DynamicObject billTypeDO = FileCollectUtils.getBillType(expenseBean.getBillType());
            if (billTypeDO != null) {
                imageBill.set("bill_type_id", billTypeDO.getPkValue());
            }
            // A new bill always requests a cover, though saveCover still does nothing when no
            // base64 cover was sent.
            isNew = true;
            needSaveCover = true;
        } else {
            // A cancelled bill that is pushed again is reopened as waiting, and createtime is
            // reset to now.
            if (BdsBillStatusEnum.STATUS_CANCEL.getStatus().equals(imageBill.getString("image_status"))) {
                // 作废单据重新推送后置为待补充
                imageBill.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
                imageBill.set("createtime", new Date());
            }
            // 覆盖保存封面信息
            QFilter pageIdQf = new QFilter("pageid", "=", FileCollectUtils.getPageId(expenseBean));
            QFilter typeQf = new QFilter("file_type", "=", "cover");
            DynamicObject fileDO = BusinessDataServiceHelper.loadSingle("bds_file",
                    MetadataUtil.getFields("bds_file"), new QFilter[] {pageIdQf, typeQf, resourceQF});
            QFilter billidQf = new QFilter("billid", "=", imageBill.getLong("id"));
            DynamicObject fileDOByBillId = BusinessDataServiceHelper.loadSingle("bds_file",
                    MetadataUtil.getFields("bds_file"), new QFilter[] {billidQf, typeQf, resourceQF});
            if (fileDO == null) {
                fileDO = fileDOByBillId;
            }
            if (fileDO != null) {
                needSaveCover = true;
                DeleteServiceHelper.delete(fileDO.getDynamicObjectType(), new Object[] {fileDO.getPkValue()});
            } else {
                // 查询单据id对应的封面,如果查不到也保存封面信息
                DynamicObject coverFile = BusinessDataServiceHelper.loadSingle("bds_file",
                        MetadataUtil.getFields("bds_file"), new QFilter[] {billidQf, typeQf});
                // Neither lookup matched, so a cover under this bill from any other resource
                // blocks a new one; a cover is saved only when the bill has none at all.
                if (coverFile == null) {
                    needSaveCover = true;
                }
            }
        }

        // 记录对应影像方案规则
        if (!scheme.isDefScheme()) {
            // With the default scheme, scheme_config_tag is left untouched, so a tag from an
            // earlier non-default scheme stays on the bill.
            imageBill.set("scheme_config_tag", scheme.toString());
        }
        imageBill.set("expense_id", expenseBean.getBillId());
        // 单据使用的影像方案规则和方案信息
        imageBill.set("apply_rule", scheme.getApplyRule());
        imageBill.set("scheme_name", scheme.getSchemeName());
        imageBill.set("image_mode", imageMode);

        // 根据是否有纸质发票或附件更新影像状态
        if (StringUtils.isNotEmpty(expenseBean.getBillneedupload())) {
            // Only a change of needuploadinvoice from "0" to "1" resets image status and notifies
            // the image platform. Example: stored "0", incoming "1" gives all-ready (or waiting
            // with the config) plus a push; stored "1", incoming "1" only rewrites the field; a
            // blank incoming value leaves everything unchanged.
            String oldNeedUpload = imageBill.getString("needuploadinvoice");
            String oldImageStatus = imageBill.getString("image_status");
            String newNeedUpload = expenseBean.getBillneedupload();

            LOGGER.info("是否有纸质发票或附件 {} {} {}", oldNeedUpload, newNeedUpload, oldImageStatus);

            if ("0".equals(oldNeedUpload) && "1".equals(newNeedUpload)) {
                // 单据影像完备
                imageBill.set("image_status", BdsBillStatusEnum.STATUS_ALL_READY.getStatus());
                if (BdsConfigContant.saveImageDefStatusWaiting()) {
                    // 影像待补充
                    imageBill.set("image_status", BdsBillStatusEnum.STATUS_WAITING.getStatus());
                }

                // 通知影像平台
                ImagePlatformHelper.pushNotReadyToPlatform(expenseBean.getBillImageNo());
            }
            imageBill.set("needuploadinvoice", newNeedUpload);
        }

        // 个性化处理
        ModeUtils.setAttachNeedSignFlag(imageBill, scheme);

        // 保存影像单据
        long billId = saveBill(imageBill, expenseBean);

        // No attachments and neither a base64 nor a path cover: attachments are still cleared
        // through saveAttach with an empty list and rim data is still synced, but cover handling
        // and autoPushStatusToErp are skipped. getAttachList must not return null here.
        if (expenseBean.getAttachList().isEmpty() && StringUtils.isBlank(expenseBean.getCoverBase64())
                && StringUtils.isBlank(expenseBean.getCoverPath())) {
            LOGGER.info("【保存影像】都为空，只删除:{}", JSONObject.toJSONString(expenseBean));
            // 0 goes in as the id for new file rows while the real id drives the deletions; with
            // an empty list no rows are created.
            saveAttach(expenseBean, 0L, billId);
            saveRimInvoice(expenseBean, billId, isNew);
            // 更新单据影像数量
            RecognitionService.updateImageCount(billId);
            return;
        }

        // 保存封面信息
        if (needSaveCover) {
            // needSaveCover is true for new bills, and for existing bills whose matching cover was
            // just deleted or that had no cover at all.
            saveCover(expenseBean, billId);
        }

        // 保存附件
        saveAttach(expenseBean, billId, billId);

        // 保存财务云影像
        saveRimInvoice(expenseBean, billId, isNew);

        // 更新单据影像数量
        RecognitionService.updateImageCount(billId);

        // 保存成功自动推送状态
        ImagePushService.autoPushStatusToErp(billId);
    }

    private void appendAttachOnly(DynamicObject imageBill, ExpenseBean expenseBean) {

        // Append-only needs an existing bill; without one nothing is saved and save still logs
        // success.
        if (imageBill == null) {
            LOGGER.info("【保存影像】未查询到对应单据的影像单据数据，无法增量更新附件。");
            return;
        }

        // The bill is re-saved so that bill type, bill number and optionally scan user and time
        // are refreshed. saveAttach is then forced into append mode, but with an empty attachment
        // list it falls back to replacing and deletes the stored attachments.
        long billId = saveBill(imageBill, expenseBean);
        saveAttach(expenseBean, billId, billId, true);
        RecognitionService.updateImageCount(billId);
    }

    private long saveBill(DynamicObject imageBill, ExpenseBean expenseBean) {

        // 来源名称
        DynamicObject type = FileCollectUtils.getBillType(expenseBean.getBillType());
        if (type != null) {
            imageBill.set("bill_type_id", type.getPkValue());
        }

        // The scan user is parsed from the request context's user id as a long and stamped
        // together with the current time.
        if (BdsConfigContant.updateScanUserOfOld()) {
            // 更新扫描人和扫描时间
            imageBill.set("scan_user_id", Long.parseLong(RequestContext.get().getUserId()));
            imageBill.set("scan_time", new Date());
        }
        imageBill.set("billno", expenseBean.getBillNo());
        // The first saved object supplies the id, which for a new bill is the one generated on
        // save.
        DynamicObject[] savedBills = SaveServiceHelper.save(new DynamicObject[] {imageBill});

        return savedBills[0].getLong("id");
    }

    private void saveCover(ExpenseBean expenseBean, long billId) {
        // 封面存在保存封面
        String billImageNo = expenseBean.getBillImageNo();
        String coverType = expenseBean.getCoverType();
        // Example: image number "B100" with cover type "png" is stored as "B100.png" under the
        // resource's file directory plus "<billId>/".
        String fileName = billImageNo + "." + coverType;
        // Only the base64 cover is used here; getCoverPath is never read in this method.
        if (StringUtils.isBlank(expenseBean.getCoverBase64())) {
            LOGGER.info("未传入封面信息。");
            return;
        }
        String newFilePath = FileUploadUtils.uploadBase64(
                FileUploadUtils.getBdsFileDir(expenseBean.getResource()) + billId + "/" + fileName, fileName,
                expenseBean.getCoverBase64());
        // 保存附件计算文件的SHA256值
        String fileHash = FileUtils.getSHA256(newFilePath);
        // 保存影像
        DynamicObject fileDO = getFile(expenseBean, newFilePath, coverType, fileName, System.currentTimeMillis(),
                billId, fileHash);

        // getFile always builds an "attach" record, so the type is overridden here to mark this
        // row as the cover the lookups in saveNewHandle search for.
        fileDO.set("file_type", "cover");

        // 保存影像进BDS平台
        SaveServiceHelper.save(new DynamicObject[] {fileDO});
    }

    /**
     * Merges invoices and attachments from the rim side into the image bill through
     * ImagePushService.saveBillFile, picking one of three sources by which identifiers the bean
     * carries. invoiceIsEmpty is true only when the config is on and invoiceSize is exactly 0.
     */
    private void saveRimInvoice(ExpenseBean expenseBean, long billId, boolean newBill) {

        // 是否在0张发票时删除所有文件
        boolean invoiceIsEmpty = BdsConfigContant.invoiceSize0DelAll() && expenseBean.getInvoiceSize() != null
                && expenseBean.getInvoiceSize() == 0;

        // First branch, when entry ids are present: rim_expense rows with a matching expense_num
        // give expense ids, and each one's invoices and attachments are collected into two
        // combined arrays.
        if (!(expenseBean.getBillEntryId() == null || expenseBean.getBillEntryId().isEmpty())) {
            QFilter filter = new QFilter("expense_num", "in", expenseBean.getBillEntryId());
            // 查询rim_expense表
            DynamicObjectCollection collect = QueryServiceHelper.query("rim_expense",
                    "expense_id,expense_num,resource,entityid", filter.toArray());
            JSONArray invoiceDataList = new JSONArray();
            JSONArray attachmentList = new JSONArray();
            // Empty or null arrays from a query are skipped, so the pushed lists hold only real
            // entries and may end up empty.
            for (DynamicObject obj : collect) {
                // 查询所有单据
                JSONObject result = ExpenseQueryService.queryAllDataFromRim(obj.getString("expense_id"));
                JSONArray invoiceData = result.getJSONArray("invoiceData");
                JSONArray attachment = result.getJSONArray("attachment");
                if (!CollectionUtils.isEmpty(invoiceData)) {
                    invoiceDataList.addAll(invoiceData);
                }
                if (!CollectionUtils.isEmpty(attachment)) {
                    attachmentList.addAll(attachment);
                }
            }
            ImagePushService pushService = new ImagePushService();
            JSONObject paramObject = new JSONObject();
            paramObject.put("attachList", attachmentList.toJSONString());
            paramObject.put("invoiceList", invoiceDataList.toJSONString());
            // The bill is reloaded by id, so saveBillFile works on the stored copy rather than the
            // object saved earlier in this run.
            DynamicObject billObj =
                BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
            pushService.saveBillFile(billObj, paramObject, newBill);
        } else if (!invoiceIsEmpty
            && (expenseBean.getBillEntrySerialNo() == null || expenseBean.getBillEntrySerialNo().isEmpty())) {

            // 配置打开时同步财务云的发票和附件
            if ("1".equals(ImcConfigUtil.getValue("bds_config", "needSyncRimInSaveImage"))) {
                // Second branch, with no entry ids, no serial numbers and invoiceIsEmpty false:
                // rim data is fetched for the bill's own id, but only when needSyncRimInSaveImage
                // is "1"; otherwise nothing is synced.
                JSONArray invoiceDataList = new JSONArray();
                JSONArray attachmentList = new JSONArray();
                // 查询所有单据
                JSONObject result = ExpenseQueryService.queryAllDataFromRim(expenseBean.getBillId());
                JSONArray invoiceData = result.getJSONArray("invoiceData");
                JSONArray attachment = result.getJSONArray("attachment");
                if (!CollectionUtils.isEmpty(invoiceData)) {
                    invoiceDataList.addAll(invoiceData);
                }
                if (!CollectionUtils.isEmpty(attachment)) {
                    attachmentList.addAll(attachment);
                }
                ImagePushService pushService = new ImagePushService();
                JSONObject paramObject = new JSONObject();
                paramObject.put("attachList", attachmentList.toJSONString());
                paramObject.put("invoiceList", invoiceDataList.toJSONString());
                DynamicObject billObj =
                    BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
                pushService.saveBillFile(billObj, paramObject, newBill);
            }
        } else {
            // Third branch: reached when serial numbers are present without entry ids, and also
            // when invoiceIsEmpty is true with no entry ids, in which case the serial list is sent
            // as it stands.
            LOGGER.info("saveRimInvoice 发票流水号={}", JSONObject.toJSONString(expenseBean.getBillEntrySerialNo()));
            JSONObject expenseInvoiceRtn = (JSONObject)DispatchServiceHelper
                    .invokeBizService("imc", "rim", "FpzsService",
                            "query", new Object[] {expenseBean.getBillEntrySerialNo()});

            LOGGER.info("saveRimInvoice 返回的发票信息={} {}", JSONObject.toJSONString(expenseBean.getBillEntrySerialNo()),
                    expenseInvoiceRtn);
            // A failed query pushes nothing and raises no error.
            if (ResultContant.isSuccess(expenseInvoiceRtn)) {
                JSONArray invoices = expenseInvoiceRtn.getJSONArray("data");
                ImagePushService pushService = new ImagePushService();
                JSONObject paramObject = new JSONObject();
                // Only invoices are sent here, with no attachList, and notUpdateCover "1" keeps
                // the existing cover untouched.
                paramObject.put("invoiceList", invoices.toJSONString());
                // 推送不更新封面
                paramObject.put("notUpdateCover", "1");
                DynamicObject billObj =
                    BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
                pushService.saveBillFile(billObj, paramObject, newBill);
            }
        }
    }

    private void saveAttach(ExpenseBean expenseBean, long billId, long billIdReal) {
        // 这里是只增不减
        boolean appendAttachOnly = "1".equals(ImcConfigUtil.getValue("bds_config", "save_image_append_attach"));
        // When the caller does not force a mode, the config value save_image_append_attach set to
        // "1" selects append (keep existing, add new) instead of replace.
        saveAttach(expenseBean, billId, billIdReal, appendAttachOnly);
    }

    private void saveAttach(ExpenseBean expenseBean, long billId, long billIdReal, boolean appendAttachOnly) {
        // 清空附件
        QFilter pageIdQf = new QFilter("pageid", "=", FileCollectUtils.getPageId(expenseBean));
        QFilter typeQf = new QFilter("file_type", "=", "attach");
        int expenseAttachSize = expenseBean.getAttachList().size();
        // Append mode applies only to a non-empty list, so an empty request always takes the
        // replace path and clears attachments.
        boolean appendAttach = appendAttachOnly && expenseAttachSize > 0;

        List<ExpenseAttachBean> attachList;
        // In append mode getAppendAttach returns only the files whose hash is new and deletes
        // stored ones missing from the request; it checks the sign panel if either the global
        // config or the bill's scheme turns signing on.
        if (appendAttach) {
            // 增量更新附件，从附件中选出新增的
            attachList = getAppendAttach(expenseBean, billIdReal
                    , BdsConfigContant.openBillAttachNeedSign()
                            || SchemeConfigUtils.getSchemeConfig(billIdReal).openBillAttachNeedSign());
        } else {
            // Replace mode takes every incoming attachment as it stands.
            attachList = expenseBean.getAttachList();
        }

        // 单据附件需标识时，附件存到单据附件面板
        if (BdsConfigContant.openBillAttachNeedSign()) {
            // With the global sign config on, all work goes to saveSignAttachFromBill and no
            // bds_file rows are deleted or written here; a sign setting from the scheme alone does
            // not take this path.
            new ImagePushService().saveSignAttachFromBill(expenseBean.getBillImageNo(),
                    billIdReal, attachList, appendAttach, expenseBean.getInvoiceSize());
            return;
        }

        // Replace mode deletes attachments by page id and, when a real bill id is known, also by
        // bill id and resource, catching rows stored under a different page id.
        if (!appendAttach) {
            // 清空影像平台的附件
            DeleteServiceHelper.delete("bds_file", new QFilter[] {pageIdQf, typeQf});
            if (billIdReal != 0L) {
                // 清空财务云影像的附件
                QFilter billidQf = new QFilter("billid", "=", billIdReal);
                QFilter resourceQF = new QFilter("resource", "=", expenseBean.getResource());
                DeleteServiceHelper.delete("bds_file", new QFilter[] {billidQf, resourceQF, typeQf});
            }
        }

        // 保存附件
        String fileStore = FileUploadUtils
                .getBdsFileDir(expenseBean.getResource() + "/" + expenseBean.getBillId());
        // The storage directory comes from the resource plus "/" plus the expense bill id, not the
        // image bill id.
        List<DynamicObject> fileSaves = Lists.newArrayListWithExpectedSize(attachList.size());
        // The sequence starts at the current milliseconds and rises by one for each stored file,
        // keeping the input order; files at 1000 get 1000, 1001, 1002, and skipped ones use no
        // number.
        long seq = System.currentTimeMillis();
        for (ExpenseAttachBean attach : attachList) {
            // Attachments without a source path are skipped, so no record is made for them.
            if (StringUtils.isEmpty(attach.getFilePath())) {
                LOGGER.info("附件路径为空，跳过不同步{} {}", attach.getFileName(), attach.getFilePath());
                continue;
            }
            String fileName = attach.getFileName();
            JSONObject attachTypeInfo = attach.getAttachType();
            // The stored copy gets a random 10-character main name while the record keeps the
            // original name. Example: "invoice.pdf" becomes ten random characters followed by
            // ".pdf".
            if (StringUtils.isNotBlank(fileName)) {
                String randomName = RandomUtil.generateRandomString(10);
                String mainName = FileUtils.getMainName(fileName);
                fileName = replaceFirstName(fileName, mainName, randomName);
                LOGGER.info("附件原文件名={}， 随机生成的文件名={}", attach.getFileName(), fileName);
            }
            // Copies the source into file storage and returns the new path; getFile reads that
            // path for hash, size and pages.
            String newFilePath = uploadNewFilePath(fileName, fileStore, attach.getFilePath());
            // 保存附件计算文件的SHA256值
            String fileHash = FileUtils.getSHA256(newFilePath);

            // The hash comes from the uploaded copy, while getAppendAttach hashes the incoming
            // source path, so append matching relies on both holding the same bytes.
            DynamicObject fileDO = getFile(
                    expenseBean, newFilePath,
                    attach.getFileExt(), attach.getFileName(),
                    seq++, billId, fileHash);
            // When the request gives an attachment type, its "id" is stored on the record as
            // attach_type.
            if (attachTypeInfo != null) {
                fileDO.set("attach_type", attachTypeInfo.getLongValue("id"));
            }
            fileSaves.add(fileDO);
        }

        // 保存影像进BDS平台
        SaveServiceHelper.save(fileSaves.toArray(new DynamicObject[0]));

    }

    /**
     * 增量更新附件，从附件中选出新增的附件
     * @param expenseBean 影像信息
     * @param billId 影像单据id
     * @param attachNeedSign 附件展示是否需要标识
     * @return 增量更新的附件
     */
    public List<ExpenseAttachBean> getAppendAttach(ExpenseBean expenseBean, long billId
            , boolean attachNeedSign) {
        // Returns the incoming attachments whose SHA-256 is not yet stored, and as a side effect
        // deletes stored attachments whose hash is no longer in the request.
        LOGGER.info("增量更新附件,单据id：" + billId);
        int expenseAttachSize = expenseBean.getAttachList().size();
        List<ExpenseAttachBean> attachList = new ArrayList<>(expenseAttachSize);
        Set<String> oldAttachHashList;
        QFilter pageIdQf = new QFilter("pageid", "=", FileCollectUtils.getPageId(expenseBean));
        QFilter typeQf = new QFilter("file_type", "=", "attach");
        QFilter billIdQf = new QFilter("billid", "=", billId);
        DynamicObjectCollection oldAttachList;
        // Sign mode compares against bds_bill_file rows of the attachment panel keyed by bill id;
        // otherwise it compares against bds_file rows keyed by page id.
        if (attachNeedSign) {
            QFilter resourceQf = new QFilter("resource", "=", "resource_attach_panel");
            oldAttachList = QueryServiceHelper.query("bds_bill_file", "file_hash,id",
                    new QFilter[]{billIdQf, typeQf, resourceQf});
        } else {
            oldAttachList = QueryServiceHelper.query("bds_file", "file_hash,id", new QFilter[] {pageIdQf, typeQf});
        }

        // With nothing stored, the whole incoming list is returned and nothing is deleted.
        if (oldAttachList == null || oldAttachList.isEmpty()) {
            attachList = expenseBean.getAttachList();
        } else {
            // Null rows are skipped, and equal hashes collapse into one entry.
            oldAttachHashList = new HashSet<>(oldAttachList.size());
            for (DynamicObject oldAttachObj : oldAttachList) {
                if (oldAttachObj == null) {
                    continue;
                }
                oldAttachHashList.add(oldAttachObj.getString("file_hash"));
            }

            // 遍历新附件从新附件列表中去除旧附件
            List<ExpenseAttachBean> newAttachList = expenseBean.getAttachList();
            List<String> newAttachHashList = new ArrayList<>(expenseAttachSize);
            for (ExpenseAttachBean expenseAttachBean : newAttachList) {
                if (expenseAttachBean == null) {
                    continue;
                }
                // Example: stored {h1, h2}, incoming hashes h2 and h3 give only the h3 attachment
                // back, and h1 is deleted below; two incoming files with the same new hash are
                // both returned.
                String newFileHash = FileUtils.getSHA256(expenseAttachBean.getFilePath());
                newAttachHashList.add(newFileHash);
                // 不存在旧附件中的附件就是新附件，需要进行保存
                if (!oldAttachHashList.contains(newFileHash)) {
                    attachList.add(expenseAttachBean);
                }
            }

            // What is left are hashes that are stored but absent from the request, and these are
            // the ones to remove.
            oldAttachHashList.removeAll(newAttachHashList);

            LOGGER.info("增量更新附件,删除历史附件{}，{}", billId, oldAttachHashList);
            // 删除没有的附件，就是oldAttachHash中去除所有attach中的hash
            QFilter hashQf = new QFilter("file_hash", "in", oldAttachHashList);
            // The bds_file rows under this page id are deleted by hash, and the panel rows only in
            // sign mode and only when there is something to remove.
            DeleteServiceHelper.delete("bds_file", new QFilter[] { pageIdQf, typeQf, hashQf });
            if (attachNeedSign && oldAttachHashList.size() > 0) {
                QFilter resourceQf = new QFilter("resource", "=", "resource_attach_panel");
                DeleteServiceHelper.delete("bds_bill_file", new QFilter[] { resourceQf, billIdQf, typeQf, hashQf });
            }
        }

        return attachList;
    }


    /**
     * Builds an unsaved bds_file record for an uploaded file; the caller saves it.
     * Extension-specific preview fields are filled first, then the common fields.
     */
    private DynamicObject getFile(ExpenseBean expenseBean, String newFilePath, String fileExt,
                                  String fileName, long seq, long billId, String fileHash) {
        DynamicObject fileDO = BusinessDataServiceHelper.newDynamicObject("bds_file");

        // PDF font processing yields a new path that then becomes file_url and feeds the size and
        // page count, while fileHash still describes the file as uploaded. The snapshot is the
        // first page as a JPEG stored under the expense bill's directory.
        if (StringUtils.equalsIgnoreCase(fileExt, "pdf")) {
            newFilePath = PdfUtils.dealPdfFont(newFilePath);
            fileDO.set("pdf_url", newFilePath);
            String sFileName = UUID.randomUUIDZero() + "_s.jpg";
            // 将pdf第一页转化成图片
            String sPath = FileUploadUtils.pdf2imageAndUpload(newFilePath, sFileName,
                    FileUploadUtils.getBdsFileDir(expenseBean.getResource()) + expenseBean.getBillId() + "/" + sFileName);
            // 显示附件
            fileDO.set("snapshot_url", sPath);
        } else if (FileContant.isImage(fileExt)) {
            // 显示附件
            fileDO.set("snapshot_url", newFilePath);

            // 原图方向
            fileDO.set("rotation_angle", FilePageUtil.getRotationAngle(
                    newFilePath, fileName, fileHash, fileExt));
        } else if ("ofd".equalsIgnoreCase(fileExt)) {
            // OFD files get a converted PDF and image from RecognitionService; extensions other
            // than pdf, image and ofd get no snapshot or PDF url.
            JSONObject ofdResult = RecognitionService.ofdConvert(newFilePath, FileUtils
                            .getFileDir() + fileHash, fileName, fileHash);
            // 保存转换后的文件
            fileDO.set("pdf_url", ofdResult.getString("pdf"));
            fileDO.set("snapshot_url", ofdResult.getString("image"));
        }

        // file_name receives whatever name the caller passes, which saveAttach sets to the
        // original attachment name and saveCover to the built cover name.
        fileDO.set("file_url", newFilePath);
        fileDO.set("file_name", fileName);
        fileDO.set("file_suffix", fileExt);
        fileDO.set("file_hash", fileHash);
        fileDO.set("file_type", "attach");
        fileDO.set("create_time", new Date());
        // These literal codes are stored as they are; file_type defaults to "attach", which
        // saveCover overrides.
        fileDO.set("file_collect_node", "5");
        fileDO.set("delete_status", "0");
        fileDO.set("file_seq", seq);
        fileDO.set("upload_seq", seq);
        fileDO.set("status", "submit");
        fileDO.set("deal_status", "5");
        fileDO.set("file_collect_type", "5");
        fileDO.set("billid", billId);
        fileDO.set("billno", expenseBean.getBillImageNo());
        fileDO.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT.getStatus());
        // Every record takes a fresh number from RecognitionService.getBillFileNum.
        fileDO.set("file_num", RecognitionService.getBillFileNum());
        fileDO.set("migration", "0");
        fileDO.set("resource", "service_sync");
        fileDO.set("billtype", expenseBean.getBillType());
        // The page id matches the filters in saveAttach and getAppendAttach, which is how later
        // deletions find these rows.
        fileDO.set("pageid", FileCollectUtils.getPageId(expenseBean));
        fileDO.set("file_size", FileUtils.getAttachSize(newFilePath));

        // 保存页数
        Pair<String, Integer> pageNumPair = FilePageUtil.getFilePageForUrl(newFilePath, fileHash, fileName, fileExt);
        // The page count is 0 when the helper returns null.
        int pageNum = pageNumPair != null ? pageNumPair.getRight() : 0;

        fileDO.set("pagenum", pageNum);
        return fileDO;
    }

    /**
     * 上传文件
     *
     * @param fileName 要保存/上传的文件名
     * @param fileStore 文件存储路径
     * @param oldPath 进行读取的文件地址，可以是http连接地址，也可以是文件服务器上的路径
     * @return 上传之后的地址
     */
    private String uploadNewFilePath(String fileName, String fileStore, String oldPath) {
        LOGGER.info("【保存影像】: 上传文件：{}", oldPath);

        String path = "";
        // The "http" prefix also matches https URLs; any other value is treated as a path in the
        // attachment file service.
        if (StringUtils.startsWith(oldPath, "http")) {
            path = downAndUpload(fileName, fileStore, oldPath);
        } else {
            // The file is read from the attachment file service and written to fileStore +
            // fileName.
            FileItem file = new FileItem(fileName, fileStore + fileName,
                    FileServiceFactory.getAttachmentFileService().getInputStream(oldPath));
            path = FileServiceFactory.getAttachmentFileService().upload(file);
        }
        return path;
    }

    /**
     * 下载文件再上传
     *
     * @param fileName 文件名
     * @param fileStore 文件存储路径
     * @param oldPath 原文件地址
     */
    private String downAndUpload(String fileName, String fileStore, String oldPath) {
        // Every failure becomes a MsgException with code "9999" and the original message. It is
        // kept until the finally block has closed the stream and only then thrown, so the empty
        // path is never returned after a failure.
        InputStream inStream = null;
        String path = "";
        MsgException mse = null;
        // 建立连接
        try {
            URL url = new URL(oldPath);
            URLConnection conn = url.openConnection();
            // 获得文件输入流
            inStream = conn.getInputStream();
            // 上传文件
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            String storePath = fileStore + fileName;
            FileItem fileItem = new FileItem(fileName, storePath, inStream);
            path = fileService.upload(fileItem);
            LOGGER.info("【数据迁移】文件上传，srcUrl：{}，fileName：{}，storePath：{}，path：{}，",
                    oldPath, fileName, storePath, path);

        } catch (FileNotFoundException e) {
            LOGGER.info("【保存影像】文件上传，url：{}，FileNotFoundException：{}", oldPath, e);
            mse = new MsgException("9999", "文件上传报错：" + e.getMessage());
        } catch (IOException e) {
            LOGGER.info("【保存影像】文件上传，url：{}，IOException：{}", oldPath, e);
            mse = new MsgException("9999", "文件上传报错：" + e.getMessage());
        } catch (Exception e) {
            LOGGER.info("【保存影像】文件上传，url：{}，Exception：{}", oldPath, e);
            mse = new MsgException("9999", "文件上传报错：" + e.getMessage());
        } finally {
            // 关闭输入流
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    LOGGER.info("【保存影像】输入流关闭报错。{}", e);
                }
            }

        }
        // Thrown after the cleanup so the caller still sees the upload failure.
        if (mse != null) {
            throw mse;
        }
        return path;
    }

    /**
     * 记录日志
     */
    public void saveLog(JSONObject param) {
        // 记录最新的保存影像日志
        String expenseId = param.getString("billId");
        // Upserts the single log row per expense id; json_tag stores the whole request so
        // reSaveImage can rebuild the bean, and the row must exist before save for updateLog to
        // stamp it.
        QFilter expenseIdQF = new QFilter("expense_id", "=", expenseId);
        DynamicObject saveAttachLog = BusinessDataServiceHelper
            .loadSingle("bds_expense_file", new QFilter[] {expenseIdQF});
        // A new row gets equal create and update times. An existing row first archives its old
        // times and trace because update_date is about to change, while create_date is never
        // rewritten.
        if (saveAttachLog == null) {
            saveAttachLog = BusinessDataServiceHelper.newDynamicObject("bds_expense_file");
            saveAttachLog.set("create_date", new Date());
            saveAttachLog.set("update_date", new Date());
        } else {
            archiveHistory(saveAttachLog);
            saveAttachLog.set("update_date", new Date());
        }
        saveAttachLog.set("json_tag", param.toJSONString());
        saveAttachLog.set("expense_id", expenseId);
        // Missing strings become empty strings; user_id and org_id use getLong, so absent keys
        // store null.
        saveAttachLog.set("expense_no", StringUtils.defaultIfBlank(param.getString("billNo"), ""));
        saveAttachLog.set("image_no", StringUtils.defaultIfBlank(param.getString("billImageNo"), ""));
        saveAttachLog.set("form_key", "");
        saveAttachLog.set("attach_panel_key", StringUtils.defaultIfBlank(param.getString("attachPanelKey"), ""));
        saveAttachLog.set("print", StringUtils.defaultIfBlank(param.getString("print"), ""));
        saveAttachLog.set("user_id", param.getLong("billUser"));
        saveAttachLog.set("org_id", param.getLong("billCompany"));
        saveAttachLog.set("trance_id", RequestContext.get().getTraceId());

        SaveServiceHelper.save(new DynamicObject[] {saveAttachLog});
    }

    /**
     * 更新日志
     */
    private void updateLog(String expenseId, String msg) {
        // 更新处理状态
        QFilter expenseIdQF = new QFilter("expense_id", "=", expenseId);
        // Only an existing row is updated; if saveLog never ran for this expense id, the result
        // message is logged and dropped.
        DynamicObject saveAttachLog =
                BusinessDataServiceHelper.loadSingle("bds_expense_file",
                        MetadataUtil.getFields("bds_expense_file"), new QFilter[] {expenseIdQF});
        // Nothing to stamp, so the outcome of this run is kept only in the application log.
        if (saveAttachLog == null) {
            LOGGER.info("没有对应的日志：{}", expenseId);
            return;
        }
        archiveHistory(saveAttachLog);

        saveAttachLog.set("update_date", new Date());
        saveAttachLog.set("trance_id", RequestContext.get().getTraceId());
        saveAttachLog.set("msg", msg);
        SaveServiceHelper.save(new DynamicObject[] {saveAttachLog});
    }

    /**
     * Adds one history row from the current create time, update time and trace id before they are
     * overwritten. Because create_date stays fixed, every row begins at creation: created at T0,
     * updated at T1, the next update archives T0 to T1 with T1's trace.
     */
    private void archiveHistory(DynamicObject saveAttachLog) {
        Date beginTime = saveAttachLog.getDate("create_date");
        Date endTime = saveAttachLog.getDate("update_date");
        String historyTraceId = saveAttachLog.getString("trance_id");
        // A row with no times and no trace has no history worth archiving, so no empty entry is
        // added.
        if (beginTime == null && endTime == null
                && StringUtils.isBlank(historyTraceId)) {
            return;
        }
        DynamicObjectCollection entryEntity = saveAttachLog.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryEntity.addNew();
        entry.set("begin_time", beginTime);
        entry.set("end_time", endTime);
        entry.set("history_trace_id", StringUtils.defaultString(historyTraceId, ""));
    }

    /**
     * 保存影像重做同步
     *
     * @param param JSONObject
     * @return JSONObject
     */
    public JSONObject reSaveImage(JSONObject param) {
        // 记录最新的保存影像日志
        String expenseId = param.getString("billId");
        // Replays a logged save: the stored request is merged with the new parameters, the log row
        // is refreshed, and the save runs again.
        QFilter expenseIdQF = new QFilter("expense_id", "=", expenseId);
        DynamicObject saveAttachLog =
                BusinessDataServiceHelper.loadSingle("bds_expense_file",
                        MetadataUtil.getFields("bds_expense_file"), new QFilter[] {expenseIdQF});
        if (saveAttachLog != null) {
            String jsonTag = saveAttachLog.getString("json_tag");
            JSONArray attachArr = param.getJSONArray("attachList");
            LOGGER.info("保存影像，补偿同步开始param {}", param);
            LOGGER.info("保存影像，补偿同步开始jsonTag {}", jsonTag);
            LOGGER.info("保存影像，补偿同步开始attachArr {}", attachArr);
            if (StringUtils.isNotEmpty(jsonTag)) {
                JSONObject json = JSONObject.parseObject(jsonTag);
                // Keys in param override the stored ones. Example: stored attachList [a] and
                // incoming attachList [b] give [b], while stored keys missing from param, such as
                // billImageNo, are kept.
                json.putAll(param);
                archiveHistory(saveAttachLog);
                saveAttachLog.set("json_tag", json.toJSONString());
                saveAttachLog.set("update_date", new Date());
                saveAttachLog.set("trance_id", RequestContext.get().getTraceId());
                SaveServiceHelper.save(new DynamicObject[] {saveAttachLog});
                // The replay goes through saveThread, so the same lock, thread and log rules apply
                // and its outcome shows only in the log row.
                ImageSaveService iss = new ImageSaveService();
                iss.saveThread(ExpenseBean.getInstance(json));
            }
        }

        // Success is returned even when no log row exists or json_tag is empty, in which case
        // nothing is replayed.
        return ResultContant.createSuccessJSONObject();
    }

    /**
     * Returns newValue plus the text after the first occurrence of oldValue, dropping anything
     * before it. Example: "scan.jpg" with "scan" and "X" gives "X.jpg"; with no match the text
     * comes back unchanged.
     */
    private static String replaceFirstName(String text, String oldValue, String newValue) {
        int index = text.indexOf(oldValue);
        if (index > -1) {
            String rest = text.substring(index + oldValue.length());
            return newValue + rest;
        }
        return text;
    }
}
