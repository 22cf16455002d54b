/*
 * Runs one migration batch in the background. It takes a lock named after the batch number, loads
 * the batch record and its data source, gets an access token and then posts paged data requests.
 * Each returned page is mapped onto bds_bill and bds_file records, with per-bill and per-file
 * migration log records kept alongside, using the data source's field mappings. When paging ends,
 * the page totals are written back to the batch record. The batch number given at construction is
 * the only instance state, and every query and log record is keyed by it.
 */
package kd.imc.bds.common.migration.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.NewMigrationConstant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.HttpUtil;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * Meant to run on a worker thread. A single instance handles exactly one batch number, and the
 * lock in run makes a second concurrent run of the same batch return without doing anything.
 */
public class AsynMigrationData implements Runnable {

    private static final Log logger = LogFactory.getLog(AsynMigrationData.class);

    /**
     * Source code written to the resource field of bds_bill records this class creates. The same
     * code is used to find existing records, so a re-run updates a bill instead of adding a
     * duplicate.
     */
    private static final String MIGRATION_RESOURCE = "9";

    /**
     * 迁移批次号
     */
    private String batchNo;

    public AsynMigrationData(String batchNo) {
        this.batchNo = batchNo;
    }

    @Override
    public void run() {
        // The lock name embeds the batch number, so only runs of the same batch exclude each
        // other. tryLock does not wait, and try-with-resources releases the lock on every exit
        // path, including the early returns below.
        try (DLock lock = DLock.create("BdsAsynMigration-" + batchNo);) {
            logger.info("影像数据迁移-开始迁移批次号" + this.batchNo + "数据");
            if (!lock.tryLock()) {
                logger.info("影像数据迁移-批次号" + this.batchNo + "正在处理中，请稍后再试");
                return;
            }
            try {
                // Loads the batch by its billno and uses the first row. The fields listed are the
                // ones read here, set by setFailedStatus, or set by the count update at the end.
                DynamicObject[] batchObjs = BusinessDataServiceHelper.load("bds_migration_batch",
                        "data_source, syn_status, syn_log, syn_log_tag, syn_start, syn_end, billno, "
                                + "total_bill_count, syned_bill_count, unsyned_bill_count, "
                                + "running_status",
                        new QFilter[]{new QFilter("billno", "=", batchNo)});
                DynamicObject batchObj = batchObjs[0];
                DynamicObject dataSource = batchObj.getDynamicObject("data_source");
                String synStatus = batchObj.getString("syn_status");
                String synType = dataSource.getString("syn_type");
                String tokenRequestUrl = dataSource.getString("token_request_url");
                String tokenRequestParam = dataSource.getString("token_request_param");
                String requestUrl = dataSource.getString("data_request_url");
                String requestParam = dataSource.getString("data_request_param");
                // All four request settings are required. If any is empty, the batch is marked
                // failed before any network call is made.
                if (StringUtils.isEmpty(tokenRequestUrl) || StringUtils.isEmpty(tokenRequestParam) ||
                        StringUtils.isEmpty(requestUrl) || StringUtils.isEmpty(requestParam)) {
                    logger.info("影像数据迁移-批次号" + this.batchNo + "对应数据源的token或数据的请求地址，请求参数为空");
                    setFailedStatus(batchObj, "影像数据迁移-批次号" + this.batchNo + "对应数据源的token或数据的请求地址，请求参数为空");
                    return;
                }
                //优先请求token
                String token = "";
                // The token is fetched before any data request because the data URL is built from
                // it. An empty token and a thrown exception both end the run with a failed status.
                try {
                    token = MigrationService.getAccessToken(dataSource);
                    if (StringUtils.isEmpty(token)) {
                        logger.info("影像数据迁移-批次号" + this.batchNo + "请求token信息为空");
                        setFailedStatus(batchObj, "影像数据迁移-批次号" + this.batchNo + "获取token信息返回值为空");
                        return;
                    }
                } catch (Exception e) {
                    logger.info("影像数据迁移-批次号" + this.batchNo + "请求token信息报错:" + e);
                    setFailedStatus(batchObj, "影像数据迁移-批次号" + this.batchNo + "请求token信息报错:" + e);
                    return;
                }
                //获取数据
                requestUrl = MigrationService.getTokenUrl(token, dataSource);
                logger.info("影像数据迁移-批次号" + this.batchNo + "数据请求地址：" + requestUrl);
                int maxBillCount = dataSource.getInt("max_bill_count");
                Date startDate = batchObj.getDate("syn_start");
                Date endDate = batchObj.getDate("syn_end");
                String requestDefaultParam = requestParam;
                if (StringUtils.isEmpty(requestDefaultParam)) {
                    setFailedStatus(batchObj, "影像数据迁移-批次号" + this.batchNo + "未设置数据默认请求参数");
                    return;
                }
                // Fills the placeholders in the configured request body. For example, a page size
                // of 100 turns {pageSize} into "100" and {pageNo} into "1". requestDefaultParam
                // keeps its {pageNo} placeholder, so each later page is made from it with a fresh
                // page number.
                requestDefaultParam = requestDefaultParam.replace("{startDate}", DateUtils.format(startDate));
                requestDefaultParam = requestDefaultParam.replace("{endDate}", DateUtils.format(endDate));
                int currentPage = 1;
                requestDefaultParam = requestDefaultParam.replace("{pageSize}", String.valueOf(maxBillCount));
                requestParam = requestDefaultParam.replace("{pageNo}", String.valueOf(currentPage));
                int totalCount = 0;
                int synedCount = 0;
                String resultStr = "";
                try {
                    // Fetches pages until one of three things happens: a response is empty,
                    // resolveResult returns null, or a page's bill count differs from the page
                    // size. With a page size of 100 and pages of 100, 100 and 37 bills, three
                    // requests are made and totalCount ends at 237.
                    while (true) {
                        logger.info("影像数据迁移-批次号" + this.batchNo + "，数据请求地址：" + requestUrl + ",当前页码" + currentPage);
                        if ("1".equals(ImcConfigUtil.getValue("bds_config", "local_url"))) {
                           requestUrl = "http://api.example/imgsys/bill/outside/queryBillInfoByPage?access_token=YOUR_ACCESS_TOKEN";
                           requestParam = "{\"pageNo\":\"1\",\"pageSize\":\"10000\",\"startTime\":\"2024-12-1\",\"endTime\":\"2024-12-24\",\"scanStatusList\":[\"2\"]}";
                        }
                        resultStr = HttpUtil.doPostJson(requestUrl, null, null, requestParam);
                        // When the reply contains the invalid-token text, or in unit-test mode, a
                        // new token and URL are fetched and the same page is requested once more.
                        // The second reply is used whether or not it succeeds.
                        if (StringUtils.contains(resultStr, "非法的TOKEN") || BdsConfigContant.isUnitTest()) {
                            token = MigrationService.getAccessToken(dataSource);
                            requestUrl = MigrationService.getTokenUrl(token, dataSource);
                            resultStr = HttpUtil.doPostJson(requestUrl, null, null, requestParam);
                        }
                        // An empty reply marks the batch failed but only breaks the loop. The
                        // counts gathered from earlier pages are still saved after the loop.
                        if (StringUtils.isEmpty(resultStr)) {
                            logger.info("影像数据迁移-批次号" + this.batchNo + "请求返回数据为空，请求参数{}", requestParam);
                            setFailedStatus(batchObj, "影像数据迁移-批次号" + this.batchNo + "请求的返回数据为空，请求参数:" + requestParam);
                            break;
                        }
                        //单据结构化
                        JSONObject billCount = resolveResult(resultStr, dataSource, batchObj, currentPage);
                        if (billCount == null || billCount.isEmpty()) {
                            logger.info("影像数据迁移失败-批次号" + this.batchNo + "请求返回数据为空，请求参数{}，单据数{}", requestParam, billCount);
                            break;
                        }
                        totalCount += billCount.getInteger("allBill");
                        synedCount += billCount.getInteger("synedBill");
                        // A page smaller than the page size is taken as the last one. When the
                        // total is an exact multiple of the page size, one extra request returns
                        // no bills and ends the loop through the null branch above.
                        if (maxBillCount != billCount.getInteger("allBill")) {
                            break;
                        }
                        currentPage++;
                        requestParam = requestDefaultParam.replace("{pageNo}", String.valueOf(currentPage));
                    }
                } catch (IOException e) {
                    logger.info("影像数据迁移-批次号" + this.batchNo + "请求返回数据报错，请求参数{},错误信息:{}", requestParam, e);
                    setFailedStatus(batchObj, "影像数据迁移-批次号" + this.batchNo + "请求参数:" + requestParam + "错误信息：" + e);
                    return;
                }
                // synedCount only counts bills whose log already showed finished, so unsyned is
                // everything else on the pages. With 237 bills and 12 already finished,
                // unsyned_bill_count becomes 225.
                batchObj.set("total_bill_count", totalCount);
                batchObj.set("syned_bill_count", synedCount);
                batchObj.set("unsyned_bill_count", totalCount - synedCount);
                SaveServiceHelper.save(new DynamicObject[]{batchObj});
            } catch (Throwable e) {
                logger.info("影像数据迁移-{}数据迁移失败:{}", batchNo, e);
                DynamicObject[] batchObjs = BusinessDataServiceHelper.load("bds_migration_batch",
                        "syn_status, syn_log_tag, running_status",
                        new QFilter[]{new QFilter("billno", "=", batchNo)});
                batchObjs[0].set("syn_status", NewMigrationConstant.SYN_STATUS_FAILED);
                batchObjs[0].set("running_status", NewMigrationConstant.RUNNING_STATUS_FINISHED);
                batchObjs[0].set("syn_log_tag", "同步失败，运行出错：" + e);
                SaveServiceHelper.save(batchObjs);
            }
        }
    }

    /**
     * 结构化单据
     *
     * @param resultStr     请求返回的数据
     * @param dataResource
     * @param batchObj
     * @param currentPage   当前页码
     * @return
     */
    private JSONObject resolveResult(String resultStr, DynamicObject dataResource, DynamicObject batchObj, int currentPage) {
        // The mapping rows on the data source decide which response keys feed which record fields.
        // Without them, nothing on the page can be mapped.
        DynamicObjectCollection dataMappings = dataResource.getDynamicObjectCollection("mapping_entity");
        if (dataMappings == null || dataMappings.isEmpty()) {
            logger.info("影像数据迁移失败-批次号" + this.batchNo + "数据源映射关系为空，数据源编号:" + dataResource.getString("number"));
            setFailedStatus(batchObj, "影像数据迁移-批次号" + this.batchNo + "数据源映射关系为空，数据源编号:" + dataResource.getString("number"));
            return null;
        }

        // Each map is keyed by target field name and holds that field's source key, optional value
        // lists and data type. The three maps hold the bill-level, image-level and file-level
        // mappings respectively.
        Map<String, Map<String, String>> billParamNames = new HashMap<>(8);
        Map<String, Map<String, String>> imageParamNames = new HashMap<>(8);
        Map<String, Map<String, String>> fileParamNames = new HashMap<>(8);
        // getMappings fills the three maps and returns the response key mapped to image_no. Bills
        // are matched by that key, so a data source with no image_no mapping fails the batch.
        String migrationImageNoParam = getMappings(dataMappings, billParamNames, imageParamNames, fileParamNames);
        if (StringUtils.isEmpty(migrationImageNoParam)) {
            logger.info("影像数据迁移失败-批次号" + this.batchNo + "数据源映射关系为空，数据源编号:" + dataResource.getString("number"));
            setFailedStatus(batchObj, "影像数据迁移-批次号" + this.batchNo + "数据源映射关系未配置影像编号，数据源编号:" + dataResource.getString("number"));
            return null;
        }
        String billParamStr = dataResource.getString("bill_param");
        JSONObject result = JSON.parseObject(resultStr);
        // bill_param is a dot path to the bill array in the response. For example, "data.list"
        // reads result.data.list.
        JSONArray billArray = getParamArray(result, billParamStr);
        if (billArray == null || billArray.isEmpty()) {
            logger.info("影像数据迁移失败-批次号" + this.batchNo + "单据信息为空");
            // An empty page after a full one only ends the paging.
            if (currentPage == 1) {
                setFailedStatus(batchObj, "影像数据迁移-批次号" + this.batchNo + "单据信息为空");
            }
            return null;
        }
        int synedCount = 0;
        // Bills with no object or no image number are skipped without being counted as finished,
        // but they are still included in allBill.
        for (int i = 0; i < billArray.size(); i++) {
            JSONObject billJson = billArray.getJSONObject(i);
            if (billJson == null) {
                logger.info("影像数据迁移-批次号" + this.batchNo + "第" + i + "个单据信息为空");
                continue;
            }
            String imageNo = billJson.getString(migrationImageNoParam);
            if (StringUtils.isEmpty(imageNo)) {
                logger.info("影像数据迁移-批次号" + this.batchNo + "第" + i + "个单据的影像编号为空");
                continue;
            }
            // A bill whose log for this batch already shows finished is not imported again, and it
            // adds to the synced count.
            if (isSynFinished(imageNo, this.batchNo)) {
                logger.info("影像数据迁移-批次号" + this.batchNo + "已全部同步成功，不再同步");
                synedCount++;
                continue;
            }
            try {
                QFilter resourceFilter = new QFilter("resource", "=", MIGRATION_RESOURCE);
                QFilter imageNoFilter = new QFilter("image_no", "=", imageNo);
                // Looks up an earlier import by source code and image number. A match is reloaded
                // in full so the mapping can update it; otherwise a new bill is created with
                // default values.
                DynamicObject billObj = QueryServiceHelper.queryOne("bds_bill", "id", new QFilter[]{resourceFilter, imageNoFilter});
                if (billObj == null) {
                    billObj = BusinessDataServiceHelper.newDynamicObject("bds_bill");
                    createDefaultBdsBill(billObj, imageNo);
                } else {
                    billObj = BusinessDataServiceHelper.loadSingle(billObj.getLong("id"), "bds_bill");
                }
                setPropValue(billObj, billParamNames, billJson, EntityMetadataCache.getDataEntityType("bds_bill"));
                // The bill is saved before any file work because the files below need its id. Save
                // returns the stored object, which replaces the local one.
                billObj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{billObj})[0];
                //发票迁移接收日志
                updateImageBillLog(imageNo, this.batchNo, null, billJson.toJSONString());
                String imageParamStr = dataResource.getString("image_param");
                JSONArray imageInfoArray = getParamArray(billJson, imageParamStr);
                //清空影像
                QFilter deleteImageFilter = new QFilter("billid", "=", billObj.getLong("id"))
                        .and(new QFilter("billno", "=", imageNo));
                logger.info("影像数据迁移-清空单据下的文件信息,影像编号{}，单据id{}",
                        imageNo, billObj.getLong("id"));
                DeleteServiceHelper.delete("bds_file", deleteImageFilter.toArray());
                //清空文件迁移日志
                QFilter deleteLogFileFilter = new QFilter("image_no", "=", imageNo)
                        .and(new QFilter("migration_batch_no", "=", this.batchNo));
                logger.info("影像数据迁移-清空迁移文件日志,影像编号{}，批次号{}",
                        imageNo, this.batchNo);
                DeleteServiceHelper.delete("bds_migration_file", deleteLogFileFilter.toArray());
                if (imageInfoArray == null || imageInfoArray.isEmpty()) {
                    continue;
                }
                // The image count is stored on the bill and saved again before the per-image
                // records are created.
                billObj.set("image_count", imageInfoArray.size());
                billObj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{billObj})[0];
                // Uses the zero-based position j as the file sequence. The mapping is applied in
                // this order: image-level fields, then file-level fields from the image object
                // (all fields), then the nested file object (non-snapshot fields), then the nested
                // snapshot object (snapshot fields only).
                for (int j = 0; j < imageInfoArray.size(); j++) {
                    DynamicObject imageObj = createDefaultBdsImage(billObj.getLong("id"), imageNo, j);
                    JSONObject imageJSON = imageInfoArray.getJSONObject(j);
                    setPropValue(imageObj, imageParamNames, imageJSON, EntityMetadataCache.getDataEntityType("bds_file"));
                    //设置文件url
                    String fileParamStr = dataResource.getString("file_param");
                    String snapshotParamStr = dataResource.getString("snapshot_param");
                    // This pass reads file-level keys straight from the image object. The nested
                    // passes below can then overwrite those fields where their objects supply a
                    // value.
                    setPropValue(imageObj, fileParamNames, imageJSON, EntityMetadataCache.getDataEntityType("bds_file"));
                    if (StringUtils.isNotEmpty(fileParamStr)) {
                        JSONObject fileJSON = imageJSON.getJSONObject(fileParamStr);
                        setPropValue(imageObj, fileParamNames, fileJSON, EntityMetadataCache.getDataEntityType("bds_file"), "2");
                    }
                    //设置快照url
                    if (StringUtils.isNotEmpty(snapshotParamStr)) {
                        JSONObject fileJSON = imageJSON.getJSONObject(snapshotParamStr);
                        setPropValue(imageObj, fileParamNames, fileJSON, EntityMetadataCache.getDataEntityType("bds_file"), "3");
                    }
                    // The file is saved before its log is created so the log can record the saved
                    // file's id.
                    imageObj = (DynamicObject) SaveServiceHelper.save(new DynamicObject[]{imageObj})[0];
                    // 发票文件迁移接收日志
                    createImageFileLog(imageNo, batchNo, imageObj);
                }
                // Writes the number of images on the bill log. It only changes a log that already
                // exists, such as the one created above.
                updateImageBillLog(imageNo, batchNo, imageInfoArray.size());
            } catch (Exception e) {
                logger.info("影像数据迁移失败-清空迁移文件日志,影像编号{}，批次号{}，错误信息{}", imageNo, this.batchNo, e);
                updateImageBillLog(imageNo, this.batchNo, imageNo.concat("结构化数据迁移失败:").concat(e.toString()), billJson.toJSONString());
            }
        }
        JSONObject billCount = new JSONObject();
        billCount.put("synedBill", synedCount);
        // allBill is the array length, including skipped entries. run compares it with the page
        // size to decide whether to request the next page.
        billCount.put("allBill", billArray.size());
        return billCount;
    }

    /**
     * 更新单据下的统计数量
     *
     * @param batchObj
     * @param successCount
     * @param failCount
     */
    private void updateBatchBillCount(DynamicObject batchObj, int successCount, int failCount) {
        batchObj.set("syned_bill_count", successCount);
        batchObj.set("unsyned_bill_count", failCount);
        SaveServiceHelper.save(new DynamicObject[]{batchObj});
    }

    /**
     * 通过.分割拿到最后一组数据
     *
     * @param result
     * @param paramStr
     * @return
     */
    private JSONArray getParamArray(JSONObject result, String paramStr) {
        // Splits the path on dots. A single segment is read directly; otherwise each segment
        // except the last must name a nested object, and the last names the array.
        String[] params = paramStr.split("\\.");
        if (params.length == 1) {
            return result.getJSONArray(paramStr);
        }
        JSONObject data = result;
        JSONArray paramArray = new JSONArray();
        for (int i = 0; i < params.length - 1; i++) {
            data = data.getJSONObject(params[i]);
        }
        paramArray = data.getJSONArray(params[params.length - 1]);
        return paramArray;
    }

    /**
     * 获取映射关系
     *
     * @param dataMappings
     * @param billParamNames
     * @param imageParamNames
     * @param fileParamNames
     */
    private String getMappings(DynamicObjectCollection dataMappings, Map<String, Map<String, String>> billParamNames, Map<String, Map<String, String>> imageParamNames, Map<String, Map<String, String>> fileParamNames) {
        //影像编号参数名称
        String migrationImageNoParam = null;
        // Each mapping row becomes a detail map filed under its target field name according to its
        // param_level. A later row for the same target replaces an earlier one, and rows with any
        // other level are ignored.
        for (DynamicObject dataMapping : dataMappings) {
            if (dataMapping == null) {
                continue;
            }
            String[] paramArray = new String[0];
            Map<String, String> mappingDetail = new HashMap<>(4);
            mappingDetail.put("migrationParamName", dataMapping.getString("migration_param_name"));
            mappingDetail.put("migrationParamValue", dataMapping.getString("migration_param_value"));
            mappingDetail.put("imageParamValue", dataMapping.getString("image_param_value"));
            mappingDetail.put("dataType", dataMapping.getString("data_type"));
            if (NewMigrationConstant.PARAM_LEVEL_BILL.equals(dataMapping.getString("param_level"))) {
                billParamNames.put(dataMapping.getString("image_param_name"), mappingDetail);
                // If several bill-level rows target image_no, the last one decides which response
                // key holds the image number.
                if ("image_no".equals(dataMapping.getString("image_param_name"))) {
                    migrationImageNoParam = dataMapping.getString("migration_param_name");
                }
            } else if (NewMigrationConstant.PARAM_LEVEL_IMAGE.equals(dataMapping.getString("param_level"))) {
                imageParamNames.put(dataMapping.getString("image_param_name"), mappingDetail);
            } else if (NewMigrationConstant.PARAM_LEVEL_FILE.equals(dataMapping.getString("param_level"))) {
                fileParamNames.put(dataMapping.getString("image_param_name"), mappingDetail);
            }
        }
        return migrationImageNoParam;
    }

    /**
     * 设置属性值
     *
     * @param billObj
     * @param paramMap
     * @param migrationJSON
     * @param mainEntityType
     */
    private void setPropValue(DynamicObject billObj, Map<String, Map<String, String>> paramMap,
                              JSONObject migrationJSON, MainEntityType mainEntityType) {
        // Type "1" applies every entry in the map, since only "2" and "3" filter out fields.
        setPropValue(billObj, paramMap, migrationJSON, mainEntityType, "1");
    }

    /**
     * 设置属性值
     *
     * @param billObj
     * @param paramMap
     * @param migrationJSON
     * @param mainEntityType
     * @param paramType      设置什么文件
     */
    private void setPropValue(DynamicObject billObj, Map<String, Map<String, String>> paramMap,
                              JSONObject migrationJSON, MainEntityType mainEntityType, String paramType) {
        // For each mapped target field, the method reads the source key, optionally translates the
        // value through paired value lists, converts it to the field's type and sets it. Empty
        // entries, filtered entries and fields absent from the object are skipped.
        for (Map.Entry<String, Map<String, String>> entry : paramMap.entrySet()) {
            if (entry == null || StringUtils.isEmpty(entry.getKey()) ||
                    entry.getValue() == null || entry.getValue().isEmpty()) {
                continue;
            }
            String imageParam = entry.getKey();
            // Type "2" leaves out snapshot_url and snapshot_name, and type "3" applies only those
            // two. This lets the nested file and snapshot objects fill separate fields from the
            // same mapping map.
            if (("2".equals(paramType) && ("snapshot_url".equals(imageParam) || "snapshot_name".equals(imageParam)))
                    || ("3".equals(paramType) && !("snapshot_url".equals(imageParam) || "snapshot_name".equals(imageParam)))) {
                continue;
            }
            String migrationParam = entry.getValue().get("migrationParamName");
            //迁移系统的参数值
            String migrationParamValue = entry.getValue().get("migrationParamValue");
            //影像系统的参数值
            String imageParamValue = entry.getValue().get("imageParamValue");
            if (!billObj.containsProperty(imageParam)) {
                continue;
            }
            // The field's declared type decides how getPropValue reads the JSON value.
            Class imagePropType = mainEntityType.getAllFields().get(imageParam).getPropertyType();
            // When both value lists are set, they are paired by position. For example, source
            // "A,B,C" with target "1,2" gives A→1 and B→2. A source value of C, or any unlisted
            // value, leaves the field unchanged, and extra target values are ignored.
            if (StringUtils.isNotEmpty(migrationParamValue) && StringUtils.isNotEmpty(imageParamValue)) {
                //影像参数值，迁移参数值
                String[] migrationValueArray = migrationParamValue.split(",");
                String[] imageValueArray = imageParamValue.split(",");
                Map<String, String> valueMapping = new HashMap<>(migrationValueArray.length);
                for (int i = 0; i < migrationValueArray.length; i++) {
                    String singleMigrationValue = migrationValueArray[i];
                    if ((i < imageValueArray.length)) {
                        valueMapping.put(singleMigrationValue, imageValueArray[i]);
                    }
                }
                //迁移系统的参数值
                String migrationValue = migrationJSON.getString(migrationParam);
                String imageValue = valueMapping.get(migrationValue);
                if (StringUtils.isEmpty(imageValue)) {
                    //找不到影像系统参数值，不更新影像系统该参数
                    logger.info("影像数据迁移-批次号" + this.batchNo + "找不到影像系统映射值，参数名：{}，迁移系统参数值:{}", migrationParam, migrationValue);
                    continue;
                }
                // The translated value is written back into the source JSON. The normal read below
                // then picks it up, and the caller's JSON object is changed too.
                migrationJSON.put(migrationParam, imageValue);
            }
            Object value = getPropValue(migrationJSON, migrationParam, imagePropType);
            // A null or empty-string value never overwrites the field, so an earlier pass or the
            // default value stays.
            if (value != null && !"".equals(value)) {
                billObj.set(imageParam, value);
            }
        }

    }

    /**
     * 查询改影像是否已经同步成功
     *
     * @param imageNo
     * @return
     */
    private boolean isSynFinished(String imageNo, String batchNo) {
        QFilter filter = new QFilter("image_no", "=", imageNo)
                .and(new QFilter("migration_batch_no", "=", batchNo));
        // Only the first log row for this image and batch is checked, and it must be in the
        // finished status.
        DynamicObjectCollection billLogs = QueryServiceHelper.query("bds_migration_bill",
                "syn_status", filter.toArray());
        if (billLogs == null || billLogs.isEmpty()) {
            return false;
        }
        String synStatus = billLogs.get(0).getString("syn_status");
        if (NewMigrationConstant.SYN_STATUS_FINISHED.equals(synStatus)) {
            return true;
        }
        return false;
    }

    /**
     * 更新影像单据迁移接受日志
     *
     * @param imageNo
     * @param batchNo
     */
    private void updateImageBillLog(String imageNo, String batchNo, int allFileCount) {
        QFilter filter = new QFilter("image_no", "=", imageNo)
                .and(new QFilter("migration_batch_no", "=", batchNo));
        // Sets the count on every log row matching this image and batch. If none exists, nothing
        // is created.
        DynamicObject[] billLogs = BusinessDataServiceHelper.load("bds_migration_bill",
                "total_file_count", filter.toArray());
        if (billLogs == null || billLogs.length == 0) {
            return;
        }
        for (DynamicObject billLog : billLogs) {
            billLog.set("total_file_count", allFileCount);
        }
        SaveServiceHelper.save(billLogs);
    }

    /**
     * 更新影像单据迁移接收日志
     *
     * @param imageNo
     * @param batchNo
     * @param synLog
     */
    private void updateImageBillLog(String imageNo, String batchNo, String synLog, String responseResult) {
        QFilter filter = new QFilter("image_no", "=", imageNo)
                .and(new QFilter("migration_batch_no", "=", batchNo));
        DynamicObject[] billLogs = BusinessDataServiceHelper.load("bds_migration_bill",
                "id,modifytime,modifier,syn_log, syn_log_tag, response_result, response_result_tag", filter.toArray());
        Long currentUser = RequestContext.get().getCurrUserId();
        if (billLogs == null || billLogs.length == 0) {
            DynamicObject billLog = BusinessDataServiceHelper.newDynamicObject("bds_migration_bill");
            billLog.set("createtime", new Date());
            billLog.set("modifytime", new Date());
            billLog.set("modifier", currentUser);
            billLog.set("creator", currentUser);
            billLog.set("syn_status", NewMigrationConstant.SYN_STATUS_WAIT);
            billLog.set("running_status", NewMigrationConstant.RUNNING_STATUS_WAIT);
            billLog.set("image_no", imageNo);
            billLog.set("migration_batch_no", batchNo);
            if (StringUtils.isNotEmpty(synLog)) {
                // The short fields keep at most the first 200 characters, and the _tag fields keep
                // the full text. A 350-character message stores characters 0 to 199 in syn_log.
                billLog.set("syn_log", synLog.length() > 200 ? synLog.substring(0, 200) : synLog);
                billLog.set("syn_log_tag", synLog);
            }
            if (StringUtils.isNotEmpty(responseResult)) {
                billLog.set("response_result", responseResult.length() > 200 ? responseResult.substring(0, 200) : responseResult);
                billLog.set("response_result_tag", responseResult);
            }
            SaveServiceHelper.save(new DynamicObject[]{billLog});
            return;
        }
        // On an existing log, only the modifier, modify time and the log text (when given) change.
        // The response text passed in is not stored on this path.
        billLogs[0].set("modifytime", new Date());
        billLogs[0].set("modifier", RequestContext.get().getCurrUserId());
        if (StringUtils.isNotEmpty(synLog)) {
            billLogs[0].set("syn_log_tag", synLog);
            billLogs[0].set("syn_log", synLog.length() > 200 ? synLog.substring(0, 200) : synLog);
        }
        SaveServiceHelper.save(billLogs);
    }

    /**
     * 创建影像文件迁移接收日志
     *
     * @param imageNo
     * @param batchNo
     * @param imageObj
     */
    private void createImageFileLog(String imageNo, String batchNo, DynamicObject imageObj) {
        // Creates one log per saved file in the download-waiting status. It copies the file's
        // URLs, size, name and hash, stores compress_url as icon_url and file_hash as
        // original_file_hash.
        String fileUrl = imageObj.getString("file_url");
        Long currentUser = RequestContext.get().getCurrUserId();
        DynamicObject fileLog = BusinessDataServiceHelper.newDynamicObject("bds_migration_file");
        fileLog.set("createtime", new Date());
        fileLog.set("modifytime", new Date());
        fileLog.set("modifier", currentUser);
        fileLog.set("creator", currentUser);
        fileLog.set("download_status", NewMigrationConstant.DOWNLOAD_WAITING_STATUS);
        fileLog.set("file_url", fileUrl);
        fileLog.set("snapshot_url", imageObj.getString("snapshot_url"));
        fileLog.set("icon_url", imageObj.getString("compress_url"));
        fileLog.set("image_no", imageNo);
        fileLog.set("migration_batch_no", batchNo);
        fileLog.set("image_file_id", imageObj.getLong("id"));
        fileLog.set("file_size", imageObj.getLong("file_size"));
        fileLog.set("file_name", imageObj.getString("file_name"));
        fileLog.set("original_file_hash", imageObj.getString("file_hash"));
        SaveServiceHelper.save(new DynamicObject[]{fileLog});
    }

    /**
     * Reads the source key with the fastjson getter that matches the target type, and a
     * reference-type field is read as a long. Types not listed give null, so the field is left
     * alone. A conversion error is logged and also gives null.
     */
    private Object getPropValue(JSONObject migrationJSON, String migrationParam, Class imagePropType) {
        Object value = null;
        try {
            if (long.class == imagePropType || Long.class == imagePropType
                    || DynamicObject.class == imagePropType) {
                // A missing key gives null, so the field keeps the value an earlier pass set.
                value = migrationJSON.getLong(migrationParam);
            } else if (int.class == imagePropType || Integer.class == imagePropType) {
                value = migrationJSON.getInteger(migrationParam);
            } else if (boolean.class == imagePropType || Boolean.class == imagePropType) {
                value = migrationJSON.getBoolean(migrationParam);
            } else if (BigDecimal.class == imagePropType) {
                value = migrationJSON.getBigDecimal(migrationParam);
            } else if (DynamicObjectCollection.class == imagePropType) {
                logger.info("影像数据迁移-批次号" + this.batchNo + "不处理DynamicObjectCollection对象，参数名："
                        + migrationParam);
                return null;
            } else if (String.class == imagePropType) {
                value = migrationJSON.getString(migrationParam);
            } else if (Date.class == imagePropType) {
                value = migrationJSON.getDate(migrationParam);
            }
        } catch (Exception e) {
            logger.info("影像数据迁移-批次号" + this.batchNo + "参数类型转换失败，目标参数类型：{}，参数名：{}",
                    imagePropType, migrationParam);
        }
        return value;
    }

    private void synBillNos() {

    }

    private void synAllData() {

    }

    /**
     * 设置同步失败状态
     *
     * @param batchObj
     */
    private void setFailedStatus(DynamicObject batchObj, String msg) {
        // Only a batch in the waiting status is changed and saved. A batch in any other status
        // keeps its state and this message is dropped, while the message is still logged by the
        // caller.
        String oldSynStatus = batchObj.getString("syn_status");
        if (NewMigrationConstant.SYN_STATUS_WAIT.equals(oldSynStatus)) {
            batchObj.set("syn_status", NewMigrationConstant.SYN_STATUS_FAILED);
            batchObj.set("running_status", NewMigrationConstant.RUNNING_STATUS_FINISHED);
            batchObj.set("syn_log_tag", msg);
            // syn_log holds at most the first 200 characters, and syn_log_tag keeps the whole
            // message.
            if (StringUtils.isNotEmpty(msg) && msg.length() > 200) {
                batchObj.set("syn_log", msg.substring(0, 200));
            } else {
                batchObj.set("syn_log", msg);
            }
            SaveServiceHelper.save(new DynamicObject[]{batchObj});
        }
    }

    /**
     * 创建影像主体
     *
     * @param bdsBill
     * @param imageNo
     */
    private void createDefaultBdsBill(DynamicObject bdsBill, String imageNo) {
        // Defaults for a bill created by migration: the migration source code, a migrated flag,
        // the image number, a submitted image status and fixed status flags. Mapped values set
        // later can overwrite them.
        bdsBill.set("resource", MIGRATION_RESOURCE);
        bdsBill.set("migration", "1");
        bdsBill.set("image_no", imageNo);
        bdsBill.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus());
        bdsBill.set("handle_status", "7");
        bdsBill.set("scan_time", new Date());
        bdsBill.set("sign_flag", "0");
        bdsBill.set("all_e_flag", "0");
    }

    /**
     * 创建影像文件
     *
     * @param billId
     * @param imageNo
     */
    private DynamicObject createDefaultBdsImage(Long billId, String imageNo, int seq) {
        // Builds an unsaved file record with fixed defaults, linked to its bill by id and by image
        // number. The given sequence is used for both file_seq and upload_seq, and file_num comes
        // from RecognitionService.
        DynamicObject fileObj = BusinessDataServiceHelper.newDynamicObject("bds_file");
        fileObj.set("create_time", new Date());
        fileObj.set("file_collect_node", "2");
        fileObj.set("delete_status", "0");
        fileObj.set("file_seq", seq);
        fileObj.set("upload_seq", seq);
        fileObj.set("status", "submit");
        fileObj.set("deal_status", "5");
        fileObj.set("file_collect_type", "4");
        fileObj.set("billid", billId);
        fileObj.set("billno", imageNo);
        fileObj.set("image_status", BdsBillStatusEnum.STATUS_SUBMIT_ERP_SUCCESS.getStatus());
        fileObj.set("file_num", RecognitionService.getBillFileNum());
        fileObj.set("migration", "1");
        fileObj.set("resource", "AWS");
        return fileObj;
    }
}
