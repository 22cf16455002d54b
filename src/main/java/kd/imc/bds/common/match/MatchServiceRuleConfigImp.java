/*
 * Pairs expense invoices with scanned invoices using the match fields and threshold set on each
 * invoice type, then saves the statuses and pushes sign or unsign to RIM. matchByC42Rult first
 * marks expense invoices that need no matching with status "4". For the rest, it tries each
 * scanned invoice that has no rimSerialNo. checkMatchByConfig requires the same type and then
 * counts equal fields through calcMatchLevel against getMatchThreshold. The first pair that
 * reaches the threshold gets status "3", and both entries are removed from their arrays.
 * matchByC41Rult marks every expense invoice it is given with status "1". Both methods collect
 * MatchResult objects for batchUpdateMatchStatus, which saves them in one transaction and then
 * calls MatchService's RIM sync.
 */
package kd.imc.bds.common.match;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.service.InvoiceTypeService;
import kd.imc.bds.common.utils.MetadataUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票匹配服务实现类
 */
public class MatchServiceRuleConfigImp {

    private static final Log LOGGER = LogFactory.getLog(MatchServiceRuleConfigImp.class);

    /**
     * Returns (expense invoices that needed a match, pairs found) and removes matched and
     * no-match-needed entries from the two arrays. Afterwards the arrays hold only the unmatched
     * entries.
     */
    public static Pair<Integer, Integer> matchByC42Rult(Long billId, JSONArray expenseInvoices, JSONArray scanInvoices,
                                                        String scanNo, boolean isC41, String imageMode) {
        // When this flag is on, no-match-needed invoices get "4" before any attempt. When it is
        // off, they are still tried and get "4" only if no pair is found.
        boolean unMatchForEleInvoice = BdsConfigContant.unMatchForEleInvoice();
        int needMatchCount = 0, matchCount = 0;

        // 检查入参是否为空
        if (CollectionUtils.isEmpty(expenseInvoices) || CollectionUtils.isEmpty(scanInvoices)) {
            // Either list being empty gives (0,0) and writes nothing.
            return Pair.of(needMatchCount, matchCount);
        }

        Iterator<Object> expenseIt = expenseInvoices.iterator();

        // 创建缓存Map
        Map<Long, List<String>> matchFieldsCache = new HashMap<>();
        // These caches read each invoice type's fields and threshold once per call. A single isC41
        // value covers the whole call, so keying by type alone is enough.
        Map<Long, Integer> thresholdCache = new HashMap<>();

        List<MatchResult> matchResults = new ArrayList<>();

        while (expenseIt.hasNext()) {
            // Each element is round-tripped through JSON text to get a JSONObject whatever type it
            // is stored as.
            JSONObject expenseInvoice = JSON.parseObject(JSON.toJSONString(expenseIt.next()));
            String serialNo = expenseInvoice.getString("serialNo");
            String invoiceType = expenseInvoice.getString("invoiceType");
            Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);

            boolean isElectricInvoice = InputInvoiceTypeEnum.isElectricInvoice(invoiceTypeLong);
            boolean electricNotMatch = !ModeUtils.electricNeedMatch(imageMode);

            LOGGER.info("matchByC42Rult(config) invoiceTypeLong：{},imageMode：{}", invoiceTypeLong, imageMode);

            // 无需匹配的发票直接标记
            if (unMatchForEleInvoice && ("0".equals(imageMode)
                    || (electricNotMatch && isElectricInvoice))) {
                // An imageMode of "0", or an electronic invoice under a mode where electronic
                // invoices need no match, is recorded as "4" with no scan serial. It is dropped
                // without being counted.
                matchResults.add(new MatchResult(billId, serialNo, null, "4", "2"));
                expenseIt.remove();
                continue;
            }

            // The count goes up before the attempt, and the no-match-needed branch below takes it
            // back on failure.
            needMatchCount++;
            String matchStatus = "";

            // 从缓存获取匹配字段和阈值
            List<String> matchFields = matchFieldsCache.computeIfAbsent(invoiceTypeLong, MatchServiceRuleConfigImp::getMatchFields);
            int threshold = thresholdCache.computeIfAbsent(invoiceTypeLong, t -> getMatchThreshold(t, isC41));

            Iterator<Object> scanIt = scanInvoices.iterator();
            while (scanIt.hasNext()) {
                JSONObject scanInvoice = JSON.parseObject(JSON.toJSONString(scanIt.next()));
                // A scanned invoice that already has a rimSerialNo is treated as paired and never
                // compared.
                if (StringUtils.isNotEmpty(scanInvoice.getString("rimSerialNo"))) {
                    continue;
                }
                String scanSerialNo = scanInvoice.getString("serialNo");

                // Only the last comparison is kept. The loop breaks on the first "3", so after the
                // loop the value is "3" only if a pair was found, and "" if nothing was compared.
                matchStatus = checkMatchByConfig(expenseInvoice, scanInvoice, invoiceTypeLong, matchFields, threshold);

                // The first scanned invoice that reaches the threshold wins, even if a later one
                // would match more fields.
                if ("3".equals(matchStatus)) {
                    LOGGER.info("匹配成功(config):影像={},发票流水号={},影像流水号={}", scanNo, serialNo, scanSerialNo);

                    matchResults.add(new MatchResult(billId, serialNo, scanSerialNo, matchStatus, "2"));

                    expenseInvoice.put("scanSerialNo", scanSerialNo);
                    expenseInvoice.put("matchType", "2");
                    scanInvoice.put("rimSerialNo", serialNo);
                    scanInvoice.put("matchStatus", matchStatus);

                    matchCount++;
                    expenseIt.remove();
                    // Removing both entries keeps this scanned invoice from pairing with another
                    // expense invoice.
                    scanIt.remove();
                    break;
                }
            }

            // 未匹配成功且无需匹配的发票，标记为无需匹配
            if (!unMatchForEleInvoice && ("0".equals(imageMode)
                    || (electricNotMatch && isElectricInvoice))
                    && !"3".equals(matchStatus)) {
                // This covers the case where the flag is off, such as imageMode "0" with no pair
                // found. needMatchCount went up by 1 earlier and comes back down here, so the
                // invoice counts as neither needed nor matched.
                matchResults.add(new MatchResult(billId, serialNo, null, "4", "2"));
                expenseIt.remove();
                needMatchCount--;
            }

        }

        // 批量更新匹配状态
        batchUpdateMatchStatus(matchResults);

        return Pair.of(needMatchCount, matchCount);
    }

    /**
     * Every expense invoice in the array is recorded as "1" with no scan serial, and the array
     * itself is left unchanged.
     */
    public static void matchByC41Rult(Long billId, JSONArray expenseInvoices, JSONArray scanInvoices, String scanNo) {
        if (CollectionUtils.isEmpty(expenseInvoices)) {
            return;
        }
        List<MatchResult> matchResults = new ArrayList<>(8);

        for (int i = 0; i < expenseInvoices.size(); i++) {
            JSONObject expenseInvoice = expenseInvoices.getJSONObject(i);

            String serialNo = expenseInvoice.getString("serialNo");
            LOGGER.info("标记未匹配发票(config-C41):影像={},发票流水号={}", scanNo, serialNo);

            matchResults.add(new MatchResult(billId, serialNo, null, "1", "2"));
        }
        batchUpdateMatchStatus(matchResults);
    }

    /**
     * 获取发票类型配置的匹配字段
     */
    private static List<String> getMatchFields(Long invoiceType) {
        // An unknown type or one with no entry rows gives an empty list, and checkMatchByConfig
        // then returns "2" for every pair.
        List<String> fields = new ArrayList<>();

        DynamicObject obj = InvoiceTypeService.getById(invoiceType);
        if (obj == null) {
            return fields;
        }

        DynamicObjectCollection coll = obj.getDynamicObjectCollection("entryentity");
        if (coll == null || coll.isEmpty()) {
            return fields;
        }

        for (DynamicObject row : coll) {
            // Only rows flagged make_match with a non-empty filed_no count, in entry-row order.
            if (InvoiceTypeService.getBoolField(row, "make_match")) {
                String fieldNo = row.getString("filed_no");
                if (StringUtils.isNotEmpty(fieldNo)) {
                    fields.add(fieldNo);
                }
            }
        }
        return fields;
    }

    /**
     * 计算两个发票的匹配等级
     */
    private static int calcMatchLevel(JSONObject expenseInvoice, JSONObject scanInvoice, List<String> matchFields) {
        // The level is the number of configured fields that are non-empty and equal on both sides.
        // A field missing on either side neither adds nor subtracts.
        int matchLevel = 0;
        for (String field : matchFields) {
            Object expenseVal = expenseInvoice.get(field);
            Object scanVal = scanInvoice.get(field);

            if (expenseVal == null || StringUtils.isEmpty(expenseVal.toString())
                    || scanVal == null || StringUtils.isEmpty(scanVal.toString())) {
                continue;
            }

            // When either side is numeric, the values are compared with BigDecimal.compareTo. So
            // 100.00 and "100" are equal, while an unparsable string falls back to plain string
            // equality in the catch.
            if (expenseVal instanceof Number || scanVal instanceof Number) {
                try {
                    BigDecimal expenseBd = new BigDecimal(expenseVal.toString());
                    BigDecimal scanBd = new BigDecimal(scanVal.toString());
                    if (expenseBd.compareTo(scanBd) == 0) {
                        matchLevel++;
                    }
                } catch (Exception e) {
                    if (expenseVal.toString().equals(scanVal.toString())) {
                        matchLevel++;
                    }
                }
            } else if (expenseVal.toString().equals(scanVal.toString())) {
                // Non-numeric values need an exact, case-sensitive string match.
                matchLevel++;
            }
        }
        return matchLevel;
    }

    /**
     * 获取发票类型配置的匹配阈值
     */
    private static int getMatchThreshold(Long invoiceType, boolean isC41) {
        // The threshold defaults to 2 when the type is not found, match_level is 0 or less, or
        // reading it fails.
        int threshold = 2;
        DynamicObject obj = InvoiceTypeService.getById(invoiceType);
        if (obj != null) {
            try {
                int configLevel = obj.getInt("match_level");
                if (configLevel > 0) {
                    threshold = configLevel;
                }
            } catch (Exception e) {
                // ignore
            }
        }

        // C41 且启用简化匹配规则时，阈值放宽一个字段
        if (isC41 && threshold > 2 && BdsConfigContant.simpleMatchRule()) {
            // For example, a configured 4 becomes 3 under C41 with the simple rule on, while a
            // threshold of 2 is never lowered.
            threshold--;
        }
        return threshold;
    }

    /**
     * Returns "3" for a match and "2" otherwise. invoiceTypeLong must be non-null because equals
     * is called on it.
     */
    public static String checkMatchByConfig(JSONObject expenseInvoice, JSONObject scanInvoice, Long invoiceTypeLong, List<String> matchFields, int threshold) {
        if (matchFields.isEmpty()) {
            return "2";
        }

        Long scanInvoiceType = scanInvoice.getLong("invoiceType");
        // The scanned invoice's "invoiceType" must equal the expense invoice's converted type id
        // before any field is compared.
        if (!invoiceTypeLong.equals(scanInvoiceType)) {
            return "2";
        }

        int matchLevel = calcMatchLevel(expenseInvoice, scanInvoice, matchFields);

        // For example, with fields [a,b,c] and threshold 2, equal values for a and c give level 2,
        // which returns "3".
        if (matchLevel >= threshold) {
            return "3";
        }

        return "2";
    }

    /**
     * Holds one invoice's outcome until the batch save. Every MatchResult built in this class has
     * match type "2".
     */
    private static class MatchResult {
        final Long billId;
        final String serialNo;
        final String scanSerialNo;
        final String matchStatus;
        final String matchType;

        MatchResult(Long billId, String serialNo, String scanSerialNo, String matchStatus, String matchType) {
            this.billId = billId;
            this.serialNo = serialNo;
            this.scanSerialNo = scanSerialNo;
            this.matchStatus = matchStatus;
            this.matchType = matchType;
        }
    }

    /**
     * 批量更新匹配状态
     *
     * @param results 匹配结果列表
     */
    private static void batchUpdateMatchStatus(List<MatchResult> results) {
        // With no results, there is no database or RIM call.
        if (CollectionUtils.isEmpty(results)) {
            return;
        }

        // 取第一条结果的单据ID
        Long billId = results.get(0).billId;

        // 批量加载所有相关的数据
        List<String> allSerialNos = results.stream()
                .map(r -> r.serialNo)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());

        // Only "3" results carry a scan serial, so this list may be empty.
        List<String> allScanSerialNos = results.stream()
                .map(r -> r.scanSerialNo)
                .filter(StringUtils::isNotEmpty)
                .collect(Collectors.toList());

        // 批量查询发票数据
        String billInvFields = MetadataUtil.getFields("bds_bill_invoice");
        // The bill id comes from the first result. Each call builds all its results with one
        // billId, so one query covers them.
        QFilter billidFilter = new QFilter("billid", "=", billId);
        QFilter serialFilter = new QFilter("serial_no", "in", allSerialNos);

        DynamicObject[] billInvoices = BusinessDataServiceHelper.load("bds_bill_invoice",
                billInvFields, new QFilter[]{billidFilter, serialFilter});

        // The map is keyed by serial_no, so a repeated serial keeps the last row loaded.
        Map<String, DynamicObject> billInvMap = new HashMap<>(billInvoices.length);
        for (DynamicObject obj : billInvoices) {
            billInvMap.put(obj.getString("serial_no"), obj);
        }

        Map<String, DynamicObject> scanInvMap = new HashMap<>();
        // Scanned rows are loaded only when some result has a scan serial, and the search is
        // limited to the bill's files from MatchService.getFileIds4Invoice.
        if (!allScanSerialNos.isEmpty()) {
            String bdsFields = MetadataUtil.getFields("bds_invoice");
            QFilter scanFileFilter = new QFilter("fileid", "in", MatchService.getFileIds4Invoice(billId));
            QFilter scanSerialFilter = new QFilter("serial_no", "in", allScanSerialNos);

            DynamicObject[] scanInvoices = BusinessDataServiceHelper.load("bds_invoice",
                    bdsFields, new QFilter[]{scanFileFilter, scanSerialFilter});

            for (DynamicObject obj : scanInvoices) {
                scanInvMap.put(obj.getString("serial_no"), obj);
            }
        }

        // 收集需要更新的数据
        String userId = RequestContext.get().getUserId();
        List<DynamicObject> toSaveBillInv = new ArrayList<>();
        List<DynamicObject> toSaveScanInv = new ArrayList<>();
        List<String> signSerialNos = new ArrayList<>();
        List<String> unSignSerialNos = new ArrayList<>();

        for (MatchResult r : results) {
            DynamicObject billInvoice = billInvMap.get(r.serialNo);
            if (billInvoice != null) {
                // A result with no loaded bill-invoice row is skipped on this side. bds_serial_no
                // is set on "3" and cleared for every other status.
                billInvoice.set("match_status", r.matchStatus);
                billInvoice.set("match_type", r.matchType);
                billInvoice.set("match_user", userId);
                if ("3".equals(r.matchStatus)) {
                    billInvoice.set("bds_serial_no", r.scanSerialNo);
                } else {
                    billInvoice.set("bds_serial_no", null);
                }
                toSaveBillInv.add(billInvoice);
            }

            if (StringUtils.isNotEmpty(r.scanSerialNo)) {
                DynamicObject scanInvoice = scanInvMap.get(r.scanSerialNo);
                if (scanInvoice != null) {
                    // The scanned row keeps its status only on "3" and is cleared otherwise. It is
                    // still linked back to the expense serial and the bill.
                    if ("3".equals(r.matchStatus)) {
                        scanInvoice.set("match_status", r.matchStatus);
                    } else {
                        scanInvoice.set("match_status", null);
                    }
                    scanInvoice.set("rim_serial_no", r.serialNo);
                    scanInvoice.set("match_type", r.matchType);
                    scanInvoice.set("match_user", userId);
                    scanInvoice.set("billid", r.billId);
                    toSaveScanInv.add(scanInvoice);
                }
            }

            // 收集签收状态的流水号
            if (StringUtils.isNotEmpty(r.serialNo)) {
                // Statuses "3" and "4" are sent to RIM as signed, and "1" and "2" as unsigned. For
                // example, results "3", "4" and "1" give two sign serials and one unsign serial.
                if ("3".equals(r.matchStatus) || "4".equals(r.matchStatus)) {
                    signSerialNos.add(r.serialNo);
                }
                if ("2".equals(r.matchStatus) || "1".equals(r.matchStatus)) {
                    unSignSerialNos.add(r.serialNo);
                }
            }
        }

        // 批量保存 - 在单个事务中完成
        try (TXHandle h = TX.required()) {
            // Both saves share one transaction. Any failure is logged, marks the transaction for
            // rollback and is rethrown, so neither save persists and the RIM sync below does not
            // run.
            try {
                if (!toSaveBillInv.isEmpty()) {
                    SaveServiceHelper.save(toSaveBillInv.toArray(new DynamicObject[0]));
                }
                if (!toSaveScanInv.isEmpty()) {
                    SaveServiceHelper.save(toSaveScanInv.toArray(new DynamicObject[0]));
                }
            } catch (Throwable e) {
                LOGGER.error("批量更新匹配状态失败", e);
                h.markRollback();
                throw e;
            }
        }

        // 同步签收状态到RIM（事务外执行）
        if (!signSerialNos.isEmpty()) {
            // The RIM calls run after the transaction block, so a RIM failure leaves the saved
            // statuses in place.
            MatchService.signToRim(signSerialNos);
        }
        if (!unSignSerialNos.isEmpty()) {
            MatchService.unSignToRim(unSignSerialNos);
        }
    }

}
