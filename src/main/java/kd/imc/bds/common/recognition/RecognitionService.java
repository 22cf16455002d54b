/*
 * Coordinates invoice image handling for upload batches and bills. Recognition calls are handed to
 * AbstractRecognitionService.getInstance(), either inline or on a pool thread, while mergeInvoice
 * chains consecutive files of one invoice through file_parentid. updateBillStatus,
 * supUpdateBillStatus and updateImageCount write scan fields, statuses and image counts on
 * bds_bill and rebind bds_invoice rows to the bill of their file. analysis, check and ofdConvert
 * wrap remote rim services and unwrap the "data" field of their JSON replies. Per-batch progress
 * lives in cache keys built as a prefix plus uploadBatch, updated under distributed locks and
 * dropped together by clearCache.
 */
package kd.imc.bds.common.recognition;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.ErrorCodeContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.service.LabelService;
import kd.imc.bds.common.utils.BillNoUtils;
import kd.imc.bds.common.utils.CacheHelper;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.JSONUtils;

import org.apache.commons.lang3.StringUtils;

public class RecognitionService {

    private static Log logger = LogFactory.getLog(RecognitionService.class);

    /**
     * 异步调用影像识别
     *
     * @param fileIds
     * @param uploadBatch
     * @param changeInvoice
     */
    public static void recognitionCheckAsync(List<Long> fileIds, String uploadBatch, boolean changeInvoice) {

        // Returns at once; the lambda runs recognitionCheck on a pool thread that carries the
        // caller's request context, always with needToAttach true, and its result map is
        // discarded.
        ThreadPools.executeOnceIncludeRequestContext("bds-recognitionCheckAsync", () -> recognitionCheck(fileIds, uploadBatch, true, changeInvoice));

    }

    /**
     * 发票影像识别
     *
     * @param fileIds
     * @param uploadBatch
     * @param needToAttach
     */
    public static Map<Long, String> recognitionCheck(List<Long> fileIds, String uploadBatch, boolean needToAttach, boolean changeInvoice) {
        logger.info("【影像识别开始】recognitionCheck start, fileIds={}, uploadBatch={}, needToAttach={}", JSONObject.toJSONString(fileIds),
            uploadBatch, needToAttach);
        // The four arguments travel to the delegate only as map entries under these keys, and the
        // delegate's map is returned unchanged.
        HashMap<String, Object> paramMap = new HashMap<>(4);
        paramMap.put("fileIds",fileIds);
        paramMap.put("uploadBatch",uploadBatch);
        paramMap.put("needToAttach",needToAttach);
        paramMap.put("changeInvoice",changeInvoice);
        return AbstractRecognitionService.getInstance().recognitionCheck(paramMap);
    }

    /**
     * 获取文件类型
     *
     * @param invoiceType
     * @return
     */
    public static String getFileType(Long invoiceType) {

        // Only a config whose business_type is "5" yields "invoice"; a missing config or any other
        // business_type yields "attach", so an unknown invoice type is filed as an attachment.
        DynamicObject invoiceTypeConfig = getFileTypeConfig(invoiceType);
        if (invoiceTypeConfig == null) {
            return "attach";
        }
        String businessType = invoiceTypeConfig.getString("business_type");
        if ("5".equals(businessType)) {
            return "invoice";
        }
        return "attach";
    }

    /**
     * 获取文件类型配置
     *
     * @param invoiceType
     * @return
     */
    public static DynamicObject getFileTypeConfig(Long invoiceType) {
        // Delegates unchanged to LabelService, so callers of getFileType and of this method see
        // the same config lookup.
        return LabelService.getFileTypeConfig(invoiceType);
    }

    /**
     * 合并发票
     *
     * @param invoiceObj
     *            发票检验结果
     * @param lastFileInfo
     *            上张发票的信息(首次为原数据,继续合并时为发票信息)
     * @param currentFileObj
     *            当前发票的file信息
     */
    public static boolean mergeInvoice(DynamicObject invoiceObj, JSONObject lastFileInfo, DynamicObject currentFileObj) {
        // 验证合并的数据是否齐全
        String invoiceCode = invoiceObj.getString("invoice_code");
        // The caller passes the same lastFileInfo for consecutive files, and it carries uniqueNo,
        // fileId and parentId between calls. Example: files 10, 11 and 12 with the same number and
        // code. Call one stores uniqueNo and fileId 10. Call two matches, so file 11 gets parent
        // 10 and parentId becomes 10. Call three sets file 12's parent to 10 as well, so every
        // later page points at the first file.
        String invoiceNo = invoiceObj.getString("invoice_no");
        Long invoiceType = invoiceObj.getDynamicObject("invoice_type").getLong("id");
        // Incomplete data returns false and leaves lastFileInfo as it was, so the chain built so
        // far survives for the next file.
        if (StringUtils.isEmpty(invoiceNo) || invoiceType == null || invoiceType == 0) {
            logger.info("发票自动合并识别数据不全发票代码:{},发票号码:{},发票类型:{}", invoiceCode, invoiceNo, invoiceType);
            // 数据不全中断合并
            return false;
        }
        // Types outside containCodeAndNo return true without touching the file or lastFileInfo, so
        // they neither start nor break a chain.
        if (InputInvoiceTypeEnum.containCodeAndNo(invoiceType)) {
            // 根据发票号+发票代码认定是否是同一张票
            String uniqueNo = invoiceNo.concat(invoiceCode);
            // 上次开票信息不为空并且和当前发票号不同,则不进行合并
            if (uniqueNo.equals(lastFileInfo.getString("uniqueNo"))) {
                // 同一张文件
                if (lastFileInfo.getLong("parentId") != null && lastFileInfo.getLong("parentId") != 0) {
                    // 有前合并文件id，向前合并(上上张和本张发票合并)
                    mergeInvoice(currentFileObj, lastFileInfo.getLong("parentId"));
                } else {
                    // No chain has started yet, so the previous file becomes the parent and is
                    // remembered as parentId for later pages.
                    mergeInvoice(currentFileObj, lastFileInfo.getLong("fileId"));
                    lastFileInfo.put("parentId", lastFileInfo.getLong("fileId"));
                }
            } else {
                // 不同文件,此时清空上一张合并前文件信息
                lastFileInfo.put("parentId", null);
            }
            // 替换为当前合并信息
            lastFileInfo.put("uniqueNo", uniqueNo);
            // After a match or a mismatch, the current file becomes the reference for the next
            // call.
            lastFileInfo.put("fileId", currentFileObj.getLong("id"));
        }
        // True only means the data was complete; it does not say whether a parent was set.
        return true;
    }

    /**
     * Only changes the object in memory; the caller must save fileObj for file_parentid to
     * persist.
     */
    public static void mergeInvoice(DynamicObject fileObj, Long fileParentId) {
        fileObj.set("update_time", new Date());
        fileObj.set("modifier", RequestContext.get().getCurrUserId());
        fileObj.set("file_parentid", fileParentId);
    }

    /**
     * A missing or empty setting counts as false; only the exact value "1" turns the
     * post-recognition check on.
     */
    public static boolean needCheckFlag() {
        String checkFlag = ImcConfigUtil.getValue("bds_config", "checkFlag");
        if (StringUtils.isNotEmpty(checkFlag) && "1".equals(checkFlag)) {
            return true;
        }
        return false;
    }

    /**
     * Runs synchronously with needToAttach true and changeInvoice false.
     */
    public static Map<Long, String> recognitionCheck(List<Long> fileIds, String uploadBatch) {
        return recognitionCheck(fileIds, uploadBatch, true, false);
    }

    /**
     * 修改单据状态
     *
     * @param billIdList
     * @param status
     */
    public static List<DynamicObject> updateBillStatus(Collection<Long> billIdList, String status, Long scanSpot) {
        // A null or empty id collection returns an empty list and does no query or save.
        List<DynamicObject> billList = new ArrayList<>(billIdList == null ? 0 : billIdList.size());
        if (billIdList != null && billIdList.size() > 0) {
            // 查询单据下未删除的文件
            QFilter billIdfilter = new QFilter("billid", "in", billIdList);
            QFilter deleteStatus = new QFilter("delete_status", "=", "0");
            // Rows with a delete_status other than "0" are left out, so deleted files neither bind
            // invoices nor mark a bill as failed.
            DynamicObjectCollection collect = QueryServiceHelper.query("bds_file", "id,file_url,billid,file_type,deal_status,pagenum",
                new QFilter[] {billIdfilter, deleteStatus});

            // Maps each invoice file id to its bill; if an id repeated, the later row's bill would
            // win.
            Map<Long, Long> fileIdMap = collect.stream().filter(t -> ("invoice".equals(t.getString("file_type"))))
                .collect(Collectors.toMap(t -> t.getLong("id"), t -> t.getLong("billid"), (a, b) -> b));
            // Any non-deleted file with deal_status "4" puts its bill in this set, which later
            // selects handle_status "2" instead of "5".
            Set<Long> failBillIds = collect.stream().filter(t -> ("4".equals(t.getString("deal_status")))).map(t -> t.getLong("billid"))
                .collect(Collectors.toSet());

            MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_bill");
            // Loads full bills so that the whole object can be saved; ids with no bill do not
            // appear in objs.
            DynamicObject[] objs = BusinessDataServiceHelper.load(billIdList.toArray(new Long[0]), mainEntityType);
            for (DynamicObject obj : objs) {
                setScanSpot(obj, scanSpot);
                long id = obj.getLong("id");
                obj.set("handle_status", failBillIds.contains(id) ? "2" : "5");
                Date date = new Date();
                // An empty status keeps the current image_status and matches neither branch below,
                // so only modifytime, handle_status and the scan spot change.
                if (!StringUtils.isEmpty(status)) {
                    obj.set("image_status", status);
                }
                if (BdsBillStatusEnum.STATUS_RESUBMIT.getStatus().equals(status)) {
                    // The user id from the request context is parsed as a long and fails if it is
                    // not numeric.
                    obj.set("rescan_user_id", Long.parseLong(RequestContext.get().getUserId()));
                    obj.set("rescan_time", date);
                    obj.set("rescan_status", "2");
                } else if (BdsBillStatusEnum.STATUS_SUBMIT.getStatus().equals(status)) {
                    obj.set("scan_time", date);
                    obj.set("scan_user_id", Long.parseLong(RequestContext.get().getUserId()));
                }
                obj.set("modifytime", date);

                billList.add(obj);
            }
            // Bills are saved before invoices are rebound, so a failure here leaves the invoices
            // on their old billid.
            SaveServiceHelper.save(objs);

            QFilter filter = new QFilter("fileid", "in", fileIdMap.keySet());
            // Invoices recognised from these files get the billid of their file, which moves them
            // with files bound to a bill later.
            DynamicObject[] invoicecollect = BusinessDataServiceHelper.load("bds_invoice", "id,billid,fileid", new QFilter[] {filter});
            for (DynamicObject obj : invoicecollect) {
                Long fileId = obj.getLong("fileid");
                obj.set("billid", fileIdMap.get(fileId));

            }
            logger.info("绑定识别发票到单据 {} {}", fileIdMap.keySet(), invoicecollect.length);
            SaveServiceHelper.save(invoicecollect);
        }
        // The list holds the same objects that were just saved, in load order.
        return billList;
    }

    /**
     * 修改单据时间戳信息
     *
     * @param billId
     */
    public static void supUpdateBillStatus(Long billId) {
        // Refreshes one bill's modifytime and points every invoice found on its non-deleted
        // invoice files at that bill.
        QFilter filter1 = new QFilter("billid", "=", billId);
        QFilter deleteStatus = new QFilter("delete_status", "=", "0");
        DynamicObjectCollection collect = QueryServiceHelper.query("bds_file", "id,file_url,billid,file_type,deal_status,pagenum",
            new QFilter[] {filter1, deleteStatus});
        QueryServiceHelper.query("bds_bill_file", "billid,file_url,file_page,ele_image,file_type", new QFilter[] {filter1});

        List<Long> invoiceList = Lists.newArrayListWithExpectedSize(collect.size());
        for (DynamicObject obj : collect) {
            String fileType = obj.getString("file_type");
            if ("invoice".equals(fileType)) {
                invoiceList.add(obj.getLong("id"));
            }
        }

        // The bill is saved before the invoices, matching the order used in updateBillStatus.
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
        billInfo.set("modifytime", new Date());
        SaveServiceHelper.save(new DynamicObject[] {billInfo});

        QFilter filter = new QFilter("fileid", "in", invoiceList);
        DynamicObject[] invoicecollect = BusinessDataServiceHelper.load("bds_invoice", "id,billid,fileid", new QFilter[] {filter});
        for (DynamicObject obj : invoicecollect) {
            obj.set("billid", billId);
        }
        SaveServiceHelper.save(invoicecollect);
    }

    /**
     * 更新单据扫描信息
     * 
     * @param billid
     * @param status
     * @param param
     */
    public static void apiUpdateBillStatus(Long billid, String status, JSONObject param) {
        // Stamps scan or rescan fields on one bill like updateBillStatus, but sets no
        // handle_status, image_status or scan spot.
        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType("bds_bill");
        DynamicObject obj = BusinessDataServiceHelper.loadSingle(billid, mainEntityType);

        Date date = new Date();
        if (BdsBillStatusEnum.STATUS_RESUBMIT.getStatus().equals(status)) {
            obj.set("rescan_user_id", Long.parseLong(RequestContext.get().getUserId()));
            obj.set("rescan_time", date);
            obj.set("rescan_status", "2");
        } else if (BdsBillStatusEnum.STATUS_SUBMIT.getStatus().equals(status)) {
            obj.set("scan_time", date);
            obj.set("scan_user_id", Long.parseLong(RequestContext.get().getUserId()));
        }
        obj.set("modifytime", date);
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * 单号中逗号不超过4个时返回true
     *
     * @param billNo
     * @return
     */
    private static boolean isConverNo(String billNo) {
        // Counts commas, full-width ones included, by comparing lengths before and after removing
        // them. "a,b，c" has 2 and returns true; 5 commas return false; a blank string returns
        // false.
        if (StringUtils.isNotBlank(billNo)) {
            String tmpNo = billNo.replace("，", ",");
            tmpNo = tmpNo.replace(",", "");
            if (billNo.length() - tmpNo.length() > 4) {
                return false;
            }
            return true;
        }
        return false;
    }

    public static JSONArray analysis(String url) {
        Map<String, Object> map = new HashMap<>(4);
        map.put("fileUrl",url);
        // The rim service takes the URL as fileUrl; its reply is serialized to JSON and parsed
        // back so it can be read as a JSONObject.
        Object analysisResult =DispatchServiceHelper.invokeBizService("imc", "rim", "RecognitionService", "analysis", new Object[] {map});
        String json = SerializationUtils.toJsonString(analysisResult);
        logger.info("pdf发票解析识别结果 {}", json);
        JSONObject jsonObj = JSONObject.parseObject(json);
        Object dataObj = jsonObj.get("data");
        JSONObject data = null;
        // "data" may be an object or an array; from an array only the first element is used, and
        // an empty array gives no data.
        if (dataObj instanceof JSONObject) {
            data = (JSONObject)dataObj;
        } else if (dataObj instanceof JSONArray) {
            JSONArray dataArr = (JSONArray)dataObj;
            if (!dataArr.isEmpty()) {
                data = dataArr.getJSONObject(0);
            }
        }

        if (data != null) {
            // With checkFlag "1", a non-null check result replaces the recognition data in the
            // returned array; a null result falls back to the data itself.
            if (needCheckFlag()) {
                JSONObject checkResult = check(data);
                if (checkResult != null) {
                    JSONArray array = new JSONArray();
                    array.add(checkResult);
                    return array;
                }
            }
            JSONArray array = new JSONArray();
            array.add(data);
            return array;
        }
        // Null, not an empty array, signals that recognition returned no usable data.
        return null;
    }

    public static JSONObject check(JSONObject checkParam) {
        // Sends the recognition data as the checkNew parameter and returns only the "data" field
        // of the reply, which is null when the reply has none.
        Object obj =
            DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "checkNew", new Object[] {checkParam});

        String checkJson = SerializationUtils.toJsonString(obj);
        logger.info("影像查验参数{},结果:{}", checkParam, checkJson);
        JSONObject checkJsonObj = JSONObject.parseObject(checkJson);
        return checkJsonObj.getJSONObject("data");
    }

    public static JSONObject ofdConvert(String ofdurl, String savePath, String fileName, String fileHash) {
        JSONObject jsonObj = null;
        try {
            Map<String, Object> map = new HashMap<>(4);
            map.put("ofdUrl", ofdurl);
            map.put("fileName", fileName);
            map.put("fileHash", fileHash);

            // The first attempt uses ofdConvertV2 with fileHash; a KDException is only logged so
            // the older ofdConvert can be tried.
            Object convertResult = DispatchServiceHelper.invokeBizService("imc", "rim", "RecognitionService", "ofdConvertV2", new Object[] {map});
            String json = SerializationUtils.toJsonString(convertResult);
            jsonObj = JSONObject.parseObject(json);
        } catch (KDException e) {
            logger.info("第一次解析ofd失败", e);
        }
        // The fallback also runs when the first reply parses to null; exceptions from the fallback
        // call are not caught.
        if (jsonObj == null) {
            Map<String, Object> map = new HashMap<>(4);
            map.put("ofdUrl", ofdurl);
            map.put("fileName", fileName);
            map.put("savePath", savePath);
            Object convertResult = DispatchServiceHelper.invokeBizService("imc", "rim", "RecognitionService", "ofdConvert", new Object[] {map});
            String json = SerializationUtils.toJsonString(convertResult);
            jsonObj = JSONObject.parseObject(json);
        }
        // Only errcode "0000" counts as success; any other code gives an empty object in unit
        // tests and otherwise throws OFD_TOIMAGE.
        if ("0000".equals(jsonObj.getString("errcode"))) {
            return jsonObj.getJSONObject("data");
        } else {
            // 异常时返回
            if (BdsConfigContant.isUnitTest()) {
                return new JSONObject();
            }
            throw new KDException(ErrorCodeContant.OFD_TOIMAGE);
        }

    }

    public static JSONObject getRecogCount(String uploadBatch) {
        // Shares its lock key with incRecogCount, so reads and increments of the same batch
        // counter do not interleave.
        String lockKey = "bds_lock_increcogcount" + uploadBatch;
        
        try(DLock lock = DLock.create(lockKey, "刷新识别中数量锁")) {
            // If the lock is not obtained in time, an empty object without a count is returned.
            if (lock.tryLock(10000L)) {
                String cache = CacheHelper.get("bdsrecog" + uploadBatch);
                JSONObject cacheJson;
                if (StringUtils.isEmpty(cache)) {
                    cacheJson = new JSONObject();
                    cacheJson.put("count", 0);
                } else {
                    cacheJson = JSONObject.parseObject(cache);
                }
                // errMsg is removed before the cache is written back, so each accumulated message
                // is returned once. Example: {"count":3,"errMsg":"a;b"} is returned whole, and the
                // cache keeps {"count":3} with a fresh 1200 expiry.
                Object errMsg = cacheJson.remove("errMsg");
                CacheHelper.put("bdsrecog" + uploadBatch, cacheJson.toJSONString(), 1200);
                cacheJson.put("errMsg", errMsg);
                return cacheJson;
            }
        }

        return new JSONObject();
    }

    public static void incRecogCount(String uploadBatch) {
        incRecogCount(uploadBatch, null);
    }

    /**
     * Adds one to the batch count and appends errMsg with ";": an old "a" and a new "b" give
     * "a;b". If the lock is not obtained, the increment is lost without any error.
     */
    public static void incRecogCount(String uploadBatch, String errMsg) {
        String lockKey = "bds_lock_increcogcount" + uploadBatch;
        
        try(DLock lock = DLock.create(lockKey, "刷新识别中数量锁")) {
            if (lock.tryLock(10000L)) {
                String cacheStr = CacheHelper.get("bdsrecog" + uploadBatch);
                JSONObject cacheJson;
                if (StringUtils.isNotEmpty(cacheStr)) {
                    cacheJson = JSONObject.parseObject(cacheStr);
                } else {
                    cacheJson = new JSONObject();
                }
                // A missing count reads as 0, so the first call stores 1.
                cacheJson.put("count", cacheJson.getIntValue("count") + 1);
                if (StringUtils.isNotEmpty(errMsg)) {
                    String errMsgOld = cacheJson.getString("errMsg");
                    if (StringUtils.isNotEmpty(errMsgOld)) {
                        errMsg = errMsgOld + ";" + errMsg;
                    }
                    cacheJson.put("errMsg", errMsg);
                }
                CacheHelper.put("bdsrecog" + uploadBatch, cacheJson.toJSONString(), 1200);
                logger.info("识别中减1 {} {} {}", uploadBatch, errMsg, cacheJson);
            }
        }
    }

    public static long incCount(String key) {
        // Returns the value after increment; the key expires after 60 per CacheHelper.inc.
        return CacheHelper.inc(key, 60);
    }

    /**
     * Makes at most 10 lock attempts of 500 each; if all fail, the count is left unchanged and
     * nothing is reported.
     */
    public static void incFileCount(String uploadBatch, int size) {
        boolean lockFlag = false;
        int count = 0;
        try(DLock lock = DLock.create("lock_count" + uploadBatch, "刷新卡片锁")) {
            // 最多尝试10次获取锁，获取不到直接返回
            while (true) {
                if (count < 10) {
                   if(lock.tryLock(500L)) {
                       lockFlag = true;
                       break;
                   } else {
                       count++;
                   }
                } else {
                    return;
                }
            }

            if(lockFlag) {
                String cache = CacheHelper.get("bdsfilecount" + uploadBatch);
                int oldCount = 0;
                if (!StringUtils.isEmpty(cache)) {
                    oldCount = Integer.parseInt(cache);
                }
                // size may be negative to subtract files. With a cached "3", size 2 stores "5",
                // while size -5 gives -2 and removes the key, so getTotal then returns 0.
                int currentCount = oldCount + size;
                if (currentCount < 0) {
                    CacheHelper.remove("bdsfilecount" + uploadBatch);
                    return;
                }
                CacheHelper.put("bdsfilecount" + uploadBatch, String.valueOf(currentCount), 1200);
            }
        }
    }

    public static boolean getNeedFresh(String uploadBatch) {
        // Any stored value means a refresh is pending; pullNeedFresh sets it and clearNeedFresh
        // removes it.
        String cache = CacheHelper.get("bdsrecogfresh" + uploadBatch);
        if (StringUtils.isEmpty(cache)) {
            return false;
        }
        return true;
    }

    public static void clearNeedFresh(String uploadBatch) {
        CacheHelper.remove("bdsrecogfresh" + uploadBatch);
    }

    public static void pullNeedFresh(String uploadBatch) {
        CacheHelper.put("bdsrecogfresh" + uploadBatch, "1", 1200);
    }

    public static int getTotal(String uploadBatch) {
        String cache = CacheHelper.get("bdsfilecount" + uploadBatch);
        if (StringUtils.isEmpty(cache)) {
            return 0;
        }
        // Parses the cached value, which incFileCount always writes as a decimal integer.
        return Integer.parseInt(cache);

    }

    /**
     * Removes the file total, the recognition counter and the refresh flag of the batch, so later
     * reads start from zero or false.
     */
    public static void clearCache(String uploadBatch) {
        CacheHelper.remove("bdsfilecount" + uploadBatch);
        CacheHelper.remove("bdsrecog" + uploadBatch);
        CacheHelper.remove("bdsrecogfresh" + uploadBatch);
    }

    /**
     * 获取影像单据号
     */
    public static String getBillFileNum() {
        // Builds "SCAN" plus the day and a counter padded to seven digits from a cache key that
        // lasts 86400 seconds: the third number of a day ends in 0000003, and a counter above
        // seven digits is not cut.
        String preName = "SCAN" + DateUtils.formatDate("yyyyMMdd", new Date());
        String dailySeq = CacheHelper.inc("file_num_" + preName, 86400) + "";
        StringBuilder sb = new StringBuilder(dailySeq);
        while (sb.length() < 7) {
            sb.insert(0, "0");
        }
        sb.insert(0, preName);
        return sb.toString();
    }

    public static DynamicObject setScanSpot(DynamicObject obj, Long scanSpot) {
        // Null or 0 leaves the bill's current scan_spot unchanged.
        if (scanSpot != null && scanSpot != 0) {
            obj.set("scan_spot", scanSpot);
        }
        return obj;

    }

    /**
     * 通过单据重新获取统计影像数量
     */
    public static void updateImageCount(Long billId) {
        updateImageCount(billId, false);
    }

    /**
     * 通过单据重新获取统计影像数量
     * 
     * @param billId
     * @param needUpdateBillStatus
     */
    public static void updateImageCount(Long billId, boolean needUpdateBillStatus) {
        // A null or zero id returns without loading or saving.
        if (billId == null || billId == 0) {
            return;
        }
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
        int[] signCount = MatchService.getSignCount(billId);
        DynamicObjectCollection coll = queryBdsFile(billId);
        DynamicObjectCollection billColl = queryBillFile(billId);

        // The three entries of MatchService.getSignCount are read, in order, as need, already and
        // wait counts.
        int needSign = signCount[0];
        int alreadySign = signCount[1];
        int waitSign = signCount[2];

        JSONObject countRet = countImage(coll, billColl, billInfo.getString("image_mode"), billInfo.getString("attach_need_sign"),
            billInfo.getString("sign_flag"));

        billInfo.set("image_count", countRet.getIntValue("imageCount"));
        billInfo.set("image_page", countRet.getIntValue("imagePage"));
        billInfo.set("modifytime", new Date());
        // Sign counts are written only when something needs signing, so a bill with none keeps its
        // earlier values.
        if (needSign > 0) {
            billInfo.set("need_sign_count", needSign + "");
            billInfo.set("already_sign_count", alreadySign + "");
            billInfo.set("wait_sign_count", waitSign + "");
        }

        // handle_status is recomputed only when scanUploadMatch is on or the caller asks for it;
        // the image counts above are saved either way.
        if (BdsConfigContant.scanUploadMatch() || needUpdateBillStatus) {
            // 临时单据号处理
            String imageNo = billInfo.getString("image_no");
            boolean tempBillNo = BillNoUtils.isTempBillNo(imageNo);

            String handleStatus;
            // Checked in order: need 0 gives "8"; need 3 and wait 0 gives "7"; need 3, already 0
            // and wait 3 gives "5"; need 3, already 1 and wait 2 gives "6".
            if (needSign == 0) {
                // 无需认定
                handleStatus = "8";
            } else if (waitSign == 0) {
                // 全部认定
                handleStatus = "7";
            } else if (alreadySign == 0) {
                // 待认定
                handleStatus = "5";
            } else {
                // 部分认定
                handleStatus = "6";
            }

            // A temporary bill number overrides the result above: "1", or "5" when invoices on its
            // invoice files include a non-electronic type, and need_sign_count is overwritten with
            // that count even when it is 0.
            if (tempBillNo) {
                handleStatus = "1";
                // 查询上传文件中包含的发票
                List<Long> fileIds = coll.stream().filter(t -> ("invoice".equals(t.getString("file_type"))))
                    .map(t -> t.getLong("id")).collect(Collectors.toList());

                DynamicObjectCollection tempBillInvs = QueryServiceHelper.query("bds_invoice", "invoice_type", new QFilter("fileid", "in", fileIds).toArray());
                // 待认定发票数量（非电子发票）
                needSign =
                    (int)tempBillInvs.stream().filter(t -> (!InputInvoiceTypeEnum.isElectricInvoice(t.getLong("invoice_type")))).count();
                if (needSign > 0) {
                    handleStatus = "5";
                }
                billInfo.set("need_sign_count", needSign + "");
            }

            billInfo.set("handle_status", handleStatus);
        }
        SaveServiceHelper.save(new DynamicObject[] {billInfo});
    }

    private static DynamicObjectCollection queryBillFile(Long billId) {
        QFilter billIdfilter = new QFilter("billid", "=", billId);
        return QueryServiceHelper.query("bds_bill_file", "billid,file_url,file_page,ele_image,file_type", new QFilter[] {billIdfilter});
    }

    private static DynamicObjectCollection queryBdsFile(Long billId) {
        QFilter billIdfilter = new QFilter("billid", "=", billId);
        QFilter deleteStatus = new QFilter("delete_status", "=", "0");
        return QueryServiceHelper.query("bds_file", "id,file_url,file_type,pagenum",
            new QFilter[] {billIdfilter, deleteStatus});
    }

    /**
     * 统计影像数量和页数
     */
    public static JSONObject countImage(Collection<DynamicObject> coll, Collection<DynamicObject> billColl, String imageMode, String attachNeedSign, String signFlag) {
        // bds_file 集合统计
        int imageCount = 0;
        // Each bds_file row of type invoice, attach or cover adds one image. Pages are summed per
        // distinct file_url, with the first row kept and a pagenum below 1 counted as 1. Example:
        // two rows of one URL with pagenum 3 and one URL with pagenum 0 give 3 images and 4 pages.
        int imagePage = 0;
        // 包含的文件类型
        Set<String> typeContain = new HashSet<>();
        if (coll != null) {
            // 影像统计只统计invoice、attach、cover类型文件
            List<DynamicObject> imageFileList = coll.stream().filter(t -> (needImageType(t.getString("file_type"), typeContain))).collect(Collectors.toList());
            imageCount = imageFileList.size();
            Map<String, Integer> pageMap = imageFileList.stream()
                .collect(Collectors.toMap(t -> t.getString("file_url"), t -> (Math.max(t.getInt("pagenum"), 1)), (a, b) -> a));
            for (Integer page : pageMap.values()) {
                imagePage = imagePage + page;
            }
        }

        // bds_bill_file集合统计
        int billCount = 0;
        int billPage = 0;
        // 电子发票统计
        int billEleCount = 0;
        int billElePage = 0;
        // attachNeedSign "1" drops attach rows from the bill files, and any cover seen in bds_file
        // drops cover rows from them.
        boolean notBillAttach = "1".equals(attachNeedSign);
        boolean notBillCover = typeContain.contains("cover");
        if (billColl != null) {
            List<DynamicObject> billCollOfDeal = billColl.stream().filter(t -> (!notBillAttach || !"attach".equals(t.getString("file_type"))))
                .filter(t -> (!notBillCover || !"cover".equals(t.getString("file_type")))).collect(Collectors.toList());

            // 电子发票影像
            Map<String, Integer> elePageSizeMap = billCollOfDeal.stream().filter(t -> ("1".equals(t.getString("ele_image"))))
                .collect(Collectors.toMap(t -> t.getString("file_url"), t -> (Math.max(t.getInt("file_page"), 1)), (a, b) -> b));
            billEleCount += elePageSizeMap.size();
            for (Integer elePageSize : elePageSizeMap.values()) {
                billElePage = billElePage + elePageSize;
            }

            // 所有影像文件
            Map<String, Integer> pageSizeMap = billCollOfDeal.stream().filter(t -> (needImageType(t.getString("file_type"), typeContain)))
                .collect(Collectors.toMap(t -> t.getString("file_url"), t -> (Math.max(t.getInt("file_page"), 1)), (a, b) -> b));
            billCount += pageSizeMap.size();
            for (Integer pageSize : pageSizeMap.values()) {
                billPage = billPage + pageSize;
            }
        }

        JSONObject calculateRet = JSONUtils.newJsonObject();
        // signFlag "0" adds all bill files; otherwise imageMode "3" uses bds_file alone; otherwise
        // only electronic bill images are added. Example: 2 images with 4 pages from bds_file plus
        // 1 electronic image of 2 pages gives 3 and 6 in the last case.
        if ("0".equals(signFlag)) {
            // 计入全部单据影像文件
            calculateRet.put("imageCount", imageCount + billCount);
            calculateRet.put("imagePage", imagePage + billPage);
        } else if ("3".equals(imageMode)) {
            // 只统计bds_file
            calculateRet.put("imageCount", imageCount);
            calculateRet.put("imagePage", imagePage);
        } else {
            // 计入电子发票影像
            calculateRet.put("imageCount", imageCount + billEleCount);
            calculateRet.put("imagePage", imagePage + billElePage);
        }
        logger.info("影像数量统计结果 {}", calculateRet);
        return calculateRet;
    }

    /**
     * 需要统计影像的文件类型，同时记录出现过的文件类型
     */
    private static boolean needImageType(String fileType, Set<String> typeContain) {
        // Every type seen is recorded, null and non-image types included, before the test, so
        // typeContain reflects all rows passed to the filter.
        typeContain.add(fileType);
        if (StringUtils.equalsAny(fileType, "invoice", "attach", "cover")) {
            return true;
        }
        return false;
    }
}
