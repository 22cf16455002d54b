/*
 * Re-runs image sync for one bill, found by bill id or image number, by trying three sources in
 * turn. The latest ERP push log is replayed through ImageSyncService. If there is none, the save
 * receive-task log is replayed through ImagePushService and its outcome is written back to the
 * log. Last, if the manual_sync_k2 switch is on and the image number passes
 * SysConfigUtils.isK2Cover, a sync is built from the image number alone. trySyncExpense calls
 * syncExpense with onlyLastIsFail set, so records whose last run succeeded are left alone.
 */
package kd.imc.bds.common.service.expense;

import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.expense.ImagePushService;
import kd.imc.bds.common.expense.ImageSyncService;
import kd.imc.bds.common.expense.bean.SaveBillBean;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.SysConfigUtils;

public class ManualSyncService {
    private static final Log logger = LogFactory.getLog(ManualSyncService.class);

    /**
     * 按单据id或影像号查找单据并补偿同步，仅处理上次失败的记录
     */
    public void trySyncExpense(Long billId, String scanNo) {
        // billId wins when both are given; if neither is usable, billObj stays null, syncExpense
        // returns -1 and that is logged as completed.
        DynamicObject billObj = null;
        if (billId != null && billId != 0) {
            billObj = QueryServiceHelper.queryOne(
                    "bds_bill", "image_no,expense_id", new QFilter[] {
                            new QFilter("id", "=", billId) });
        } else if (StringUtils.isNotEmpty(scanNo)) {
            billObj = QueryServiceHelper.queryOne(
                    "bds_bill", "image_no,expense_id", new QFilter[] {
                            new QFilter("image_no", "=", scanNo) });
        }
        // Exceptions from the sync are logged and swallowed, so callers never see a failure.
        try {
            int status = syncExpense(billObj, true);
            logger.info("影像补偿同步完成{} {} {}", billId, scanNo, status);
        } catch (Exception e) {
            logger.info("影像补偿同步失败{} {}", billId, scanNo);
            logger.error(e);
        }
    }

    /**
     * @param onlyLastIsFail 为true时，上次已成功的记录不再处理
     * @return -1单据为空，0未同步，1已同步
     */
    public int syncExpense(DynamicObject billObj, boolean onlyLastIsFail) {
        if (Objects.isNull(billObj)) {
            return -1;
        }
        String imageNo = billObj.getString("image_no");
        String expenseId = billObj.getString("expense_id");
        // 按ERP推送日志重新同步
        DynamicObject erpPushParam = findErpPushParam(imageNo);
        // When an ERP push log exists, it decides the outcome on its own: the receiver log and K2
        // paths are not tried, even when the log is skipped because it already succeeded.
        if (erpPushParam != null) {
            // execute_type "2" marks a success; with onlyLastIsFail false, even successful pushes
            // are synced again.
            if (onlyLastIsFail && "2".equals(erpPushParam.getString("execute_type"))) {
                //成功不处理
                return 0;
            }
            String content_tag = erpPushParam.getString("content_tag");
            logger.info("开始同步erppush {}", content_tag);
            ImageSyncService imageSyncService = new ImageSyncService();
            // content_tag holds the JSON payload stored in the push log, and it is passed back to
            // the sync unchanged.
            imageSyncService.sync(JSONObject.parseObject(content_tag));
            return 1;
        }
        //判断影像回传表记录重试
        DynamicObject receiverLog = findReceiverLog(expenseId);
        if (receiverLog != null) {
            // deal_status "3" marks a success; if the replay fails, control falls through to the
            // K2 check rather than returning.
            if (onlyLastIsFail && "3".equals(receiverLog.getString("deal_status"))) {
                //成功不处理
                return 0;
            }
            if (dealRecLogSave(receiverLog)) {
                return 1;
            }
        }
        //判断单据号重试
        boolean hasK2 = "1".equals(ImcConfigUtil.getValue("bds_config", "manual_sync_k2"));
        if (hasK2 && SysConfigUtils.isK2Cover(imageNo)) {
            JSONObject param = new JSONObject();
            param.put("billNo", imageNo);
            param.put("fbillId", imageNo);
            param.put("fscanBillNo", imageNo);
            param.put("fbillTypeCode", "");
            param.put("noCoverNeedSync", "1");
            param.put("resource", "AWS");
            ImageSyncService imageSyncService = new ImageSyncService();
            imageSyncService.sync(param);
            return 1;
        }
        return 0;
    }

    /**
     * Replays the stored param_tag by saving the bill, attaching its files and pushing its status
     * to the ERP, then writes the result to the log: on success status "3" with the message
     * cleared, on any Throwable status "2" with the message and last_time set. Either way deal_num
     * goes up by one, for example 2 to 3.
     */
    private boolean dealRecLogSave(DynamicObject taskLog) {
        String paramStr = taskLog.getString("param_tag");
        try {
            ImagePushService ips = new ImagePushService();
            logger.info("开始同步receiver {}", paramStr);
            JSONObject paramObject = JSONObject.parseObject(paramStr);
            SaveBillBean saveBillBean = ips.saveBill(paramObject);
            // When saveBill returns null, the files and status push are skipped, but the log is
            // still marked successful.
            if (saveBillBean != null) {
                ips.saveBillFile(saveBillBean.getBillObj(), paramObject, saveBillBean.isNewBill());
                ImagePushService.autoPushStatusToErp(saveBillBean.getBillObj().getLong("id"));
            }
            taskLog.set("fail_message", "");
            taskLog.set("deal_status", "3");
            taskLog.set("deal_num", taskLog.getInt("deal_num") + 1);
            SaveServiceHelper.save(new DynamicObject[] { taskLog });
            return true;
        } catch (Throwable t) {
            logger.info("重新同步失败{}", paramStr);
            logger.error(t);
            taskLog.set("deal_status", "2");
            taskLog.set("deal_num", taskLog.getInt("deal_num") + 1);
            taskLog.set("fail_message", t.getMessage());
            taskLog.set("last_time", new Date());
            SaveServiceHelper.save(new DynamicObject[] { taskLog });
        }
        return false;
    }

    /**
     * 查询补偿日志
     */
    private DynamicObject findReceiverLog(String expenseId) {
        // Only logs tagged "save" for this expense id count; ordering by "id" ascending with a
        // limit of 1 takes the lowest id, while findErpPushParam takes the highest.
        QFilter expenseIdFilter = new QFilter("expense_id_s", "=", expenseId);
        QFilter saveFilter = new QFilter("tag", "=", "save");
        // Only the id is queried first, then the full entity is loaded so dealRecLogSave can
        // change and save it.
        DynamicObjectCollection findOne = QueryServiceHelper.query("bds_receivetask_log", "id",
                new QFilter[] { expenseIdFilter, saveFilter }, "id", 1);
        if (CollUtils.isNotEmpty(findOne)) {
            MainEntityType dataEntityType =
                    EntityMetadataCache.getDataEntityType("bds_receivetask_log");
            return BusinessDataServiceHelper.loadSingle(findOne.get(0).getLong("id"), dataEntityType);
        }
        return null;
    }

    /**
     * 查询影像号最新的ERP推送日志
     */
    private DynamicObject findErpPushParam(String imageNo) {
        // "id desc" with a limit of 1 picks the log with the highest id for this image number.
        DynamicObjectCollection findOne = QueryServiceHelper.query("bds_erppush_log", "id",
                new QFilter[] { new QFilter("image_no", "=", imageNo) }, "id desc", 1);
        if (CollUtils.isNotEmpty(findOne)) {
            MainEntityType dataEntityType =
                    EntityMetadataCache.getDataEntityType("bds_erppush_log");
            return BusinessDataServiceHelper.loadSingle(findOne.get(0).getLong("id"), dataEntityType);
        }
        return null;
    }
}
