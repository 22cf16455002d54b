/*
 * Finds migration batches, downloads each file listed for their images, re-uploads it with a
 * snapshot, and records the progress on batch, bill, file-log, file and statistics records. The
 * scheduled execute method runs eligible batches one after another in its own thread. The manual
 * entry point checks a single batch and then hands it to a background thread. Both call the
 * per-batch method, which walks the batch's bills and calls the per-image method, which calls
 * downAndUpload for each file. Batch and bill records are flagged running before their work and
 * finished after it, and the batch and bill counters come from the per-image success counts.
 */
package kd.imc.bds.common.migration.service;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.NewMigrationConstant;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MD5;

/**
 * Extends the scheduler's AbstractTask, so execute is the entry point when run as a scheduled job;
 * the public download methods can also be called directly.
 */
public class DownMigrationFile extends AbstractTask {

    private final static Log logger = LogFactory.getLog(DownMigrationFile.class);

    /**
     * Selects batches that are neither fully synced nor running, or whose sync range spans the
     * first day of the current month, newest modifytime first. It then downloads each one
     * synchronously and stamps it finished.
     */
    @Override
    public void execute(RequestContext requestContext, Map<String, Object> param) throws KDException {
        logger.info("定时下载迁移文件开始-开始时间" + DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
        // 同步状态非完成且不在运行中的批次，或同步区间包含当月第一天的批次
        QFilter oldFilter = new QFilter("syn_status", "!=", NewMigrationConstant.SYN_STATUS_FINISHED)
            .and("running_status", "!=", NewMigrationConstant.RUNNING_STATUS_RUNNING);
        // On any day of a month this is the 1st of that month, so a batch running from the 20th of
        // the previous month to the 10th of this one matches currFilter.
        Date currDateFirst = DateUtils.getFirstDateOfMonth(new Date());
        QFilter currFilter = new QFilter("syn_start", "<=", currDateFirst).and("syn_end", ">", currDateFirst);

        // The two filters are OR-ed, so a batch matched by the date range is selected even if it
        // is already synced or flagged running.
        DynamicObject[] batchObjs = BusinessDataServiceHelper.load("bds_migration_batch", "billno, running_status, data_source, modifytime"
            , oldFilter.or(currFilter).toArray(), "modifytime desc");

        if (batchObjs == null || batchObjs.length == 0) {
            logger.info("定时下载迁移文件-无文件同步任务");
            return;
        }

        // The per-batch method catches Throwable around its body and records the failure itself,
        // so a failing batch is normally written as failed and the loop moves on.
        for (DynamicObject batchObj : batchObjs) {
            if (batchObj == null || StringUtils.isEmpty(batchObj.getString("billno"))) {
                continue;
            }

            String batchNo = batchObj.getString("billno");
            DynamicObject dataSource = batchObj.getDynamicObject("data_source");
            if (dataSource == null) {
                logger.info("定时下载迁移文件-批次号{}的数据源为空", batchNo);
                continue;
            }

            // 标记为运行中
            batchObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_RUNNING);
            // The running flag is saved before the download, so a manual call for the same batch
            // is refused while this one works, and oldFilter skips it in an overlapping scheduled
            // run.
            SaveServiceHelper.save(new DynamicObject[]{batchObj});

            // Both lists are null, so this is a full run: every bill of the batch not flagged
            // running is considered, and every file log of each image is considered.
            downloadFileByBatchNo(batchNo, dataSource, null, null);

            // 标记为运行完成
            batchObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_FINISHED);
            // The new modifytime feeds the "modifytime desc" ordering used when batches are
            // selected on the next run.
            batchObj.set("modifytime", new Date());
            SaveServiceHelper.save(new DynamicObject[]{batchObj});
        }

        logger.info("定时下载迁移文件结束-结束时间" + DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
    }

    /**
     * 手动执行指定批次的下载，下载在后台线程中异步运行
     *
     * @param batchNo 执行下载的批次号
     */
    public String downloadFileByBatchNo(String batchNo) {
        // Returns a message string in every case instead of throwing; "success" only means the
        // background task was submitted.
        logger.info("定时下载迁移文件开始-开始时间{}，批次号{}", DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"), batchNo);

        if (StringUtils.isEmpty(batchNo)) {
            logger.info("定时下载迁移文件-批次号为空");
            return "批次号为空";
        }

        // 判断是否符合运行条件，执行同步工作
        QFilter filter = new QFilter("billno", "=", batchNo);
        DynamicObject batchInfo = BusinessDataServiceHelper.loadSingle("bds_migration_batch"
            , "billno, running_status, data_source, syn_log", filter.toArray());
        if (batchInfo == null) {
            logger.info("定时下载迁移文件-批次号为空");
            return "批次号【 " + batchNo + "】数据为空";
        }

        // 不允许重复运行
        if (NewMigrationConstant.RUNNING_STATUS_RUNNING.equals(batchInfo.get("running_status"))) {
            return "批次号【" + batchNo + "】正在运行中，不允许重复运行";
        }

        DynamicObject dataSource = batchInfo.getDynamicObject("data_source");
        if (dataSource == null) {
            return "批次号【" + batchNo + "】对应数据源为空，不运行";
        }

        // 标记为运行中
        batchInfo.set("running_status", NewMigrationConstant.RUNNING_STATUS_RUNNING);
        // The flag is saved before the task is submitted, so a second call made while the task is
        // queued or running is rejected by the check above.
        SaveServiceHelper.save(new DynamicObject[]{batchInfo});

        // The batch download runs asynchronously. Its outcome is written to the batch record, not
        // returned to this caller.
        ThreadPools.executeOnceIncludeRequestContext("BdsAsyncDownloadBatchFile", () ->
            downloadFileByBatchNo(batchNo, dataSource, null, null));


        return "success";
    }

    /**
     * Records a batch-level failure. It sets the given running and sync statuses, prefixes the
     * message into syn_log_tag, and caps syn_log at 200 characters; for example, a 350-character
     * message keeps its first 200. It then releases every bill of the batch still flagged running.
     * msg is the caught Throwable here, so its toString is what gets stored.
     */
    private void updateBatchObj(String batchNo, Object msg, String runningStatus, String synStatus) {
        DynamicObject batchObj = BusinessDataServiceHelper.loadSingle("bds_migration_batch"
            , "running_status, syn_log, syn_log_tag, syn_status, syned_bill_count, modifytime, unsyned_bill_count, total_bill_count"
            , new QFilter("billno", "=", batchNo).toArray());
        batchObj.set("running_status", runningStatus);
        batchObj.set("syn_status", synStatus);
        batchObj.set("syn_log_tag", "迁移文件下载失败:" + msg);
        batchObj.set("modifytime", new Date());
        if (msg.toString().length() > 200) {
            batchObj.set("syn_log", msg.toString().substring(0, 200));
        } else {
            batchObj.set("syn_log", msg);
        }
        SaveServiceHelper.save(new DynamicObject[]{batchObj});

        // 将该批次下所有运行中的单据标记为运行完成
        QFilter qFilterBatch = new QFilter("migration_batch_no", "=", batchNo)
            .and("running_status", "=", NewMigrationConstant.RUNNING_STATUS_RUNNING);
        // Bills left flagged running would be excluded by filterRunning in later batch runs, so
        // marking them finished here lets them be picked up again.
        DynamicObject[] batchBillObjInfos = BusinessDataServiceHelper.load("bds_migration_bill",
            "modifytime, running_status, syn_log", qFilterBatch.toArray());
        if (batchBillObjInfos == null || batchBillObjInfos.length == 0) {
            return;
        }
        for (DynamicObject batchBillObjInfo : batchBillObjInfos) {
            batchBillObjInfo.set("modifytime", new Date());
            batchBillObjInfo.set("running_status", NewMigrationConstant.RUNNING_STATUS_FINISHED);
        }
        SaveServiceHelper.save(batchBillObjInfos);
    }

    /**
     * Downloads one batch. synImageNoList set means a re-push: only those images run, bills
     * already synced are not skipped, and the bill success count starts from the stored
     * syned_bill_count and is moved up or down. Without it, the count is rebuilt from zero over
     * the bills selected in this run. retryFileLogList is passed on to limit which file logs each
     * image retries.
     */
    public void downloadFileByBatchNo(String batchNo, DynamicObject dataSource, List<String> synImageNoList,
        List<Long> retryFileLogList) {
        QFilter filter = new QFilter("migration_batch_no", "=", batchNo);

        try {
            long startTime = new Date().getTime();
            logger.info("定时下载迁移文件-批次号batch:{},开始时间:{}", batchNo, DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));

            // In a full run this counts finished bills, both those already synced and those
            // completed now. The total is compared with total_bill_count at the end.
            int successBillCount = 0;
            QFilter filterRunning = new QFilter("running_status", "!="
                , NewMigrationConstant.RUNNING_STATUS_RUNNING);

            // 只运行当前传入的影像编号(影像重推时传入的是重推的影像编号列表)
            if (!CollectionUtils.isEmpty(synImageNoList)) {
                filter.and("image_no", "in", synImageNoList);

                // 关联的批次成功的单据数量
                QFilter batchFilter = new QFilter("billno", "=", batchNo);
                DynamicObject batchObj = QueryServiceHelper.queryOne("bds_migration_batch",
                        "syn_status, syned_bill_count", batchFilter.toArray());
                if (batchObj != null) {
                    // Example for a re-push: stored count 8; a previously synced bill that now
                    // falls short brings it to 7; a previously failed bill that now fully succeeds
                    // brings it to 9.
                    successBillCount = batchObj.getInt("syned_bill_count");
                }
            }

            DynamicObject[] billObjs = BusinessDataServiceHelper.load("bds_migration_bill",
                "image_no, syned_file_count, total_file_count , unsyned_file_count, syn_status, running_status, syn_log, syn_log_tag, retry_times, modifier, modifytime"
                , new QFilter[]{filter, filterRunning});
            // When no bill qualifies, only running_status is reset; syn_status and the counters
            // keep their earlier values.
            if (billObjs == null || billObjs.length == 0) {
                logger.info("定时下载迁移文件-批次号:{},该批次无需要同步的影像", batchNo);
                DynamicObject emptyBatchObj = BusinessDataServiceHelper.loadSingle("bds_migration_batch",
                    "running_status", new QFilter("billno", "=", batchNo).toArray());
                emptyBatchObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_FINISHED);
                SaveServiceHelper.save(new DynamicObject[]{emptyBatchObj});
                return;
            }

            // A value of 0 falls back to 3. Because the skip test is retry_times > limit, a bill
            // with the default runs at retry counts 0 through 3, which is four attempts, and is
            // skipped once it reaches 4.
            int dataSourceMaxRetryTimes = dataSource.getInt("max_retry_times");
            if (dataSourceMaxRetryTimes == 0) {
                dataSourceMaxRetryTimes = 3;
            }

            // Statistics are kept in one record per batch number and are created on first use.
            DynamicObject statisticsObj = BusinessDataServiceHelper.loadSingle(
                "bds_migration_statistics", "file_count, bill_count, all_file_size, createdate, modifydate, creater, modifier, migration_batch_no",
                new QFilter("migration_batch_no", "=", batchNo).toArray());
            // 不存在则新增，一个批次号仅统计一次
            if (statisticsObj == null) {
                statisticsObj = BusinessDataServiceHelper.newDynamicObject("bds_migration_statistics");
                statisticsObj.set("createdate", new Date());
                statisticsObj.set("creater", RequestContext.get().getCurrUserId());
                statisticsObj.set("migration_batch_no", batchNo);
            }
            // The instance returned by save replaces the local one. All file and bill increments
            // made later go onto that saved record.
            statisticsObj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{statisticsObj})[0];

            for (DynamicObject billObj : billObjs) {
                if (billObj == null) {
                    continue;
                }

                // 非重推时，跳过已同步完成或超过最大重试次数的单据
                String oldSynStatus = billObj.getString("syn_status");
                if (CollectionUtils.isEmpty(synImageNoList)) {
                    if (NewMigrationConstant.SYN_STATUS_FINISHED.equals(oldSynStatus)) {
                        billObj.set("syn_log_tag", "当前单据已全部同步成功，不再重新同步");
                        logger.info("定时下载迁移文件-批次号batch:{},影像编号{},已同步成功，不再重新同步",
                            batchNo, billObj.getString("image_no"));
                        // Bills synced in earlier runs still count toward the batch total here, or
                        // a fully migrated batch could never reach total_bill_count.
                        successBillCount++;
                        continue;
                    }

                    // 单据的失败次数不能大于dataSource的maxReTryTimes
                    if (billObj.getInt("retry_times") > dataSourceMaxRetryTimes) {
                        billObj.set("syn_log", "当前单据同步次数已超过数据源配置的最大重试次数"
                            + billObj.getInt("retry_times") + "，不再重新同步");
                        continue;
                    }
                }

                // 标记运行中
                billObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_RUNNING);
                // Saved as running before its download, so filterRunning excludes this bill from
                // any other batch run that loads bills meanwhile.
                SaveServiceHelper.save(new DynamicObject[]{billObj});
                String imageNo = billObj.getString("image_no");
                int successFileCount = 0;
                try {
                    // An exception leaves successFileCount at 0 and keeps its message in
                    // syn_log_tag, so the bill is graded below as failed, or as finished if it has
                    // no files.
                    successFileCount = downloadFileByImageNo(imageNo, dataSource, billObj, statisticsObj, retryFileLogList);
                } catch (Exception ex) {
                    logger.error(ex);
                    billObj.set("syn_log_tag", ex.getMessage());
                }

                int totalFileCount = billObj.getInt("total_file_count");
                billObj.set("syned_file_count", successFileCount);
                // Example: total 5 and success 3 gives unsynced 2, status part-finished, and
                // retry_times one higher.
                billObj.set("unsyned_file_count", billObj.getInt("total_file_count") - successFileCount);

                // If total_file_count is 0 and nothing succeeded, this first branch applies and
                // the bill is graded finished.
                if (successFileCount == totalFileCount) {
                    statisticsObj.set("bill_count", statisticsObj.getInt("bill_count") + 1);

                    // A re-pushed bill that was already synced and still fully succeeds is already
                    // in the stored count, so it is saved without incrementing, which avoids
                    // counting it twice.
                    if (!CollectionUtils.isEmpty(synImageNoList) && NewMigrationConstant.SYN_STATUS_FINISHED.equals(oldSynStatus)) {
                        billObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_FINISHED);
                        SaveServiceHelper.save(new DynamicObject[]{billObj});
                        continue;
                    }
                    billObj.set("syn_status", NewMigrationConstant.SYN_STATUS_FINISHED);
                    successBillCount++;
                } else if (successFileCount == 0) {
                    billObj.set("syn_status", NewMigrationConstant.SYN_STATUS_FAILED);
                    billObj.set("retry_times", billObj.getInt("retry_times") + 1);
                } else {
                    billObj.set("syn_status", NewMigrationConstant.SYN_STATUS_PART_FINISHED);
                    billObj.set("retry_times", billObj.getInt("retry_times") + 1);
                }

                // 这里进行对成功单据数量的处理，若是重新同步失败，则成功单据数量减一
                if (!CollectionUtils.isEmpty(synImageNoList) && successFileCount != totalFileCount
                    && NewMigrationConstant.SYN_STATUS_FINISHED.equals(oldSynStatus)) {
                    // A re-pushed bill that was synced before but now falls short is taken out of
                    // the stored success count.
                    successBillCount--;
                }

                billObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_FINISHED);
                billObj.set("modifytime", new Date());
                billObj.set("modifier", RequestContext.get().getCurrUserId());
                SaveServiceHelper.save(new DynamicObject[]{billObj});
            }
            logger.info("定时下载迁移文件-批次号batch:{},结束时间:{}", batchNo, DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"));
            statisticsObj.set("modifydate", new Date());
            statisticsObj.set("modifier", RequestContext.get().getCurrUserId());
            // File counts and sizes added by the per-image method stay in memory until this single
            // save after all bills.
            SaveServiceHelper.save(new DynamicObject[]{statisticsObj});

            // 更新批次的状态
            DynamicObject batchObj = BusinessDataServiceHelper.loadSingle("bds_migration_batch",
                "running_status, syn_status, syn_log, syned_bill_count, unsyned_bill_count, total_bill_count",
                new QFilter("billno", "=", batchNo).toArray());
            batchObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_FINISHED);

            int billCount = batchObj.getInt("total_bill_count");
            // Example: total 10 with 10 successes gives finished with syn_log cleared; 0 successes
            // gives failed; 6 gives part-finished with unsynced 4.
            if (billCount == successBillCount) {
                batchObj.set("syn_status", NewMigrationConstant.SYN_STATUS_FINISHED);
                batchObj.set("syn_log", "");
            } else if (successBillCount == 0) {
                batchObj.set("syn_status", NewMigrationConstant.SYN_STATUS_FAILED);
            } else {
                batchObj.set("syn_status", NewMigrationConstant.SYN_STATUS_PART_FINISHED);
            }
            batchObj.set("syned_bill_count", successBillCount);
            batchObj.set("unsyned_bill_count", billCount - successBillCount);
            SaveServiceHelper.save(new DynamicObject[]{batchObj});
            logger.info("定时下载迁移文件结束-批次号batch:{},结束时间:{},耗时：{}s", batchNo, DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"), (new Date().getTime() - startTime) / 1000);
        } catch (Throwable e) {
            // Any Throwable in the batch run, including an Error, ends here and is written through
            // updateBatchObj as finished running but failed sync.
            logger.info("定时下载迁移文件结束-批次号batch:{},下载失败：", batchNo, e);
            updateBatchObj(batchNo, e, NewMigrationConstant.RUNNING_STATUS_FINISHED, NewMigrationConstant.SYN_STATUS_FAILED);
        }
    }

    /**
     * 下载单个影像编号关联的文件，返回成功下载的文件数量
     *
     * @param imageNo 影像编号
     */
    public int downloadFileByImageNo(String imageNo, DynamicObject dataSource, DynamicObject migrationObj, DynamicObject staticsObj,
        List<Long> retryFileLogList) {

        if (StringUtils.isEmpty(imageNo)) {
            logger.info("定时下载迁移文件-影像编号为空");
            migrationObj.set("syn_log", "影像编号为空");
            return 0;
        }

        Date startTime = new Date();
        int successCount = 0;
        logger.info("定时下载迁移文件-影像编号{}，开始时间{}", imageNo, DateUtils.format(startTime, "yyyy-MM-dd HH:mm:ss.SSS"));

        // 影像编号关联的下载日志
        QFilter filter = new QFilter("image_no", "=", imageNo);

        // On a retry only the listed logs are loaded, and the count starts from the bill's stored
        // syned_file_count. A retried file adds 1 only if it was not already a success, and a
        // former success that now fails subtracts 1; for example, stored 4 of 5 with the one
        // failed file now succeeding gives 5.
        if (!CollectionUtils.isEmpty(retryFileLogList)) {
            filter.and("id", "in", retryFileLogList);
            successCount = migrationObj.getInt("syned_file_count");
        }

        DynamicObject[] fileLogObjs = BusinessDataServiceHelper.load("bds_migration_file",
            "file_url, snapshot_url, icon_url, image_file_id, download_status," +
                "request_result, request_result_tag, modifytime", filter.toArray());
        // Returning 0 grades the bill as failed, unless its total_file_count is also 0.
        if (fileLogObjs == null || fileLogObjs.length == 0) {
            logger.info("定时下载迁移文件-影像编号的{}文件数据为空", imageNo);
            migrationObj.set("syn_log", "当前影像编号的文件数据为空");
            return 0;
        }

        Long userId = RequestContext.get().getCurrUserId();
        String fileRequestUrl = dataSource.getString("file_request_url");
        String token = "";
        // A token is fetched only when a request URL template is configured; otherwise file_url is
        // used as the download address itself.
        if (StringUtils.isNotEmpty(fileRequestUrl)) {
            // 数据源配置了文件请求地址时，先获取访问token
            try {
                token = MigrationService.getAccessToken(dataSource);
            } catch (IOException e) {
                logger.info("定时下载迁移文件-影像编号的{}获取token信息报错。{}", imageNo, e);
                migrationObj.set("syn_log", "获取token信息报错" + e.getMessage());
                migrationObj.set("syn_log_tag", "获取token信息报错:" + e);
                // The stored count is returned, so a token failure leaves the bill's file counts
                // unchanged instead of dropping them to zero.
                return migrationObj.getInt("syned_file_count");
            }
            if (StringUtils.isEmpty(token)) {
                logger.info("定时下载迁移文件-影像编号的{},token信息为空", imageNo);
                migrationObj.set("syn_log", "token信息为空");
                return migrationObj.getInt("syned_file_count");
            }
        }

        for (DynamicObject fileLog : fileLogObjs) {
            String fileUrl = fileLog.getString("file_url");
            // 快照地址
            String snapshotFileUrl = fileLog.getString("snapshot_url");
            if (StringUtils.isNotEmpty(fileRequestUrl)) {
                // 按数据源配置的请求地址模板拼接下载地址
                fileUrl = fileRequestUrl.replace("{token}", token).replace("{fileid}", fileUrl);
                if (StringUtils.isNotEmpty(snapshotFileUrl)) {
                    snapshotFileUrl = fileRequestUrl.replace("{token}", token).replace("{fileid}", snapshotFileUrl);
                }
            }

            long imageFileId = fileLog.getLong("image_file_id");

            String downloadStatus = fileLog.getString("download_status");

            // An id of 0 counts as missing without a query. Without a bds_file record there is
            // nothing to write the new paths to, so the file is marked failed.
            boolean existImageFile = imageFileId != 0 && QueryServiceHelper.exists("bds_file", imageFileId);
            if (!existImageFile) {
                fileLog.set("download_status", NewMigrationConstant.DOWNLOAD_FAILED_STATUS);
                fileLog.set("request_result", "找不到id为" + imageFileId + "的影像文件");
                logger.info("定时下载迁移文件-影像编号的{}，找不到id为{}的影像文件", imageNo, imageFileId);

                // 重推时原本下载成功的文件，成功数量减一
                if (!CollectionUtils.isEmpty(retryFileLogList) && NewMigrationConstant.DOWNLOAD_SUCCESS_STATUS.equals(downloadStatus)) {
                    successCount--;
                }
                continue;
            }

            DynamicObject imageFileObj = BusinessDataServiceHelper.loadSingle(imageFileId, "bds_file");

            downloadStatus = fileLog.getString("download_status");
            // Unless config migration_file_all_down is "1", a file already marked successful is
            // counted and not downloaded again in a normal run; retries always download again.
            boolean skipDownloaded = !"1".equals(ImcConfigUtil.getValue("bds_config", "migration_file_all_down"));
            if (skipDownloaded && CollectionUtils.isEmpty(retryFileLogList) && NewMigrationConstant.DOWNLOAD_SUCCESS_STATUS.equals(downloadStatus)) {
                fileLog.set("request_result", "影像文件下载成功，不再重复下载");
                successCount++;
                continue;
            }

            // 获取该单据的文件类型，pdf另存一份到pdf上
            String fileType = imageFileObj.getString("file_suffix");
            String oldFileName = imageFileObj.getString("file_name");
            // Only the exact suffixes "pdf" and "PDF" get PDF handling; "Pdf" does not.
            boolean pdf = "pdf".equals(fileType) || "PDF".equals(fileType);

            // A blank name is replaced by the MD5 hex of the final download URL, so the same URL
            // always yields the same name.
            if(oldFileName==null || StringUtils.isEmpty(oldFileName.trim())){
                oldFileName = MD5.md5Hex(fileUrl);
            }
            // The upload name is "<imageFileId>/<name>", for example "1001/a.pdf". The file log is
            // passed so that an exception during the transfer is recorded on it.
            JSONObject fileInfo = downAndUpload(fileUrl, imageFileId + "/" +oldFileName, fileLog);
            if (fileInfo == null || fileInfo.isEmpty() || StringUtils.isEmpty("filePath")) {
                // A null or empty result marks this file failed and counts it as a failure.
                fileLog.set("download_status", NewMigrationConstant.DOWNLOAD_FAILED_STATUS);
                fileLog.set("request_result", "影像编号为".concat(imageNo).concat("的影像文件:").concat(fileUrl).concat("返回地址为空，文件类型")
                    .concat(fileInfo == null ? "" : fileInfo.getString("file_type")).concat("不支持"));
                logger.info("定时下载迁移文件-影像编号的{}，返回地址信息为空，", imageNo, fileInfo == null ? "" : fileInfo.toJSONString());

                // 重推时原本下载成功的文件，成功数量减一
                if (!CollectionUtils.isEmpty(retryFileLogList) && NewMigrationConstant.DOWNLOAD_SUCCESS_STATUS.equals(downloadStatus)) {
                    successCount--;
                }
                continue;
            }

            logger.info("定时下载迁移文件-影像编号的{}，返回地址信息:{}", imageNo, fileInfo.toJSONString());
            String migFilePath = fileInfo.getString("filePath");
            String fileName = fileInfo.getString("fileName");
            if(StringUtils.isBlank(oldFileName)){
                oldFileName = fileName;
            }

            // Without a stored snapshot name, one is built from FileUtils.getMainName of the file
            // name plus "_s.jpg".
            String snapshotName = imageFileObj.getString("snapshot_name");
            if (StringUtils.isEmpty(snapshotName)) {
                snapshotName = FileUtils.getMainName(oldFileName).concat("_s.jpg");
            }
            String snapshotFilePath = "";
            // If the snapshot URL equals the file URL, the uploaded file is reused as the snapshot
            // without a second download. A separate snapshot is downloaded without the file log,
            // so its failure only leaves the path empty and does not fail the file.
            if (fileUrl.equals(snapshotFileUrl)) {
                snapshotFilePath = migFilePath;
            } else if(StringUtils.isNotEmpty(snapshotFileUrl)) { // 文件快照与文件地址不同，下载并上传快照
                JSONObject snapshotInfo = downAndUpload(snapshotFileUrl, imageFileId + "/" + snapshotName, null);
                if (snapshotInfo != null) {
                    snapshotFilePath = snapshotInfo.getString("filePath");
                }
            }

            // PDFs with no snapshot yet get one rendered from the uploaded PDF into the "copy"
            // directory.
            if (StringUtils.isEmpty(snapshotFilePath) && pdf) {
                snapshotFilePath = FileUploadUtils.pdf2imageAndUpload(migFilePath, snapshotName, FileUploadUtils.getBdsFileDir("copy") + snapshotName);
            }

            // 总文件数量
            staticsObj.set("file_count", staticsObj.getInt("file_count") + 1);
            // 文件大小总和
            staticsObj.set("all_file_size", staticsObj.getInt("all_file_size") + fileInfo.getIntValue("fileSize"));

            // The bds_file record is pointed at the re-uploaded paths. Its suffix is recomputed
            // from the name, and pdf_url is set only for PDFs.
            imageFileObj.set("file_name", oldFileName);
            imageFileObj.set("snapshot_name", snapshotName);
            imageFileObj.set("file_url", migFilePath);
            imageFileObj.set("snapshot_url", snapshotFilePath);
            if (pdf) {
                imageFileObj.set("pdf_url", migFilePath);
            }
            imageFileObj.set("file_suffix", FileUtils.getFileType(oldFileName));
            imageFileObj.set("file_hash", fileInfo.getString("fileHash"));
            imageFileObj.set("file_size", fileInfo.getIntValue("fileSize"));
            imageFileObj.set("create_time", new Date());
            imageFileObj.set("modifier", userId);
            imageFileObj.set("update_time", new Date());

            // 保存文件信息
            SaveServiceHelper.save(new DynamicObject[]{imageFileObj});

            // A normal run counts every success. A retry counts only files that were not already
            // successful, because those are already in the starting count.
            if (CollectionUtils.isEmpty(retryFileLogList)) {
                successCount++;
            } else if (!NewMigrationConstant.DOWNLOAD_SUCCESS_STATUS.equals(downloadStatus)) {
                successCount++;
            }
            fileLog.set("download_status", NewMigrationConstant.DOWNLOAD_SUCCESS_STATUS);
            fileLog.set("request_result", "");
            fileLog.set("modifytime", new Date());

        }
        logger.info("定时下载迁移文件-影像编号{}单个单据下载完成，结束时间{}，耗时：{}",
            imageNo, DateUtils.format(new Date(), "yyyy-MM-dd HH:mm:ss.SSS"), (new Date().getTime() - startTime.getTime()) / 1000);
        // All file logs are saved in one call after the loop, with the statuses and messages set
        // above.
        SaveServiceHelper.save(fileLogObjs);
        return successCount;
    }

    /**
     * 下载文件并上传，成功时返回文件信息（含filePath），失败返回null
     */
    private JSONObject downAndUpload(String urlStr, String fileName, DynamicObject fileLog) {
        InputStream inStream = null;
        try {
            // The upload succeeds only if the result carries a non-empty file_url. That value is
            // copied to the filePath key, which the callers read.
            JSONObject fileInfo = (JSONObject) FileUtils.downLoadAndUpload(urlStr, fileName, false, true);
            if (fileInfo == null || StringUtils.isEmpty(fileInfo.getString("file_url"))) {
                logger.info("定时下载迁移文件-文件上传，原地址url：{}，返回结果:{}，下载失败，请求数据不存在", urlStr, fileInfo);
                return null;
            }
            fileInfo.put("filePath", fileInfo.getString("file_url"));
            return fileInfo;
        } catch (Exception e) {
            // Snapshot downloads pass no file log, so their exceptions are only logged.
            if (fileLog != null) {
                fileLog.set("download_status", NewMigrationConstant.SYN_STATUS_FAILED);
                fileLog.set("request_result_tag", e);
            }
            logger.info("定时下载迁移文件-文件上传，url：{}，Exception：{}", urlStr, e);
        } finally {
            if (inStream != null) {
                try {
                    inStream.close();
                } catch (Exception e) {
                    fileLog.set("download_status", NewMigrationConstant.SYN_STATUS_FAILED);
                    fileLog.set("request_result_tag", e);
                    logger.info("定时下载迁移文件-输入流关闭报错。{}", e);
                }
            }
        }
        return null;
    }

    /**
     * 预留：通过file_id查询文件下载链接
     *
     * @param accessToken 文件访问token
     */
    private void getDownloadUrl(String fileId, DynamicObject dataSource, String accessToken) {

    }


}
