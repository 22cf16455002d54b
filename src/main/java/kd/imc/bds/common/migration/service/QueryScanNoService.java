/*
 * Builds and maintains image-migration log records in bds_file_migration_log, each holding a batch
 * of image numbers taken from billimagemaintain. refreshImageLog counts outstanding log items and,
 * while the count stays under pageCount, creates one log per 1000-image page for each date it
 * visits, stepping the date with DateUtils.getLastDayStart. refreshFilterDate does the same for an
 * explicit day range, and createExcelLog builds logs from imported rows, skipping image numbers
 * already logged. canExecute and refreshAllSuccess read and update the log "type" field that these
 * methods set to "0".
 */
package kd.imc.bds.common.migration.service;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.impl.ORMUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.UUID;

import org.apache.commons.lang3.StringUtils;

public class QueryScanNoService {
    private static Log logger = LogFactory.getLog(QueryScanNoService.class);
    /**
     * Read once at class load; used both as the outstanding-item limit in refreshImageLog and in
     * the batch-suffix check in createLog.
     */
    private static final int pageCount = MigrationImageUtils.getPageCount();
    /**
     * Page size for each billimagemaintain query and the chunk size for Excel imports.
     */
    private static final int SINGLE_BATCH_SCAN_NO_COUNT = 1000;

    /**
     * Returns a new instance on each call; the class keeps only static state, so any instance
     * behaves the same.
     */
    public static QueryScanNoService getInstance() {
        return new QueryScanNoService();
    }

    /**
     * Limits the query to a single day, from DateUtils.getDayStart up to, but not including,
     * DateUtils.getDayEnd.
     */
    public List<String> queryScanNo(Date date, int pageNo) {
        return queryScanNo(DateUtils.getDayStart(date), DateUtils.getDayEnd(date), SINGLE_BATCH_SCAN_NO_COUNT, pageNo);
    }

    public List<String> queryScanNo(Date startTime, Date endTime, int pageNo) {
        return queryScanNo(startTime, endTime, SINGLE_BATCH_SCAN_NO_COUNT, pageNo);
    }

    /**
     * Filters createtime to the half-open range [startTime, endTime) and imagestate to the
     * configured states, then returns the imagenumber values of page pageNo (count rows per page),
     * ordered by imagenumber.
     */
    private List<String> queryScanNo(Date startTime, Date endTime, int count, int pageNo) {
        QFilter startDateQf = new QFilter("createtime", ">=", startTime);
        QFilter endDateQf = new QFilter("createtime", "<", endTime);
        QFilter imageStateQf = new QFilter("imagestate", "in", getImageStatus());
        DataSet ds = ORM.create().queryDataSet("kd.imc.bds.common.migration.serviece.QueryScanNoService", "billimagemaintain", "imagenumber",
                new QFilter[]{startDateQf, endDateQf, imageStateQf},
                "id,imagenumber", count, pageNo);
        DynamicObjectCollection collection = ORMUtil.toDynamicObjectCollection(ds, "billimagemaintain");
        return collection.stream().map(v -> v.getString("imagenumber")).collect(Collectors.toList());
    }

    /**
     * Reads comma-separated states from bds_config/migration_image_state and falls back to "2"
     * when the value is null or empty; e.g. "2,4" gives ["2","4"]. Parts are not trimmed.
     */
    private List<String> getImageStatus() {
        String imageStateConfig = ImcConfigUtil.getValue("bds_config", "migration_image_state");
        if (StringUtils.isEmpty(imageStateConfig)) {
            return Lists.newArrayList("2");
        }
        return Arrays.asList(imageStateConfig.split(","));
    }

    /**
     * Returns true only when no log has type "1".
     */
    public boolean canExecute() {
        QFilter executeTypeQf = new QFilter("type", "=", "1");
        String selectProp = String.join(",", Lists.newArrayList("type", "bds_file_mig_log_item.scan_bill_type"));
        DynamicObject[] executingLog = BusinessDataServiceHelper.load("bds_file_migration_log", selectProp,
                new QFilter[]{executeTypeQf});
        if (executingLog.length == 0) {
            return true;
        }
        return false;
    }

    public  void refreshImageLog() {
        // 获取全部未执行成功日志   type in(0,3)
        QFilter executeTypeQf = new QFilter("type", "in", Lists.newArrayList("3","0"));
        String selectProp = String.join(",", Lists.newArrayList("type", "bds_file_mig_log_item.scan_bill_type"));
        DynamicObject[] allNoSuccess = BusinessDataServiceHelper.load("bds_file_migration_log", selectProp,
                new QFilter[]{executeTypeQf});
        // 统计全部未执行成功的数据条数
        int noCount = 0;
        // Type "0" logs count every item, while type "3" logs count only items whose
        // scan_bill_type is not "1"; e.g. a type-0 log with 1000 items plus a type-3 log with 1000
        // items, 600 of them "1", gives 1400.
        for (int i = 0; i < allNoSuccess.length; i++) {
            String type = allNoSuccess[i].getString("type");
            if ("0".equals(type)) {
                noCount += allNoSuccess[i].getDynamicObjectCollection("bds_file_mig_log_item").size();
            } else if ("3".equals(type)) {
                noCount += allNoSuccess[i].getDynamicObjectCollection("bds_file_mig_log_item").stream()
                        .filter(v -> !"1".equals(v.getString("scan_bill_type"))).toArray().length;
            }
        }

        // 全部未执行成功数据大于设定条数，决定不再添加
        if (noCount > pageCount) {
            logger.info("【数据迁移】剩余未处理数据：{}", noCount);
            return;
        }

        // 正常流程，决定从哪天开始新增
        QFilter qf = new QFilter("add_type", "=", "1");
        // Takes one log with add_type "1" and a non-null scan_date, using "scan_date" as the
        // order, and resumes from its scan_date.
        DynamicObject[] load = BusinessDataServiceHelper.load("bds_file_migration_log", "scan_date",
                new QFilter[]{qf, new QFilter("scan_date", "is not null", null)}, "scan_date", 1);
        Date scanDate = null;
        if (load.length > 0) {
            scanDate = load[0].getDate("scan_date");
        } else {
            // With no auto-added log yet, the walk starts at the configured start date.
            scanDate = MigrationImageUtils.getStartDate();
        }

        // 创建数据迁移日志
        // 到达本次迁移总条数时退出，或者到达指定日期时退出
        while (noCount < pageCount) {
            // A whole day is added before the limit is checked again, so noCount can pass
            // pageCount; e.g. limit 3000, noCount 2500 and a 1200-image day gives 3700 and ends
            // the loop. Days whose batches already exist add 0, so the loop moves on to the next
            // date.
            if (MigrationImageUtils.isEndDate(scanDate)) {
                return;
            }
            noCount += createNewImageInfoInLog(scanDate, "1");
            scanDate = DateUtils.getLastDayStart(scanDate);
        }
    }

    public void refreshFilterDate(String startDate, String endDate) {
        refreshFilterDate(DateUtils.parseDate("yyyy-MM-dd", startDate), DateUtils.parseDate("yyyy-MM-dd", endDate));
    }

    /**
     * 根据 start、end 刷新某时间段的所有影像号并写入日志
     *
     * @param start
     * @param end
     */
    public void refreshFilterDate(Date start, Date end) {
        // The condition holds while compareTo returns zero or less, so the end day itself is
        // included: start at day A and end at day C gives logs for A, B and C, all with add_type
        // "2".
        for (; start.compareTo(end) - 1 < 0; start = DateUtils.getNextDayStart(start)) {
            createNewImageInfoInLog(start, "2");
        }
    }

    /**
     * 根据 date 创建一天内的影像号迁移日志
     *
     * @param scanDate
     * @return 新增影像号个数
     */
    private int createNewImageInfoInLog(Date scanDate, String addType) {
        int count = 0;
        int pageNo = 0;
        List<String> scanNos = null;
        // The pageNo == 0 clause makes the loop run at least once, so a day with no images still
        // gets an empty log; later pages are written until a query returns nothing, and that empty
        // page is not written.
        while ((scanNos = queryScanNo(scanDate, pageNo)).size() > 0 || pageNo == 0) {
            count += createLog(scanDate, pageNo, scanNos,false, addType);
            pageNo++;
        }
        return count;
    }

    /**
     * 写入数据迁移日志，已存在同批次号时直接覆盖更新
     *
     * @param scanDate
     * @param pageNo
     * @param scanNos
     * @return 写入的影像号数量
     */
    private int createLog(Date scanDate, int pageNo, List<String> scanNos, String addType) {
        // Passes isNew as true, so an existing batch with the same number is deleted and rewritten
        // instead of skipped.
        return createLog(scanDate, pageNo, scanNos, true, addType);
    }
    private int createLog(Date scanDate, int pageNo, List<String> scanNos,Boolean isNew,String addType) {
        // The batch number is the scan date as yyyyMMdd; "_pageNo" is appended for later pages, or
        // for page 0 when it holds exactly pageCount numbers. E.g. page 2 gives "yyyyMMdd_2".
        // Pages hold up to 1000 numbers, while this check compares against pageCount.
        String batchNo = DateUtils.format(scanDate, "yyyyMMdd");
        if (pageNo != 0 || scanNos.size() == pageCount) {
            batchNo += "_" + pageNo;
        }
        DynamicObject[] ids = BusinessDataServiceHelper.load("bds_file_migration_log", "id",
                new QFilter[]{new QFilter("uuid", "=", batchNo)});
        // When isNew is false, an existing batch is left untouched and 0 is returned; otherwise
        // every log row with that uuid is deleted before the new one is built.
        if (ids.length > 0) {
            if(!isNew){
                // 正常加载
                logger.info("【数据迁移】已存在本批次：{}",batchNo);
                return 0;
            }
            DeleteServiceHelper.delete(ids[0].getDynamicObjectType(), Arrays.stream(ids).map(v -> v.get("id")).toArray());
        }

        DynamicObject fileMigrationLog = BusinessDataServiceHelper.newDynamicObject("bds_file_migration_log");
        fileMigrationLog.set("createdate", new Date());
        fileMigrationLog.set("uuid", batchNo);
        fileMigrationLog.set("scan_date", scanDate);
        // New logs start as type "0" with every item at scan_bill_type "0", which refreshImageLog
        // then counts as outstanding.
        fileMigrationLog.set("type", "0");
        fileMigrationLog.set("add_type", addType);
        DynamicObjectCollection fileMigLogItemColl = fileMigrationLog.getDynamicObjectCollection("bds_file_mig_log_item");
        for (int i = 0; i < scanNos.size(); i++) {
            DynamicObject fileMigLogItem = fileMigLogItemColl.addNew();
            fileMigLogItem.set("scan_bill_no", scanNos.get(i));
            fileMigLogItem.set("scan_bill_type", "0");
        }
        fileMigrationLog.set("image_count", scanNos.size());
        SaveServiceHelper.save(new DynamicObject[]{fileMigrationLog});
        return scanNos.size();
    }

    /**
     * Deletes earlier logs for the same importFileId first, so re-importing a file replaces them.
     * Because this delete runs before the existence lookup, the file's own earlier entries are not
     * treated as already logged.
     */
    public void createExcelLog(String fileName, List<Map<String, String>> allScansNos, Long importFileId) {
        DynamicObject[] ids = BusinessDataServiceHelper.load("bds_file_migration_log", "id",
                new QFilter[]{new QFilter("import_file", "=", importFileId)});
        if (ids.length > 0) {
            DeleteServiceHelper.delete(ids[0].getDynamicObjectType(), Arrays.stream(ids).map(v -> v.get("id")).toArray());
        }
        List<String> scanNoList = allScansNos.stream().map(map -> map.get("imageNo")).collect(Collectors.toList());
        // Finds image numbers already present in any remaining log, whatever its source, so they
        // are left out of the new batches.
        DynamicObject[] exist = BusinessDataServiceHelper.load("bds_file_migration_log", "bds_file_mig_log_item.scan_bill_no",
                new QFilter[]{new QFilter("bds_file_mig_log_item.scan_bill_no", "in", scanNoList)});
        Set<String> existScanNos = Arrays.stream(exist)
                .map(v -> v.getDynamicObjectCollection("bds_file_mig_log_item"))
                .flatMap(Collection::stream)
                .map(v -> v.getString("scan_bill_no")).collect(Collectors.toSet());
        int count = allScansNos.size();
        // Splits the rows into chunks of 1000; e.g. 2500 rows give [0,1000), [1000,2000) and
        // [2000,2500), so three logs. Filtering can leave a log with fewer items, or none, and
        // duplicates within the import itself are kept.
        List<DynamicObject> migLogList = Lists.newArrayListWithExpectedSize(count / SINGLE_BATCH_SCAN_NO_COUNT + 1);
        for (int i = 0; i * SINGLE_BATCH_SCAN_NO_COUNT < count; i++) {
            int fromIndex = i * SINGLE_BATCH_SCAN_NO_COUNT;
            int toIndex = fromIndex + SINGLE_BATCH_SCAN_NO_COUNT;
            toIndex = toIndex > count ? count : toIndex;
            List<Map<String, String>> subRecord = allScansNos.subList(fromIndex, toIndex);
            List<Map<String, String>> record = removeExistScanNos(subRecord, existScanNos);

            DynamicObject fileMigrationLog = BusinessDataServiceHelper.newDynamicObject("bds_file_migration_log");
            migLogList.add(fileMigrationLog);
            fileMigrationLog.set("createdate", new Date());
            // Import batches use fileName plus UUID.getBatchNo() as uuid, unlike the date-based
            // batch numbers written by createLog.
            fileMigrationLog.set("uuid", fileName + "_" + UUID.getBatchNo());
            fileMigrationLog.set("type", "0");
            fileMigrationLog.set("add_type", "1");
            fileMigrationLog.set("import_file", importFileId);
            DynamicObjectCollection fileMigLogItemColl = fileMigrationLog.getDynamicObjectCollection("bds_file_mig_log_item");
            for (int j = 0; j < record.size(); j++) {
                DynamicObject fileMigLogItem = fileMigLogItemColl.addNew();
                fileMigLogItem.set("scan_bill_no", record.get(j).get("imageNo"));
                fileMigLogItem.set("org_no", record.get(j).get("orgNo"));
                fileMigLogItem.set("scan_bill_type", "0");
            }
            fileMigrationLog.set("image_count", record.size());
        }
        // All chunk logs are saved together in one call.
        SaveServiceHelper.save(migLogList.toArray(new DynamicObject[0]));
    }

    /**
     * Returns the input list itself when the set is empty; otherwise returns a new list, in the
     * original order, without rows whose "imageNo" is in the set.
     */
    public List<Map<String, String>> removeExistScanNos(List<Map<String, String>> record, Set<String> existScanNos) {
        if (CollectionUtils.isEmpty(existScanNos)) {
            return record;
        }
        Iterator<Map<String, String>> iterator = record.iterator();
        List<Map<String, String>> resultList = new ArrayList<>();
        while (iterator.hasNext()) {
            Map<String, String> map = iterator.next();
            if (!existScanNos.contains(map.get("imageNo"))) {
                resultList.add(map);
            }
        }
        return resultList;
    }

    /**
     * Takes up to 1000 type "3" logs in descending id order and sets type "2" on those with no
     * items or with every item at scan_bill_type "1". All loaded logs are then saved in one call,
     * including unchanged ones.
     */
    public void refreshAllSuccess() {
        QFilter qf = new QFilter("type", "=", "3");
        DynamicObject[] allNoSuccess = BusinessDataServiceHelper.load("bds_file_migration_log", "id",
                new QFilter[]{qf}, "id desc", 1000);
        // The first load fetches only ids, so the logs are reloaded with the full type to obtain
        // their item entries.
        allNoSuccess = BusinessDataServiceHelper.load(Arrays.stream(allNoSuccess).map(v -> v.get("id")).toArray(), BusinessDataServiceHelper.newDynamicObject("bds_file_migration_log").getDynamicObjectType());
        for (DynamicObject noSuccessBatch : allNoSuccess) {
            DynamicObjectCollection items = noSuccessBatch.getDynamicObjectCollection("bds_file_mig_log_item");
            if (items == null || items.isEmpty()) {
                noSuccessBatch.set("type", "2");
                continue;
            }
            boolean allSuccess = items.stream().allMatch(v -> StringUtils.equals(v.getString("scan_bill_type"), "1"));
            if (allSuccess) {
                noSuccessBatch.set("type", "2");
            }
        }
        SaveServiceHelper.save(allNoSuccess);
    }
}
