/*
 * Keeps an invoice-collection page's state as JSON strings in the page cache: the uploaded files,
 * numbered batches, each batch's bill and the invoices recognized for it. A batch's files flow
 * through getFileInfo, recognitionByRim and covertDklInvoice. That chain marks incomplete results
 * with status "3" and gives complete ones a duplicate-detection key. DklScanRecognitionAsync runs
 * the chain on another thread, numbers the invoices and stores them. refreshRepeatStatus later
 * renumbers every finished batch, recounts failures and marks invoices whose keys collide across
 * batches with "batch-seq" positions; a batch's bill must already be stored with putDklBill,
 * because updateDklBill ignores batches without one.
 */
package kd.imc.bds.common.collect.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.model.dklscanner.DklInvoice;
import kd.imc.bds.common.recognition.impl.RimRecognitionServiceImpl;
import kd.imc.bds.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;

public class DklCollectService {

    private static final Log logger = LogFactory.getLog(DklCollectService.class);


    /**
     * Recognition states for batches and invoices, as labelled by getRecogStatusDes: "1" in
     * progress, "2" succeeded, "3" failed.
     */
    public static String RECOG_STATUS_1 = "1";
    public static String RECOG_STATUS_2 = "2";
    public static String RECOG_STATUS_3 = "3";

    /**
     * Batch repeat states: "1" when refreshRepeatStatus finds an invoice key shared with another
     * invoice, "2" otherwise.
     */
    public static String REPEAT_STATUS_1 = "1";
    public static String REPEAT_STATUS_2 = "2";

    /**
     * Cache key of the JSON array of uploaded file objects.
     */
    private static final String PAGE_CACHE_UPLOAD_FILE_LIST = "upload_file_list";

    /**
     * Counter holding the next unreserved file sequence number, advanced by getFileSeq.
     */
    private static final String PAGE_CACHE_UPLOAD_FILE_SEQ = "upload_file_seq";

    /**
     * Counter holding the next batch number to issue; it reads as 1 while absent.
     */
    private static final String PAGE_CACHE_UPLOAD_BATCH_SEQ = "upload_batch_seq";

    /**
     * Prefix of per-batch bill keys; the batch number is appended, so batch 2 is stored under
     * "batch_bill2".
     */
    private static final String PAGE_CACHE_BATCH_BILL = "batch_bill";

    /**
     * Prefix of per-batch invoice-array keys, built the same way, e.g. "batch_invoice2".
     */
    private static final String PAGE_CACHE_BATCH_INVOICE = "batch_invoice";

    /**
     * Invoice JSON field names used when reading and updating cached invoices; seq is the 1-based
     * position within a batch and, joined with batch as "batch-seq", identifies an invoice in rP
     * strings.
     */
    public static final String INVOICE_SEQ = "seq";

    public static final String INVOICE_KEY = "key";

    /**
     * Space-separated "batch-seq" positions of the other invoices sharing this invoice's key,
     * empty when there are none.
     */
    public static final String INVOICE_RP = "rP";

    public static final String INVOICE_REC_ST = "recSt";

    public static final String INVOICE_BATCH = "batch";

    /**
     * Fields merged into a batch bill by refreshRepeatStatus and the recognition task.
     */
    public static final String BATCH_REPEAT_STATUS = "repeatStatus";

    public static final String BATCH_RECOG_FAIL_NUM = "recogFailNum";

    public static final String BATCH_TOTAL_NUM = "totalNum";

    public static final String BATCH_RECOG_STATUS = "recogStatus";

    /**
     * Invoice type codes that recognition accepts, mapped to their enum; any code not found here
     * is turned into OTHER_INVOICE, and getInvoiceTypeDes reads display names from it.
     */
    public static final HashMap<Long, InputInvoiceTypeEnum> SUPPORT_INVOICE_TYPE = new HashMap<>();

    static {
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.ORDINARY_ELECTRON.getCode(), InputInvoiceTypeEnum.ORDINARY_ELECTRON);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.SPECIAL_ELECTRON.getCode(), InputInvoiceTypeEnum.SPECIAL_ELECTRON);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode(), InputInvoiceTypeEnum.ELECTRIC_SPECIAL);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), InputInvoiceTypeEnum.ELECTRIC_ORDINARY);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.ORDINARY_PAPER.getCode(), InputInvoiceTypeEnum.ORDINARY_PAPER);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.SPECIAL_PAPER.getCode(), InputInvoiceTypeEnum.SPECIAL_PAPER);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.ORDINARY_ROLL.getCode(), InputInvoiceTypeEnum.ORDINARY_ROLL);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.TOLL_ELECTRON.getCode(), InputInvoiceTypeEnum.TOLL_ELECTRON);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.GENERAL_PAPER.getCode(), InputInvoiceTypeEnum.GENERAL_PAPER);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.GENERAL_ELECTRON.getCode(), InputInvoiceTypeEnum.GENERAL_ELECTRON);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.MOTOR_INVOICE.getCode(), InputInvoiceTypeEnum.MOTOR_INVOICE);
        SUPPORT_INVOICE_TYPE.put(InputInvoiceTypeEnum.OTHER_INVOICE.getCode(), InputInvoiceTypeEnum.OTHER_INVOICE);
    }

    /**
     * Holds every piece of mutable state of the service; all reads and writes go through getCache,
     * putCache and removeCache on this cache.
     */
    private final IPageCache pageCache;

    public DklCollectService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    /**
     * Adds fileUrl, fileName, fileHash (from FileUtils.getSHA256 of the URL) and a fixed pageNo of
     * 1, then returns the same object for recognitionByRim. fileName is the text after the last
     * '/', e.g. "a/b/x.pdf" gives "x.pdf", or the whole URL when it has no '/'. A missing "url"
     * makes substring throw NullPointerException.
     */
    public static JSONObject getFileInfo(JSONObject fileJson) {
        String fileUrl = fileJson.getString("url");
        String fileName = fileUrl.substring(fileUrl.lastIndexOf('/') + 1);
        String fileHash = FileUtils.getSHA256(fileUrl);
        fileJson.put("fileUrl", fileUrl);
        fileJson.put("fileName", fileName);
        fileJson.put("fileHash", fileHash);
        fileJson.put("pageNo", 1);
        return fileJson;
    }

    /**
     * Needs the fields set by getFileInfo. On a failed call the raw response is stored on the file
     * object under "recogFail" and an empty list is returned, so that file adds no invoices to its
     * batch; otherwise each element of data becomes one DklInvoice.
     */
    public static List<DklInvoice> recognitionByRim(JSONObject fileJson) {
        String fileUrl = fileJson.getString("fileUrl");
        String notCheck = "1";
        JSONObject recognitionRet = RimRecognitionServiceImpl.recognitionCheck(fileUrl,
                fileJson.getString("fileName"), fileJson.getString("fileHash"),
                fileJson.getInteger("pageNo"), notCheck);
        boolean failRet = isFailRet(recognitionRet);
        if (failRet) {
            logger.info("抵扣联采集失败 {}", recognitionRet);
            dealFailRec(fileJson, recognitionRet);
            return new ArrayList<>();
        }
        return dealSuccessRec(fileJson, recognitionRet.getJSONArray("data"));
    }

    private static void dealFailRec(JSONObject file, Object recognitionResult) {
        file.put("recogFail", recognitionResult);
    }

    /**
     * Walks indexes 0 to size-1 of data, converts each object and stamps every result with the
     * source file URL, so one file can yield several invoices in response order.
     */
    private static List<DklInvoice> dealSuccessRec(JSONObject fileJson, JSONArray data) {
        String fileUrl = fileJson.getString("fileUrl");
        List<DklInvoice> recognitionList = Stream.iterate(0, i -> ++i).limit(data.size())
                .map(data::getJSONObject)
                .map(DklCollectService::covertDklInvoice)
                .collect(Collectors.toList());
        recognitionList.forEach(t -> t.setUrl(fileUrl));
        return recognitionList;
    }

    /**
     * Starts from success status "2" and downgrades to "3" when the type is unsupported or any
     * required value is missing; every check runs, so several problems still give one "3". A blank
     * code (for types that need one) and a blank number become a single space, while a missing
     * date or tax stays null. The tax fills both tax and dkTax, and setInvoiceKey runs last, so
     * only status-"2" invoices get a key.
     */
    public static DklInvoice covertDklInvoice(JSONObject invoice) {
        String recogStatus = RECOG_STATUS_2;
        Long invoiceType = invoice.getLong("invoiceType");
        String invoiceCode = invoice.getString("invoiceCode");
        String invoiceNo = invoice.getString("invoiceNo");
        Date invoiceDate = invoice.getDate("invoiceDate");
        BigDecimal taxAmount = invoice.getBigDecimal("totalTaxAmount");
        if (notSupportInvoiceType(invoiceType)) {
            // HashMap allows a null lookup, so a null type also lands here and is recorded as
            // OTHER_INVOICE.
            invoiceType = InputInvoiceTypeEnum.OTHER_INVOICE.getCode();
            recogStatus = RECOG_STATUS_3;
        }
        if (mustInvoiceCodeInvoiceType(invoiceType) && StringUtils.isBlank(invoiceCode)) {
            invoiceCode = " ";
            recogStatus = RECOG_STATUS_3;
        }
        if (StringUtils.isBlank(invoiceNo)) {
            invoiceNo = " ";
            recogStatus = RECOG_STATUS_3;
        }
        if (Objects.isNull(invoiceDate)) {
            recogStatus = RECOG_STATUS_3;
        }
        if (Objects.isNull(taxAmount)) {
            recogStatus = RECOG_STATUS_3;
        }
        DklInvoice dklInvoice = new DklInvoice();
        dklInvoice.setType(invoiceType);
        dklInvoice.setNo(invoiceNo);
        dklInvoice.setCode(invoiceCode);
        dklInvoice.setDate(invoiceDate);
        dklInvoice.setTax(taxAmount);
        dklInvoice.setDkTax(taxAmount);
        dklInvoice.setRecSt(recogStatus);
        setInvoiceKey(dklInvoice);
        return dklInvoice;
    }

    /**
     * Builds "no_code_time_type_tax" only for status "2", which covertDklInvoice grants only with
     * a non-null date, so getTime is reached only then. Code becomes "" for the two electric types
     * that need none. Example: number "88", code "C1", type T and tax 6.00 give
     * "88_C1_<millis>_T_6.00"; BigDecimal keeps scale, so 6.0 and 6.00 give different keys.
     */
    public static void setInvoiceKey(DklInvoice dklInvoice) {
        if (RECOG_STATUS_2.equals(dklInvoice.getRecSt())) {
            String no = dklInvoice.getNo();
            String code = dklInvoice.getCode();
            long time = dklInvoice.getDate().getTime();
            Long type = dklInvoice.getType();
            if (!mustInvoiceCodeInvoiceType(type)) {
                code = "";
            }
            BigDecimal tax = dklInvoice.getTax();
            String key = no + "_" + code + "_" + time + "_" + type + "_" + tax;
            dklInvoice.setKey(key);
        }
    }

    /**
     * Counts as failure when the response is null, errcode is not "0000", data is missing, or data
     * is an empty array; only a non-empty data array counts as success.
     */
    private static boolean isFailRet(JSONObject recognitionRet) {
        return recognitionRet == null
                || !"0000".equals(recognitionRet.getString("errcode"))
                || recognitionRet.get("data") == null
                || recognitionRet.getJSONArray("data").isEmpty();
    }

    /**
     * Inner class so run can write into the enclosing service's page cache through
     * DklCollectService.this; one instance handles one batch.
     */
    class DklScanRecognitionAsync implements Runnable {

        private String batchNo;

        private List<JSONObject> fileList;

        public DklScanRecognitionAsync(String batchNo, List<JSONObject> fileList) {
            this.batchNo = batchNo;
            this.fileList = fileList;
        }

        /**
         * Recognizes the files in list order, then numbers the batch's invoices from 1 across
         * files: 2 invoices from the first file and 1 from the second get seq 1, 2 and 3. The JSON
         * round trip turns the DklInvoice list into the array form the cache stores. The batch is
         * then set to "2" even if some invoices failed, since refreshRepeatStatus recomputes it;
         * with no stored bill that update is dropped.
         */
        @Override
        public void run() {
            logger.info("抵扣联采集开始识别{} {}", batchNo, fileList);
            List<DklInvoice> invoiceList = new ArrayList<>();
            fileList.stream().map(DklCollectService::getFileInfo)
                    .forEach(t -> invoiceList.addAll(DklCollectService.recognitionByRim(t)));
            for (int i = 0; i < invoiceList.size(); i++) {
                DklInvoice invoice = invoiceList.get(i);
                invoice.setSeq(1 + i);
                invoice.setBatch(batchNo);
            }
            JSONArray invoiceArr = JSONObject.parseArray(JSONObject.toJSONString(invoiceList));
            logger.info("抵扣联采集识别完成 {}", invoiceArr);
            DklCollectService.this.putDklInvoice(batchNo, invoiceArr);
            JSONObject update = new JSONObject();
            update.put(BATCH_RECOG_STATUS, DklCollectService.RECOG_STATUS_2);
            updateDklBill(batchNo, update);
        }
    }

    /**
     * Returns at once; the batch is recognized on a ThreadPools thread through executeOnce.
     */
    public void syncRecognitionThread(String pageId, String batchNo, List<JSONObject> fileList) {
        //异步识别发票
        ThreadPools.executeOnce("DklScanRecognitionAsync", new DklScanRecognitionAsync(batchNo, fileList));

    }

    public void exportExcel() {
    }

    /**
     * Runs two passes. The first takes each batch from 1 to getBatchNo that has a bill and is not
     * still recognizing. It renumbers that batch's invoices, counts its status-"3" failures, sets
     * its status to "3" if any failed or "2" otherwise, and groups all other invoices by key
     * across batches. The second gives each invoice in a group of two or more an rP listing the
     * other members and marks its batch "1". Batches still recognizing are neither updated nor
     * compared.
     */
    public void refreshRepeatStatus() {
        Map<String/*key*/, List<JSONObject>/*需处理发票*/> uniqueMap = new HashMap<>();
        Map<String/*batchNo*/, JSONArray/*发票列表*/> batchInvoiceMap = new HashMap<>();
        Map<String/*batchNo*/, JSONObject/*更新引入单*/> updateBillMap = new HashMap<>();
        // getBatchNo is the next number to issue, so the loop also visits one unissued batch,
        // which has no bill and is skipped: after batches 1 and 2 the counter is 3.
        int maxBatchNo = getBatchNo();
        for (int i = 1; i <= maxBatchNo; i++) {
            String batchNo = string(i);
            JSONObject batchInfo = getDklBill(batchNo);
            //识别中的批次不处理
            if (batchInfo != null && !RECOG_STATUS_1.equals(batchInfo.getString(BATCH_RECOG_STATUS))) {
                JSONArray invoiceArr = getDklInvoice(batchNo);
                int failRecogCount = 0, recogTotal = invoiceArr.size();
                for (int j = 0; j < invoiceArr.size(); j++) {
                    //重新编号发票seq
                    JSONObject invoiceJson = invoiceArr.getJSONObject(j);
                    // Renumbering closes gaps left by deleteDklInvoice, so the positions built
                    // below match the current order.
                    invoiceJson.put(INVOICE_SEQ, j + 1);
                    //过滤识别失败的发票
                    if (RECOG_STATUS_3.equals(invoiceJson.getString(INVOICE_REC_ST))) {
                        failRecogCount++;
                    } else {
                        //分批收集待处理发票
                        String key = invoiceJson.getString(INVOICE_KEY);
                        // Equal keys from different batches share one list, e.g. batch 1 seq 2 and
                        // batch 3 seq 1.
                        if (uniqueMap.containsKey(key)) {
                            List<JSONObject> list = uniqueMap.get(key);
                            list.add(invoiceJson);
                        } else {
                            List<JSONObject> list = new ArrayList<>(1);
                            list.add(invoiceJson);
                            uniqueMap.put(key, list);
                        }
                    }
                }
                JSONObject update = new JSONObject();
                update.put(BATCH_RECOG_FAIL_NUM, failRecogCount);
                update.put(BATCH_TOTAL_NUM, recogTotal);
                if(failRecogCount > 0) {
                    //存在识别失败的发票，修改批次状态为识别失败
                    update.put(BATCH_RECOG_STATUS, RECOG_STATUS_3);
                } else {
                    //没有识别失败的发票，修改批次状态为识别成功
                    update.put(BATCH_RECOG_STATUS, RECOG_STATUS_2);
                }
                updateBillMap.put(batchNo, update);
                batchInvoiceMap.put(batchNo, invoiceArr);
            }
        }
        for(Map.Entry<String, JSONArray> entry : batchInvoiceMap.entrySet()) {
            String repeatStatus = REPEAT_STATUS_2;
            String batchNo = entry.getKey();
            JSONArray invoiceArr = entry.getValue();
            for (int i = 0; i < invoiceArr.size(); i++) {
                JSONObject dklInvoice = invoiceArr.getJSONObject(i);
                String key = dklInvoice.getString(DklCollectService.INVOICE_KEY);
                // Only a group with two or more members counts as a duplicate; a key seen once
                // leaves rP empty.
                List<JSONObject> processInvoices = uniqueMap.get(key);

                //同一key存在多张发票时记录重复位置
                if (processInvoices != null && processInvoices.size() > 1) {
                    // The position uses the invoice's stored batch field. With batch 1 seq 2 and
                    // batch 3 seq 1 sharing a key, the first gets rP " 3-1" and the second " 1-2".
                    String selfPosition = dklInvoice.getString(INVOICE_BATCH) + "-" + dklInvoice.getString(INVOICE_SEQ);
                    dklInvoice.put(INVOICE_RP, getRepeatPosition(selfPosition, processInvoices));
                    repeatStatus = REPEAT_STATUS_1;
                } else {
                    dklInvoice.put(INVOICE_RP, "");
                }
            }
            // Each batch in batchInvoiceMap was put into updateBillMap in the same first-pass
            // step, so update is not null here.
            JSONObject update = updateBillMap.get(batchNo);
            update.put(BATCH_REPEAT_STATUS, repeatStatus);
            updateDklBill(batchNo, update);
            putDklInvoice(batchNo, invoiceArr);
        }
        batchInvoiceMap.clear();
        uniqueMap.clear();
    }

    /**
     * @param rp invoice.getString("rP")
     * @return 与第_批次的第_张发票重复
     */
    public static String analyseRepeatPosition(String rp) {
        // Splits on spaces, skips the blank token left by the leading space and emits one
        // "与第…批次的第…张发票重复；" clause per "batch-seq" token; " 3-1" gives "与第3批次的第1张发票重复；". A token
        // without "-" throws ArrayIndexOutOfBoundsException, and a null rp throws
        // NullPointerException.
        StringBuilder rpRet = new StringBuilder();
        String[] rpArr = rp.split(" ");
        for (String rpSub : rpArr) {
            if (StringUtils.isNotBlank(rpSub)) {
                String[] batchAndSeq = rpSub.split("-");
                rpRet.append("与第").append(batchAndSeq[0]).append("批次的第").append(batchAndSeq[1]).append("张发票重复").append("；");
            }
        }
        return rpRet.toString();
    }

    /**
     * Collects the positions of all group members except those equal to currPosition, each
     * prefixed by a space, so a non-empty result starts with a space.
     */
    private String getRepeatPosition(String currPosition, List<JSONObject> processInvoices) {
        StringBuilder rP = new StringBuilder();
        for (int i = 0; i < processInvoices.size(); i++) {
            JSONObject processInvoice = processInvoices.get(i);
            String processPosition = processInvoice.getString(INVOICE_BATCH) + "-" + processInvoice.getString(INVOICE_SEQ);
            if (!StringUtils.equals(currPosition, processPosition)) {
                rP.append(" ").append(processPosition);
            }
        }
        return rP.toString();
    }

    /**
     * For every batch, appends to each non-failed invoice's rP the positions of same-key invoices
     * in processInvoiceArr, built with processBatchNo. It skips the invoice itself and positions
     * already in the string. repeatCount counts invoices whose rP is non-blank afterwards. Each
     * batch's invoices are written back, and its bill gets repeatStatus "2" and repeatCount unless
     * it has no bill. The loop bound is re-read from the cache on every iteration.
     */
    private void checkRepeatStatus(String processBatchNo, JSONArray processInvoiceArr) {
        for (int i = 1; i <= getBatchNo(); i++) {
            String batchNo = string(i);
            JSONObject updateBill = new JSONObject();
            String repeatStatus = REPEAT_STATUS_2;
            int repeatCount = 0;
            JSONArray invoiceArr = getDklInvoice(batchNo);
            for (int j = 0; j < invoiceArr.size(); j++) {
                JSONObject invoice = invoiceArr.getJSONObject(j);

                if (RECOG_STATUS_3.equals(invoice.getString(INVOICE_REC_ST))) {
                    continue;
                }
                StringBuilder repeatPosition = new StringBuilder(invoice.getString(INVOICE_RP));
                String repeatKey = invoice.getString(INVOICE_KEY);
                String position = invoice.getString(INVOICE_BATCH) + "-" + invoice.getString(INVOICE_SEQ);
                //修改重复标记
                for (int k = 0; k < processInvoiceArr.size(); k++) {
                    JSONObject processInvoice = processInvoiceArr.getJSONObject(k);
                    if (RECOG_STATUS_3.equals(processInvoice.getString(INVOICE_REC_ST))) {
                        continue;
                    }
                    String processRepeatKey = processInvoice.getString(INVOICE_KEY);
                    String processPosition = processBatchNo + "-" + processInvoice.getString(INVOICE_SEQ);
                    if (StringUtils.equals(repeatKey, processRepeatKey)
                            // 避免重复追加同一位置
                            && !repeatPosition.toString().contains(processPosition)
                            // 并非当前发票 不去重
                            && !position.equals(processPosition)) {
                        repeatPosition.append(" ").append(processPosition);
                    }
                }

                String repeatPositionStr = repeatPosition.toString();
                invoice.put(DklCollectService.INVOICE_RP, repeatPositionStr);
                if (StringUtils.isNotBlank(repeatPositionStr)) {
                    repeatCount++;
                }
            }
            updateBill.put(DklCollectService.BATCH_REPEAT_STATUS, repeatStatus);
            updateBill.put("repeatCount", repeatCount);
            putDklInvoice(batchNo, invoiceArr);
            updateDklBill(batchNo, updateBill);
        }
    }

    /**
     * A null or empty set changes nothing. Files are matched by their fileSeq as a string. When
     * every file is removed the key stays absent, because pushUploadFileList skips empty lists.
     */
    public void deleteUploadFileList(Set<String> delFileSeqs) {
        if (delFileSeqs == null || delFileSeqs.isEmpty()) {
            return;
        }
        List<JSONObject> oldFileList = getUploadFileList();
        List<JSONObject> newFileList = new ArrayList<>();
        for (JSONObject file : oldFileList) {
            if (!delFileSeqs.contains(file.getString("fileSeq"))) {
                newFileList.add(file);
            }
        }
        clearUploadFileList();
        pushUploadFileList(newFileList);
    }

    public void clearUploadFileList() {
        removeCache(PAGE_CACHE_UPLOAD_FILE_LIST);
    }

    /**
     * A missing or empty entry gives a fresh empty array that is not stored; callers persist
     * changes with putDklInvoice.
     */
    public JSONArray getDklInvoice(String batchNo) {
        String cache = getCache(PAGE_CACHE_BATCH_INVOICE + batchNo);
        if (StringUtils.isEmpty(cache)) {
            return new JSONArray();
        }
        return JSONObject.parseArray(cache);
    }

    /**
     * seq is compared as text, so a cached number 3 matches "3". Every matching invoice has its
     * fields overwritten by update without recomputing its key, and the array is written back even
     * when nothing matched.
     */
    public void updateDklInvoice(String batchNo, String seq, JSONObject update) {
        JSONArray invoiceArr = getDklInvoice(batchNo);
        //更新匹配seq的发票
        for (int i = 0; i < invoiceArr.size(); i++) {
            JSONObject invoiceJson = invoiceArr.getJSONObject(i);
            String currSqe = invoiceJson.getString(INVOICE_SEQ);
            if (seq.equals(currSqe)) {
                invoiceJson.putAll(update);
            }
        }
        putDklInvoice(batchNo, invoiceArr);
    }

    /**
     * Removes only the first invoice with this seq, leaving a gap in numbering until
     * refreshRepeatStatus renumbers; the array is written back even when nothing matched.
     */
    public void deleteDklInvoice(String batchNo, String seq) {
        JSONArray invoiceArr = getDklInvoice(batchNo);
        int delIndex = -1;
        //查找待删除发票
        for (int i = 0; i < invoiceArr.size(); i++) {
            JSONObject invoiceJson = invoiceArr.getJSONObject(i);
            String currSqe = invoiceJson.getString(INVOICE_SEQ);
            if (seq.equals(currSqe)) {
                delIndex = i;
                break;
            }
        }
        if (delIndex >= 0) {
            invoiceArr.remove(delIndex);
        }
        putDklInvoice(batchNo, invoiceArr);
    }

    /**
     * Replaces the batch's whole stored array.
     */
    private void putDklInvoice(String batchNo, JSONArray invoiceList) {
        putCache(PAGE_CACHE_BATCH_INVOICE + batchNo, invoiceList.toJSONString());
    }

    /**
     * Returns null when no bill is stored, which refreshRepeatStatus uses to skip batches.
     */
    public JSONObject getDklBill(String batchNo) {
        String cache = getCache(PAGE_CACHE_BATCH_BILL + batchNo);
        if (StringUtils.isEmpty(cache)) {
            return null;
        }
        return JSONObject.parseObject(cache);
    }

    /**
     * Merges update into the stored bill so fields it does not mention survive; does nothing when
     * no bill exists.
     */
    private void updateDklBill(String batchNo, JSONObject update) {
        String cache = getCache(PAGE_CACHE_BATCH_BILL + batchNo);
        if (StringUtils.isEmpty(cache)) {
            return;
        }
        JSONObject dklBillCache = JSONObject.parseObject(cache);
        dklBillCache.putAll(update);
        putCache(PAGE_CACHE_BATCH_BILL + batchNo, dklBillCache.toJSONString());
    }

    /**
     * Overwrites any bill already stored for the batch.
     */
    public void putDklBill(String batchNo, JSONObject dklBill) {
        putCache(PAGE_CACHE_BATCH_BILL + batchNo, dklBill.toJSONString());
    }

    /**
     * Appends to the stored list; files already there stay.
     */
    public void pushUploadFileList(List<JSONObject> fileList) {
        pushCacheList(PAGE_CACHE_UPLOAD_FILE_LIST, fileList);
    }

    /**
     * A missing or blank entry gives a new empty list.
     */
    public List<JSONObject> getUploadFileList() {
        String uploadFileList = getCache(PAGE_CACHE_UPLOAD_FILE_LIST);
        if (StringUtils.isBlank(uploadFileList)) {
            return new ArrayList<>();
        }
        return JSONObject.parseArray(uploadFileList, JSONObject.class);
    }

    /**
     * Reserves length consecutive numbers: with no counter, length 3 returns [1, 2, 3] and stores
     * 4, and a following call with 2 returns [4, 5]. Length 0 returns an empty list without
     * touching the counter.
     */
    public List<Integer> getFileSeq(int length) {
        if (length == 0) {
            return new ArrayList<>();
        }
        int currFileSeq = getCacheAddSeq(PAGE_CACHE_UPLOAD_FILE_SEQ, length, 1);
        return Stream.iterate(currFileSeq, i -> ++i).limit(length).collect(Collectors.toList());
    }

    /**
     * Returns the current counter and advances it by one: the first call returns "1" and leaves 2
     * stored.
     */
    public String getBatchNoIncr() {
        return string(getCacheAddSeq(PAGE_CACHE_UPLOAD_BATCH_SEQ, 1, 1));
    }

    /**
     * Reads without advancing; the value is one past the last issued batch, or 1 when none was
     * issued.
     */
    public int getBatchNo() {
        return getIntCache(PAGE_CACHE_UPLOAD_BATCH_SEQ, 1);
    }

    /**
     * A null or empty list writes nothing; otherwise the stored list is parsed, the new entries
     * are appended after it and the result is stored under the upload file list key.
     */
    private void pushCacheList(String cacheKey, List<JSONObject> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        String str = getCache(cacheKey);
        List<JSONObject> cacheList = Optional.ofNullable(str).map(t -> JSONObject.parseArray(t, JSONObject.class)).orElseGet(ArrayList::new);
        cacheList.addAll(list);
        str = JSONObject.toJSONString(cacheList);
        putCache(PAGE_CACHE_UPLOAD_FILE_LIST, str);
    }

    /**
     * Returns the value before the increment and stores that value plus length, using newVal as
     * the starting value when absent.
     */
    private int getCacheAddSeq(String cacheKey, int length, int newVal) {
        int currSeq = getIntCache(cacheKey, newVal);
        int nextFileSeq = currSeq + length;
        putCache(cacheKey, string(nextFileSeq));
        return currSeq;
    }

    /**
     * Returns defVal when the key is absent; stored text that is not a number makes parseInt throw
     * NumberFormatException.
     */
    private int getIntCache(String cacheKey, int defVal) {
        String cacheSeq = getCache(cacheKey);
        return Optional.ofNullable(cacheSeq).map(Integer::parseInt).orElse(defVal);
    }

    private String getCache(String cacheKey) {
        return getPageCache().getBigObject(cacheKey);
    }

    private void putCache(String cacheKey, String val) {
        getPageCache().putBigObject(cacheKey, val);
    }

    private void removeCache(String cacheKey) {
        getPageCache().removeBigObject(cacheKey);
    }

    private IPageCache getPageCache() {
        return this.pageCache;
    }

    public static String string(int val) {
        return val + "";
    }

    /**
     * Returns "--" for any code not in SUPPORT_INVOICE_TYPE, null included.
     */
    public static String getInvoiceTypeDes(Long invoiceType) {
        InputInvoiceTypeEnum type = SUPPORT_INVOICE_TYPE.get(invoiceType);
        if (type != null) {
            return type.getName();
        }
        return "--";
    }

    /**
     * Also true for a null code, since HashMap returns null for it.
     */
    public static boolean notSupportInvoiceType(Long invoiceType) {
        return SUPPORT_INVOICE_TYPE.get(invoiceType) == null;
    }

    /**
     * True for every code, null included, except ELECTRIC_ORDINARY and ELECTRIC_SPECIAL; only
     * these two may have a blank code without failing, and only they leave code out of the key.
     */
    public static boolean mustInvoiceCodeInvoiceType(Long invoiceType) {
        return !InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode().equals(invoiceType) && !InputInvoiceTypeEnum.ELECTRIC_SPECIAL.getCode().equals(invoiceType);
    }

    /**
     * "1" gives the not-passed label, "2" the passed label, and any other value, null included,
     * the failure label.
     */
    public static String getRepeatStatusDes(String status) {
        if (REPEAT_STATUS_1.equals(status)) {
            return "不通过";
        }
        if (REPEAT_STATUS_2.equals(status)) {
            return "通过";
        }
        return "失败";
    }

    /**
     * "1" gives the in-progress label and "2" the success label; anything else gives the failure
     * label, prefixed by the count when one is given, e.g. 2 gives "2张失败".
     */
    public static String getRecogStatusDes(String status, Integer recogFailNum) {
        if (RECOG_STATUS_1.equals(status)) {
            return "识别中";
        }
        if (RECOG_STATUS_2.equals(status)) {
            return "成功";
        }
        String failDes = "失败";
        if (recogFailNum != null) {
            failDes = recogFailNum + "张失败";
        }
        return failDes;
    }
}
