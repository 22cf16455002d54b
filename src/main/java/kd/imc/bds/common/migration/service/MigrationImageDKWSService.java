/*
 * Picks up unfinished image-migration logs, downloads their items in parallel on a thread pool,
 * and writes each item's outcome back to the log records. execute repeats batches until
 * MigrationImageUtils reports closed or past its end time. For each batch, executeMigrationImage
 * claims the logs, executeDown feeds their items to DownFileDKWSTask workers under a per-batch
 * capacity cache, and saveFileInfo and save persist the results. executeDate is shared by every
 * step as the reference for the end-time check. A stop inside the submit loop raises MsgException
 * "0333", which executeDown catches and turns into saveErrorLog for the whole list.
 */
package kd.imc.bds.common.migration.service;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.migration.bean.ConfigBean;
import kd.imc.bds.common.migration.bean.MigrationImageLogBean;
import kd.imc.bds.common.migration.bean.MigrationImageLogItemBean;
import kd.imc.bds.common.migration.down.DownFileDKWSTask;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class MigrationImageDKWSService {
    private static Log logger = LogFactory.getLog(MigrationImageDKWSService.class);

    /**
     * Set when the instance is created, and getInstance creates a new one on each call, so the
     * end-time check counts from the start of that run.
     */
    private final Date executeDate = new Date();

    public static MigrationImageDKWSService getInstance() {
        return new MigrationImageDKWSService();
    }

    public void execute() {
        // This check only logs; the run carries on either way.
        if (QueryScanNoService.getInstance().canExecute()) {
            logger.info("【数据迁移】已存在在执行数据，需要手动清理。");
        }
        // 查询日志队列
        QueryScanNoService instance = QueryScanNoService.getInstance();
        try {
            // Each pass refreshes the queue, claims a batch and downloads it, and stops only when
            // a batch comes back empty, the switch is closed, or the end time is reached.
            do {

                instance.refreshImageLog();

                List<MigrationImageLogBean> logList = executeMigrationImage();
                if (logList.size() == 0) {
                    logger.info("【数据迁移】无数据，不处理");
                    return;
                }
                executeDown(logList);
                instance.refreshAllSuccess();
            } while (!MigrationImageUtils.isClosed() && !MigrationImageUtils.isEndTime(executeDate));
        } catch (Exception e) {
            // Any failure escaping a pass ends the whole run and is only logged.
            logger.info("【数据迁移】执行报错，最外层报错，日志信息：{}", e);
        }
    }

    /**
     * 先进行拉取的操作
     *
     * @param logList 日志
     */
    public void executeDown(List<MigrationImageLogBean> logList) {
        try {
            ConfigBean config = MigrationImageUtils.getUrlConfig();
            for (MigrationImageLogBean log : logList) {
                List<MigrationImageLogItemBean> executingItem = Lists.newArrayListWithExpectedSize(log.getItemList().size());
                int count;
                try {
                    // The inner overload removes items from log.getItemList() as it submits them,
                    // so that list is empty afterwards.
                    executingItem = executeDown(log.getItemList(), log.getUuid(), log.getId(), config);
                    count = 0;
                } catch (MsgException e) {
                    // "0333" comes from the stop check in the inner overload; every log in the
                    // list, not just the current one, goes through saveErrorLog before returning.
                    if ("0333".equals(e.getErrorCode())) {
                        saveErrorLog(logList);
                        return;
                    }
                    throw e;
                }
                // The poll waits while any item lacks a final scan type "1" or "2", for at most 20
                // sleeps; with a 5-second sleep that is at most 100 seconds, after which
                // unfinished items are saved as they are.
                while (executingItem.stream().anyMatch(v -> !"1".equals(v.getScanBillType()) && !"2".equals(v.getScanBillType())) && count < 20) {
                    count++;
                    try {
                        Thread.sleep(MigrationImageUtils.getSleepSeconds() * 1000);
                    } catch (InterruptedException e) {
                        logger.info("【数据迁移】sleep报错了：{}", e);
                    }
                }
                // The log ends as "3" if any item finished with type "2", otherwise "2".
                String batchType = executingItem.stream().anyMatch(v -> "2".equals(v.getScanBillType())) ? "3" : "2";
                saveFileInfo(executingItem, log.getUuid(), log.getId(), true, batchType);
            }
        } catch (Exception e) {
            // Any other failure marks the logs through saveErrorLog; the cache cleanup below
            // repeats what saveErrorLog already does.
            logger.info("【数据迁移】全部重置，报错了：{}", e);
            saveErrorLog(logList);
            for (MigrationImageLogBean log : logList) {
                MigrationImageUtils.remove(log.getUuid());
                MigrationImageUtils.cleaDealNumCache(log.getUuid());
            }
        }
    }

    public List<MigrationImageLogItemBean> executeDown(List<MigrationImageLogItemBean> itemList, String uuid, long id, ConfigBean config) {
        List<MigrationImageLogItemBean> executingItem = Lists.newArrayListWithExpectedSize(itemList.size());
        while (itemList.size() > 0) {
            // Each submitted item is counted in the uuid's cache through addCache. When canAdd
            // refuses, the loop sleeps and then calls saveFileInfo, which releases one slot for
            // each item that has finished since the last check.
            if (MigrationImageUtils.canAdd(uuid)) {
                MigrationImageLogItemBean removeItem = itemList.remove(0);
                executingItem.add(removeItem);
                DownFileDKWSTask task = new DownFileDKWSTask(removeItem, config);
                MigrationImageUtils.addCache(uuid);
                ThreadPools.executeOnceIncludeRequestContext("InvoiceImageNotifyService", task);
            } else {
                try {
                    Thread.sleep(MigrationImageUtils.getSleepSeconds() * 1000);
                } catch (InterruptedException e) {
                    logger.info("【数据迁移】sleep报错了");
                }
                saveFileInfo(executingItem, uuid, id, false, "");
                // The stop check runs only on the waiting path, so a batch that never fills its
                // capacity is never interrupted here.
                if (MigrationImageUtils.isClosed() || MigrationImageUtils.isEndTime(executeDate)) {
                    MigrationImageUtils.remove(uuid);
                    MigrationImageUtils.cleaDealNumCache(uuid);
                    throw new MsgException("0333", "停止执行");
                }
            }
        }
        // The finished-count cache is cleared on success so the outer poll starts from zero.
        MigrationImageUtils.cleaDealNumCache(uuid);
        return executingItem;
    }

    /**
     * 保存执行日志
     *
     * @param logList 日志
     */
    private void saveErrorLog(List<MigrationImageLogBean> logList) {
        // Logs already typed "2" are left out and keep their type; every other log is set to "3".
        Object[] ids = logList.stream().filter(v -> !"2".equals(v.getType())).map(MigrationImageLogBean::getId).toArray();
        DynamicObject[] loads = BusinessDataServiceHelper.load(ids, BusinessDataServiceHelper.newDynamicObject("bds_file_migration_log").getDynamicObjectType());
        logger.info("【数据迁移】终止程序，批次号：{}，开始时间：{}，终止时间：{}", logList.stream().map(MigrationImageLogBean::getUuid).collect(Collectors.joining(",")), executeDate, new Date());
        for (DynamicObject load : loads) {
            if (!"2".equals(load.getString("type"))) {
                load.set("type", "3");
            }
        }
        SaveServiceHelper.save(loads);
        for (MigrationImageLogBean log : logList) {
            MigrationImageUtils.remove(log.getUuid());
            MigrationImageUtils.cleaDealNumCache(log.getUuid());
        }
    }


    /**
     * A final call saves every item and sets the log type. A non-final call releases capacity and
     * saves finished items only once there are more than ten.
     */
    private void saveFileInfo(List<MigrationImageLogItemBean> executingItem, String batchNo, long logId, boolean isFinal, String batchType) {
        if (isFinal) {
            MigrationImageUtils.remove(batchNo);
            save(executingItem, logId, true, batchType);
            return;
        }
        // 不超过十条，不保存
        List<MigrationImageLogItemBean> needSave = Lists.newArrayListWithExpectedSize(executingItem.size());
        int totalNum = 0;
        for (MigrationImageLogItemBean item : executingItem) {

            if (!"1".equals(item.getScanBillType()) && !"2".equals(item.getScanBillType())) {
                continue;
            }
            totalNum++;
            needSave.add(item);
        }
        // Example: the cache holds 3 and 5 items are now finished, so 2 slots are released and 5
        // is stored.
        int hasDealNum = MigrationImageUtils.getDealNumCache(batchNo);
        int dealNum = totalNum - hasDealNum;
        for (int i = 0; i < dealNum; i++) {
            MigrationImageUtils.releaseCache(batchNo);
        }
        MigrationImageUtils.putDealNumCache(totalNum, batchNo);
        // Saved items are removed from executingItem, so later polling and the final save cover
        // only the rest.
        if (needSave.size() > 10) {
            save(needSave, logId, false, batchType);
            executingItem.removeAll(needSave);
        }
    }

    private void save(List<MigrationImageLogItemBean> needSave, long logId, boolean isFinal, String batchType) {
        List<String> scanBill = needSave.stream().map(MigrationImageLogItemBean::getScanBillNo).collect(Collectors.toList());
        // Collectors.toMap throws IllegalStateException if two items share a scan bill number.
        Map<String, MigrationImageLogItemBean> scanNoAndItem = needSave.stream().collect(Collectors.toMap(MigrationImageLogItemBean::getScanBillNo, v -> v));
        QFilter scanBillQf = new QFilter("bds_file_mig_log_item.scan_bill_no", "in", Lists.newArrayList(scanBill));
        QFilter idQf = new QFilter("id", "=", logId);
        // Returns null when no log with this id has a matching item; nothing is saved then.
        DynamicObject log = BusinessDataServiceHelper.loadSingle("bds_file_migration_log", new QFilter[]{scanBillQf, idQf});
        if (log != null) {
            for (DynamicObject item : log.getDynamicObjectCollection("bds_file_mig_log_item")) {
                String scanNo = item.getString("scan_bill_no");
                MigrationImageLogItemBean itemBean = scanNoAndItem.get(scanNo);
                if (itemBean == null) {
                    continue;
                }
                // Saved beans are taken out of the caller's list.
                needSave.remove(itemBean);
                // Any scan type other than "1" is stored as "2", so unfinished items from a final
                // save are recorded as "2".
                String type = "1";
                if (!"1".equals(itemBean.getScanBillType())) {
                    type = "2";
                }
                item.set("scan_bill_type", type);
                item.set("down_file_count", itemBean.getDownFileCount());
                item.set("bdsbillid", itemBean.getBdsBillId());
                item.set("time_count", itemBean.getTimeCount());
                item.set("down_amount", itemBean.getDownAmount());
                // error_msg is cut to its first 255 characters.
                item.set("error_msg", StringUtils.substring(itemBean.getErrorMsg(), 0, 255));
                item.set("down_date", itemBean.getExecuteDate());
            }
            if (isFinal) {
                log.set("type", batchType);
            }
            SaveServiceHelper.save(new DynamicObject[]{log});
        }
    }

    /**
     * 查询未完成的迁移日志，并标记为执行中
     *
     * @return 待执行的日志
     */
    protected List<MigrationImageLogBean> executeMigrationImage() {
        QFilter executeTypeQf = new QFilter("bds_file_mig_log_item.scan_bill_type", "in", Lists.newArrayList("0", "2"));
        String amount = ImcConfigUtil.getValue("bds_config", "down_amount_max");
        // If the bds_config value down_amount_max is blank, only items with down_amount below 3
        // are picked up; a value that is not a number throws NumberFormatException.
        Integer downAmount = 3;
        if (StringUtils.isNotBlank(amount)) {
            downAmount = Integer.valueOf(amount);
        }
        QFilter downAmountQf = new QFilter("bds_file_mig_log_item.down_amount", "<", downAmount);
        // The first query fetches only ids, newest first and at most 1000; the second loads the
        // full records with their item entries.
        DynamicObject[] allNoSuccess = BusinessDataServiceHelper.load("bds_file_migration_log", "id", new QFilter[]{executeTypeQf, downAmountQf}, "id desc", 1000);
        if (allNoSuccess.length == 0) {
            return Lists.newArrayListWithExpectedSize(0);
        }
        allNoSuccess = BusinessDataServiceHelper.load(Arrays.stream(allNoSuccess).map(v -> v.get("id")).toArray(), BusinessDataServiceHelper.newDynamicObject("bds_file_migration_log").getDynamicObjectType());
        List<MigrationImageLogBean> logList = Lists.newArrayListWithExpectedSize(allNoSuccess.length);
        for (DynamicObject noSuccessBatch : allNoSuccess) {
            // Claimed logs are set to type "1" and stamped before any download starts.
            noSuccessBatch.set("type", "1");
            noSuccessBatch.set("executedate", new Date());
            logList.add(MigrationImageLogBean.get(noSuccessBatch));
        }
        SaveServiceHelper.save(allNoSuccess);
        return logList;
    }


}
