/*
 * Matches scanned (image-captured) invoices against the invoices submitted with bills, records the
 * pairing on both sides, and turns the result into a bill handle status and image status. Two
 * entry paths exist: autoMatch and its batch and async wrappers rework one bill at a time, while
 * autoMatchForScan starts from freshly scanned invoices and searches every bill for unsigned
 * invoices with the same match key. Manual changes go through updateMatchStatus and
 * scanMultiReport, which then recompute the bill status through updateImageHandleStatus. Every
 * status change ends in updateImageStatus, which saves the bill, may push to the image platform,
 * copies the image status to the bill's files and logs the operation. Sign and unsign notices go
 * to the rim service through signToRim and unSignToRim.
 */
package kd.imc.bds.common.match;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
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
import kd.imc.bds.common.collect.service.InvoiceSaveService;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.BdsFileConstant;
import kd.imc.bds.common.constant.BdsInvoiceConstant;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.enums.BdsBillStatusEnum;
import kd.imc.bds.common.expense.ImagePushService;
import kd.imc.bds.common.imageplatform.ImagePlatformHelper;
import kd.imc.bds.common.mode.AbstractScheme;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.mode.SchemeConfigUtils;
import kd.imc.bds.common.query.ExpenseQueryService;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.service.NotifyService;
import kd.imc.bds.common.utils.BillNoUtils;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.MetadataUtil;

import org.apache.commons.lang3.tuple.Pair;

/**
 * 发票匹配服务
 *
 */
public class MatchService {

    private static Log LOGGER = LogFactory.getLog(MatchService.class);

    private static final String XML_TOP = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><ImageList>";
    private static final String XML_BOTTOM = "</ImageList>";

    /**
     * 签收失败原因
     */
    private static final String SIGN_FAIL_DETAIL_NO_SCAN = "影像发票数据为空";
    private static final String SIGN_FAIL_ATTACH_NO_SIGN = "存在附件未签收";
    private static final String SIGN_FAIL_COUNT_NOT_EQUAL = "数量不一致";
    private static final String SIGN_FAIL_INVOICE_NO_SIGN = "存在发票未签收";
    /**
     * Unlike the other reasons, this one is stored with the exception message appended, as done in
     * the catch block of autoMatchByRule.
     */
    private static final String SIGN_FAIL_MATCH_ERROR = "影像匹配异常";
    private static final String SIGN_FAIL_COVER_COUNT_NOT_EQUAL = "封面数量不一致";
    /**
     * Stored when the handle status is a success, so a reason left from an earlier failed run is
     * overwritten.
     */
    private static final String SIGN_FAIL_EMPTY = "";

    // 异步自动匹配
    public static void asyncBatchAutoMatch(Collection<Long> billIdList) {
        // Hands the whole collection to batchAutoMatch as one task of the platform thread pool,
        // with pushErp forced to TRUE, and returns nothing to the caller.
        kd.bos.threads.ThreadPools.executeOnceIncludeRequestContext("AsyncbatchAutoMatchRun", () -> batchAutoMatch(billIdList, Boolean.TRUE));
    }

    // 批量自动匹配
    public static void batchAutoMatch(Collection<Long> billIdList, Boolean pushErp) {
        // Bills are processed one after another. autoMatchByRule catches its own exceptions and
        // records a failure status, but an exception on the notAutoMatch path propagates and stops
        // the remaining bills.
        if (!CollectionUtils.isEmpty(billIdList)) {
            billIdList.forEach((billId) -> autoMatch(billId, pushErp));
        }
    }

    /**
     * Convenience overload: no bill restriction (selectBillid null) and needRepeat true, so each
     * match key is signed only once.
     */
    public static JSONArray autoMatchForScan(Collection<Long> fileIds, Collection<Long> invoiceIds, boolean needSave, boolean needSign) {
        return autoMatchForScan(fileIds, invoiceIds, null, needSave, needSign, true);
    }

    /**
     * Same as the full overload with needRepeat true; a non-zero selectBillid limits matching to
     * that one bill.
     */
    public static JSONArray autoMatchForScan(Collection<Long> fileIds, Collection<Long> invoiceIds, Long selectBillid, boolean needSave, boolean needSign) {
        return autoMatchForScan(fileIds, invoiceIds, selectBillid, needSave, needSign, true);
    }

    /**
     * Same as the full overload without a bill restriction.
     */
    public static JSONArray autoMatchForScan(Collection<Long> fileIds, Collection<Long> invoiceIds, boolean needSave, boolean needSign, boolean needRepeat) {
        return autoMatchForScan(fileIds, invoiceIds, null, needSave, needSign, needRepeat);
    }

    /**
     * 影像上传按发票,匹配提单人单据 存库
     *
     * @param fileIds     影像文件id
     * @param invoiceIds  发票id
     * @param needSave    是否保存入库
     * @param needSign    是否通知rim签收
     * @param selectBillid 需要匹配的单据
     * @return
     */
    public static JSONArray autoMatchForScan(Collection<Long> fileIds, Collection<Long> invoiceIds, Long selectBillid, boolean needSave, boolean needSign, boolean needRepeat) {
        // Collects one row per pairing of bill, submitted invoice and scanned invoice, built by
        // createMatchJson. It stays empty when scan matching is disabled in config or no invoice
        // ids are given.
        JSONArray matchRet = new JSONArray();

        LOGGER.info("[影像匹配]按票签收 待匹配的影像发票{} 待匹配的影像文件id{} 限定单据id范围{} 是否更新入库{} 通知rim签收{} 是否去重{}", invoiceIds, fileIds, selectBillid, needSave, needSign, needRepeat);

        // Both the config switch and a non-empty invoiceIds are required; otherwise nothing is
        // loaded, saved or signed.
        if (BdsConfigContant.scanUploadMatch() && !CollectionUtils.isEmpty(invoiceIds)) {
            MainEntityType fileEntityType = EntityMetadataCache.getDataEntityType("bds_file");
            MainEntityType invoiceEntityType = EntityMetadataCache.getDataEntityType("bds_invoice");

            // Full entities are loaded, not query rows, because matchRuleByMatchKey modifies them
            // and they may be saved at the end.
            DynamicObject[] scanFiles = BusinessDataServiceHelper.load(fileIds.toArray(new Long[]{}), fileEntityType);
            DynamicObject[] scanInvoices = BusinessDataServiceHelper.load(invoiceIds.toArray(new Long[]{}), invoiceEntityType);
            LOGGER.info("[影像匹配]按发票自动签收{} {}　{} {}", fileIds, invoiceIds, scanFiles.length, scanInvoices.length);

            // Groups scanned invoices by the file they came from. An invoice with fileid 0 is left
            // out of the map and is never matched, though it is still saved when needSave is set.
            HashMap<Long, List<DynamicObject>> scanInvoiceMap = new HashMap<>(fileIds.size());
            ArrayList<String> scanMatchKeyList = new ArrayList<>(scanInvoices.length);
            HashSet<String> repeatContain = new HashSet<>(scanInvoices.length);
            for (DynamicObject scanInvoice : scanInvoices) {
                long fileid = scanInvoice.getLong("fileid");
                if (fileid != 0) {
                    String machKey = scanInvoice.getString("match_key");
                    if (StringUtils.isNotEmpty(machKey)) {
                        // Only non-empty keys go into the query list. Duplicates are kept, which
                        // does not change the result of the in filter.
                        scanMatchKeyList.add(machKey);
                    }
                    if (needRepeat) {
                        //按发票,影像去重，只签收一次
                        if (repeatContain.add(machKey)) {
                            List<DynamicObject> list = scanInvoiceMap.computeIfAbsent(fileid, k -> new ArrayList<>(8));
                            list.add(scanInvoice);
                        }
                    } else {
                        List<DynamicObject> list = scanInvoiceMap.computeIfAbsent(fileid, k -> new ArrayList<>(8));
                        list.add(scanInvoice);
                    }
                }
            }
            LOGGER.info("按发票自动签收{}", scanMatchKeyList);

            // Finds submitted bill invoices with one of the scanned keys that can still be signed.
            // A non-null, non-zero selectBillid adds a filter for that one bill.
            QFilter matchQf = new QFilter("match_key", "in", scanMatchKeyList);
            matchQf.and(new QFilter("can_invoice_sign", "=", "1"));//未签收
            if (selectBillid != null && selectBillid != 0) {
                matchQf.and(new QFilter("billid", "=", selectBillid));
            }
            DynamicObjectCollection temp = QueryServiceHelper.query("bds_bill_invoice", "id,billid", new QFilter[]{matchQf});

            //只签收当前登录组织的的单子
            if (!"1".equals(ImcConfigUtil.getValue("bds_config", "notUploadScanSameOrg"))) {
                List<Long> billIds = temp.stream().map(t -> t.getLong("billid")).filter(t -> t != 0).collect(Collectors.toList());
                long currentOrgId = RequestContext.get().getOrgId();
                if (currentOrgId != 0) {
                    QFilter orgQf = new QFilter("org_id", "=", currentOrgId);
                    QFilter matchBillIdQf = new QFilter("id", "in", billIds);
                    // The row limit is billIds.size(), which counts duplicate bill ids, so it is
                    // never below the number of distinct bills.
                    List<Object> orgSameBIllIdObjs = QueryServiceHelper.queryPrimaryKeys("bds_bill", new QFilter[]{orgQf, matchBillIdQf}, "id", billIds.size());
                    // A null result becomes an empty list, which removes every row below. Ids are
                    // parsed from their string form because the key type is not fixed.
                    List<Long> orgSameBIllIds = Optional.ofNullable(orgSameBIllIdObjs).orElseGet(ArrayList::new).stream().map(t -> Long.parseLong(t.toString())).collect(Collectors.toList());
                    // Rows are removed from temp in place, so the id lists built next contain only
                    // bills of the same organization.
                    Iterator<DynamicObject> tempIterator = temp.iterator();
                    while (tempIterator.hasNext()) {
                        DynamicObject next = tempIterator.next();
                        if (!orgSameBIllIds.contains(next.getLong("billid"))) {
                            LOGGER.info("【影像匹配】移除不属于当前登录组织的发票{}", next.getLong("id"));
                            tempIterator.remove();
                        }
                    }
                }
            }

            List<Long> expenseInvoiceIds = temp.stream().map(t -> t.getLong("id")).filter(t -> t != 0).collect(Collectors.toList());
            // billIds can repeat when one bill has several matching invoices, so the recount
            // below can run more than once for the same bill.
            List<Long> billIds = temp.stream().map(t -> t.getLong("billid")).filter(t -> t != 0).collect(Collectors.toList());
            DynamicObject[] expenseInvoices = BusinessDataServiceHelper.load(expenseInvoiceIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bds_bill_invoice"));
            DynamicObject[] bills = BusinessDataServiceHelper.load(billIds.toArray(new Long[0]), EntityMetadataCache.getDataEntityType("bds_bill"));
            LOGGER.info("按票自动签收结果{} {}", expenseInvoiceIds, billIds);
            // Groups the submitted invoices by match key in load order. One key maps to several
            // entries when the same invoice was submitted on more than one bill;
            // matchRuleByMatchKey resolves that case through findMultiReportInvoice.
            Map<String, List<DynamicObject>> expenseInvoiceMap = new LinkedHashMap<>(expenseInvoices.length);
            for (DynamicObject expenseInvoice : expenseInvoices) {
                String matchKey = expenseInvoice.getString("match_key");
                List<DynamicObject> matchList = expenseInvoiceMap.computeIfAbsent(matchKey, k -> new ArrayList<>(1));
                matchList.add(expenseInvoice);
            }
            // Taken from every loaded submitted invoice before matching, so the rim sign request
            // covers them all, including candidates that findMultiReportInvoice later drops from
            // the map lists.
            List<String> signSerialNos = Arrays.stream(expenseInvoices).map(t -> t.getString("serial_no")).collect(Collectors.toList());

            // The merge function keeps the later entry, so a duplicate id does not throw.
            Map<Long, DynamicObject> billMap = Arrays.stream(bills).collect(Collectors.toMap(t -> t.getLong("id"), a -> a, (a, b) -> b));
            // Filled by updateInvoiceMatchStatus with earlier scan serial numbers that a submitted
            // invoice pointed to before it was re-paired.
            List<String> dismissBdsSerialNo = new ArrayList<>(scanMatchKeyList.size());
            LOGGER.info("按票自动签收{} {} {} {} ", scanFiles.length, scanInvoiceMap.size(), expenseInvoiceMap.size(), billMap.size());
            matchRuleByMatchKey(scanFiles, scanInvoiceMap, expenseInvoiceMap, billMap, matchRet, dismissBdsSerialNo);
            LOGGER.info("按票自动签收结果 {} {}", matchRet, dismissBdsSerialNo);
            // Without needSave, the changes stay only on the loaded objects, but matchRet is still
            // returned. Saving before delDismissBdsPks means the new links are stored before
            // replaced scan invoices are removed.
            if (needSave) {
                SaveServiceHelper.save(scanFiles);
                SaveServiceHelper.save(scanInvoices);
                SaveServiceHelper.save(expenseInvoices);
                //影像删除
                delDismissBdsPks(dismissBdsSerialNo);
                //重算影像
                for (Long billid : billIds) {
                    RecognitionService.updateImageCount(billid);
                }
            }
            // Independent of needSave, so rim can be told to sign even when the local state is not
            // saved.
            if (needSign) {
                signToRim(signSerialNos);
            }
        }
        return matchRet;
    }

    /**
     * Returns true without calling rim when sign notification is off in config. An empty list
     * returns false without a call. Otherwise true only when rim replies with errcode "0000".
     */
    public static boolean signToRim(List<String> signSerialNos) {
        if (!BdsConfigContant.signNotifyRim()) {
            return true;
        }
        // 批量通知Rim签收
        if (CollectionUtils.isEmpty(signSerialNos)) {
            LOGGER.info("无签收成功的发票");
        } else {
            JSONObject signRet = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "signInvoice", new Object[]{signSerialNos});
            LOGGER.info("按发票签收结果{} {}", signSerialNos, signRet);
            if (signRet != null && "0000".equals(signRet.getString("errcode"))) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * Unlike signToRim there is no empty check, so an empty list is still sent to rim. True when
     * notification is off or rim replies with errcode "0000".
     */
    public static boolean unSignToRim(List<String> serialNos) {
        if (!BdsConfigContant.signNotifyRim()) {
            return true;
        }
        // 批量通知Rim反签收
        JSONObject unSignRet = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "unSignInvoice", new Object[]{serialNos});
        LOGGER.info("发票反签收结果{} {}", serialNos, unSignRet);
        if (unSignRet != null && "0000".equals(unSignRet.getString("errcode"))) {
            return Boolean.TRUE;
        }
        return Boolean.FALSE;
    }


    /**
     * @param scanFiles      影像图片
     * @param scanInvoiceMap 影像发票
     * @param expenseInvoiceMap 提单发票
     * @param billMap        单据
     * @param matchRet       匹配结果
     */
    private static void matchRuleByMatchKey(DynamicObject[] scanFiles, HashMap<Long, List<DynamicObject>> scanInvoiceMap, Map<String, List<DynamicObject>> expenseInvoiceMap, Map<Long, DynamicObject> billMap, JSONArray matchRet, List<String> dismissBdsSerialNo) {
        // For each file, each scanned invoice is classified. An empty key gives status "1". A key
        // with no candidate gives "2". One candidate gives "3" on both sides. Several candidates
        // pick one bill for the scan side only and emit a result row per remaining candidate.
        // Every automatic case uses match type "2".
        for (DynamicObject scanFile : scanFiles) {
            long scanFileid = scanFile.getLong("id");
            // This holds the bill of the last successful match among this file's invoices. After
            // the loop it overwrites the billid on every invoice of the file, including those just set to 0
            // as unmatched.
            DynamicObject bill = null;
            List<DynamicObject> scanInvoicesSub = scanInvoiceMap.get(scanFileid);
            // Files whose invoices all had fileid 0, or were dropped as repeats, are left
            // unchanged.
            if (scanInvoicesSub == null) continue;
            for (DynamicObject scanInvoice : scanInvoicesSub) {
                String matchKey = scanInvoice.getString("match_key");
                if (StringUtils.isNotEmpty(matchKey)) {
                    List<DynamicObject> expenseInvoices = expenseInvoiceMap.get(matchKey);
                    if (CollectionUtils.isEmpty(expenseInvoices)) {//still not found,just set matched status mismatch
                        // With no submitted invoice, the scanned invoice gets billid 0 and an
                        // empty rim serial number.
                        updateInvoiceMatchStatus(scanInvoice, null, "2", "2", dismissBdsSerialNo);
                    } else {
                        if (expenseInvoices.size() == 1) {
                            LOGGER.info("匹配成功1{} {}", scanFileid, expenseInvoices.size());
                            DynamicObject expenseInvoice = expenseInvoices.get(0);
                            // Pairs both sides. If the submitted invoice was linked to a different
                            // scan serial before, that old serial goes to dismissBdsSerialNo for
                            // delDismissBdsPks.
                            updateInvoiceMatchStatus(scanInvoice, expenseInvoice, "3", "2", dismissBdsSerialNo);
                            bill = billMap.get(expenseInvoice.getLong("billid"));
                            // A result row is written only when the bill was loaded into billMap.
                            if (bill != null) {
                                matchRet.add(createMatchJson(bill, expenseInvoice, scanInvoice));
                            }
                        } else {
                            // findMultiReportInvoice prunes this list inside the shared map, so
                            // any later scanned invoice with the same key sees only the remaining
                            // candidates.
                            DynamicObject multiReportInv = findMultiReportInvoice(expenseInvoices, billMap);
                            LOGGER.info("匹配成功2{} {} {}", scanFileid, expenseInvoices.size(), multiReportInv);
                            if (multiReportInv != null) {
                                // Only the scanned invoice is updated: it points to the chosen
                                // bill with an empty rim serial number. The candidate submitted
                                // invoices keep their match status and bds_serial_no until the
                                // user picks one through scanMultiReport.
                                updateScanInvoiceMatchStatus(scanInvoice, "3", "2", multiReportInv.getLong("billid"));
                                bill = billMap.get(multiReportInv.getLong("billid"));
                            }
                            // Several rows then carry the same scanInvoiceid, which is what
                            // checkFileIsMultiReport detects.
                            for (DynamicObject expenseInvoice : expenseInvoices) {
                                DynamicObject tempBillObj = billMap.get(expenseInvoice.getLong("billid"));
                                if (tempBillObj != null) {
                                    matchRet.add(createMatchJson(tempBillObj, expenseInvoice, scanInvoice));
                                }
                            }
                        }
                    }
                } else {
                    updateInvoiceMatchStatus(scanInvoice, null, "1", "2", dismissBdsSerialNo);
                }
            }
            if (bill != null) {
                // The file takes the bill's image number as its billno, not the bill's own billno.
                scanFile.set("billno", bill.get("image_no"));
                scanFile.set("billid", bill.get("id"));
                for (DynamicObject scanInvoice : scanInvoicesSub) {
                    scanInvoice.set("billid", bill.get("id"));
                }
            }
        }
    }

    /**
     * 按发票签收 处理 提交单同发票多单重复插入的情况
     * 找最早的未开单的，未开单只有一条
     * 都开单了，找最早的关联影像发票未签收的，其余全删除
     *
     * @param expenseInvoices 提单发票
     * @param billMap   单据
     * @return
     */
    private static DynamicObject findMultiReportInvoice(List<DynamicObject> expenseInvoices, Map<Long, DynamicObject> billMap) {
        // Picks, among bills carrying the same invoice, the candidate whose bill was created
        // earliest, preferring candidates in status "1" or "2". It then prunes the list to those
        // unmatched candidates. If none is unmatched, the list keeps only the pick, or becomes
        // empty when the pick has status "4". Example: A (earliest, "3"), B (later, "2"), C
        // (latest, "2") returns B and leaves [B, C]. If all three were "3", it returns A and
        // leaves [A]. Candidates with no loaded bill or no createtime are never picked, and ties
        // go to the earlier list entry.
        if (!CollectionUtils.isEmpty(expenseInvoices)) {
            if (expenseInvoices.size() == 1) {
                return expenseInvoices.get(0);
            } else {
                DynamicObject oldObj = null;
                DynamicObject oldAndUnMatchObj = null;
                Date old = null;
                Date oldAndUnMatch = null;
                ArrayList<Long> unMatchIds = new ArrayList<>();
                for (DynamicObject expenseInvoice : expenseInvoices) {
                    long expenseInvId = expenseInvoice.getLong("id");
                    long billid = expenseInvoice.getLong("billid");
                    String matchStatus = expenseInvoice.getString("match_status");

                    DynamicObject billObj = billMap.get(billid);
                    Date submitTime = null;
                    if (billObj != null) {
                        submitTime = billObj.getDate("createtime");
                    }
                    // Strict before() means the first entry wins among equal creation times.
                    if (submitTime != null && (old == null || submitTime.before(old))) {
                        old = submitTime;
                        oldObj = expenseInvoice;
                    }

                    if (("2".equals(matchStatus) || "1".equals(matchStatus)) && submitTime != null &&
                            (oldAndUnMatch == null || submitTime.before(oldAndUnMatch))) {
                        oldAndUnMatch = submitTime;
                        oldAndUnMatchObj = expenseInvoice;
                    }
                    if ("2".equals(matchStatus) || "1".equals(matchStatus)) {
                        unMatchIds.add(expenseInvId);
                    }
                }
                DynamicObject ret = oldObj;
                if (oldAndUnMatchObj != null) {
                    ret = oldAndUnMatchObj;
                }
                // Keeps the chosen invoice in the list when every candidate is already matched, so
                // the caller still emits a row for it.
                if (unMatchIds.isEmpty() && ret != null && !"4".equals(ret.getString("match_status"))) {
                    unMatchIds.add(ret.getLong("id"));
                }
                Iterator<DynamicObject> iterator = expenseInvoices.iterator();
                while (iterator.hasNext()) {
                    DynamicObject obj = iterator.next();
                    if (!unMatchIds.contains(obj.getLong("id"))) {
                        iterator.remove();
                    }
                }
                return ret;
            }
        }
        return null;

    }

    /**
     * The row links the bill (imageNo, billno, billid), the submitted invoice (billFileid,
     * billInvoiceid, rimSerialNo) and the scanned invoice (scanFileid, scanInvoiceid,
     * bdsSerialNo). scanMultiReport reads these keys back.
     */
    private static JSONObject createMatchJson(DynamicObject bill, DynamicObject expenseInvoice, DynamicObject scanInvoice) {
        JSONObject retJson = new JSONObject();
        retJson.put("imageNo", bill.getString("image_no"));
        retJson.put("billno", bill.getString("billno"));
        retJson.put("billType", bill.getString("bill_type_id"));
        retJson.put("creator", bill.getString("creator_id"));

        retJson.put("invoiceCode", scanInvoice.getString("invoice_code"));
        retJson.put("invoiceNo", scanInvoice.getString("invoice_no"));

        retJson.put("scanFileid", scanInvoice.getLong("fileid"));
        retJson.put("scanInvoiceid", scanInvoice.get("id"));
        retJson.put("billFileid", expenseInvoice.getLong("fileid"));
        retJson.put("billInvoiceid", expenseInvoice.getLong("id"));
        retJson.put("billid", bill.getLong("id"));

        retJson.put("rimSerialNo", expenseInvoice.getString("serial_no"));
        retJson.put("bdsSerialNo", scanInvoice.getString("serial_no"));
        return retJson;
    }

    /**
     * With a submitted invoice, both sides are cross-linked by serial number and the submitted
     * invoice's billid is copied to the scanned one. Status "4" on the submitted invoice is kept,
     * while the scanned invoice always takes matchStatus. With a null submitted invoice, only the
     * scanned side is set, with billid 0 and an empty rim serial number.
     */
    private static void updateInvoiceMatchStatus(DynamicObject scanInvoice, DynamicObject billInvoice, String matchStatus, String matchType, List<String> dismissBdsSerialNos) {
        String scanSerialNo = scanInvoice.getString("serial_no");
        String expenseSerialNo = "";
        long billid = 0;
        if (billInvoice != null) {
            String dismissBdsSerialNo = billInvoice.getString("bds_serial_no");
            // A differing old bds_serial_no means the submitted invoice is being re-paired, so the
            // previous scan invoice is queued for dismissal.
            if (!StringUtils.equals(scanSerialNo, dismissBdsSerialNo)) {
                dismissBdsSerialNos.add(dismissBdsSerialNo);
            }
            expenseSerialNo = billInvoice.getString("serial_no");
            billid = billInvoice.getLong("billid");
            String matchStatusOfOld = billInvoice.getString("match_status");
            if (!"4".equals(matchStatusOfOld)) {
                billInvoice.set("match_status", matchStatus);
            }
            billInvoice.set("match_type", matchType);
            billInvoice.set("bds_serial_no", scanSerialNo);
            billInvoice.set("match_user", RequestContext.get().getUserId());
        }

        scanInvoice.set("match_status", matchStatus);
        scanInvoice.set("match_type", matchType);
        scanInvoice.set("billid", billid);
        scanInvoice.set("rim_serial_no", expenseSerialNo);
        scanInvoice.set("match_user", RequestContext.get().getUserId());

    }

    /**
     * Scan side only: it points to a bill but clears rim_serial_no, because no single submitted
     * invoice is paired yet.
     */
    public static void updateScanInvoiceMatchStatus(DynamicObject scanInvoice, String matchStatus, String matchType, long billid) {
        scanInvoice.set("match_status", matchStatus);
        scanInvoice.set("match_type", matchType);
        scanInvoice.set("billid", billid);
        scanInvoice.set("rim_serial_no", "");
        scanInvoice.set("match_user", RequestContext.get().getUserId());
    }

    /***
     * 自动签收
     *
     * @param billId   单据
     */
    public static void autoMatch(Long billId, Boolean pushErp) {
        //是否开启发票不匹配
        if (BdsConfigContant.notAutoMatch()) {
            // The notAutoMatch config chooses between only refreshing status and running the full
            // matching rules.
            notAutoMatch(billId, pushErp);
        } else {
            autoMatchByRule(billId, pushErp);
        }
    }

    /**
     * 不自动匹配
     */
    public static void notAutoMatch(Long billId, Boolean pushErp) {
        // Recounts images first, then loads the bill. Passing its current handle_status keeps that
        // value while updateImageStatus recomputes the image status and may push to the platform.
        // An empty handle_status leaves the image status unchanged.
        RecognitionService.updateImageCount(billId, true);
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
        //操作状态不变
        MatchService.updateImageStatus(billInfo, billInfo.getString("handle_status"), pushErp, "");
    }

    /**
     * 自动发票匹配
     *
     * @param billId
     */
    public static void autoMatchByRule(Long billId, Boolean pushErp) {
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));
        String scanBillNo = billInfo.getString("image_no");
        billInfo.getString("expense_id");
        billInfo.getString("billno");
        // The scheme is read once and reused by the count and attachment checks, updateImageStatus
        // reading it again itself.
        AbstractScheme scheme = SchemeConfigUtils.getSchemeConfig(billId);
        //发票数量校验是否关闭、附件是否已签收
        boolean notInvoiceCountVerify = notInvoiceCountVerify(billId, scheme);
        // Both checks run before the try block, so an exception from them is not turned into a
        // fail status and propagates to the caller.
        boolean alreadySignForAttach = ImagePushService.alreadySignForAttach(billInfo, false, scheme);
        LOGGER.info("开始匹配影像 {}... countVerify{} attachSign{}", scanBillNo, notInvoiceCountVerify, alreadySignForAttach);
        try {
            //影像封面数量管控
            if (coverCountNotEqual(billInfo)) {
                LOGGER.info("封面数量管控校验失败  {}", scanBillNo);
                updateImageStatus(billInfo, "6", pushErp, SIGN_FAIL_COVER_COUNT_NOT_EQUAL);
                return;
            }
            //初始化所有匹配状态
            initMatchStatus(billId);

            QFilter billidFilter = new QFilter("billid", "=", billId);
            QFilter deleteStatus = new QFilter("delete_status", "=", "0");
            //提单发票
            JSONArray expenseInvoices = ExpenseQueryService.getExpenseInvoice(billId);
            // A JSON round trip gives an independent copy taken before matching, so
            // billInvoiceDedup sees the submitted invoices as loaded, whatever the matching calls
            // do to the original array.
            JSONArray expenseInvoicesCopy = JSONObject.parseArray(expenseInvoices.toJSONString());
            // With count checks off, attachments signed and no submitted invoices, the bill goes
            // straight to handle status "8".
            if (notInvoiceCountVerify && alreadySignForAttach && CollectionUtils.isEmpty(expenseInvoices)) {
                LOGGER.info("无发票,自动已签收~");
                updateImageStatus(billInfo, "8", pushErp, "");
                return;
            }

            String imageMode = billInfo.getString("image_mode");
            String needSignStr = billInfo.getString("sign_flag");
            boolean needSign = false;
            if ("1".equals(needSignStr)) {
                needSign = true;
            }

            LOGGER.info("影像模式配置{} imageMode{} needSign{}", scanBillNo, imageMode, needSignStr);

            //影像采集的发票
            QFilter fileIdsFilter = new QFilter("fileid", "in", MatchService.getFileIds4Invoice(billId));
            // Scanned invoices are limited to non-deleted rows of this bill that sit in its
            // non-deleted top-level invoice files.
            DynamicObjectCollection queryScanBill = QueryServiceHelper.query("bds_invoice", "serial_no,invoice_json_tag", new QFilter[]{deleteStatus, billidFilter, fileIdsFilter});
            // A bill flagged for signing with no scanned invoices fails immediately. Without the
            // flag, matching goes on with an empty list.
            if (needSign && CollectionUtils.isEmpty(queryScanBill)) {
                LOGGER.info("影像发票数据为空{}", scanBillNo);
                updateImageStatus(billInfo, "6", pushErp, SIGN_FAIL_DETAIL_NO_SCAN);
                return;
            }
            JSONArray scanInvoices = new JSONArray();
            for (DynamicObject dynamicObject : queryScanBill) {
                // An empty tag parses to null, so the following put throws and the bill ends in
                // the catch block with a match error.
                JSONObject scanInvoice = JSONObject.parseObject(dynamicObject.getString("invoice_json_tag"));
                scanInvoice.put("serialNo", dynamicObject.getString("serial_no"));
                scanInvoices.add(scanInvoice);
            }
            LOGGER.info("开始匹配单据{}", scanBillNo);
            //开票
            LOGGER.info("autoMatch C42匹配成功~");
            // The first pass, with isC41 false, supplies both the number of invoices that need
            // matching (left) and the number matched (right).
            Pair<Integer, Integer> matchByC42RultPair = matchByC42Rult(billId, expenseInvoices, scanInvoices, scanBillNo, false, imageMode);
            int needMatchCount = matchByC42RultPair.getLeft();
            int matchCount = matchByC42RultPair.getRight();
            //合并开票
            LOGGER.info("autoMatch C41匹配成功~");
            // The second pass with isC41 true only adds to matchCount; its needed count is
            // ignored.
            Pair<Integer, Integer> matchByC41RultPair = matchByC42Rult(billId, expenseInvoices, scanInvoices, scanBillNo, true, imageMode);
            matchCount += matchByC41RultPair.getRight();
            //多影像Z01
            matchByC41Rult(billId, expenseInvoices, scanInvoices, scanBillNo);
            String handleStatus = null;
            String signFailDetail = SIGN_FAIL_EMPTY;

            //影像发票与提单人发票去重
            billInvoiceDedup(billId, expenseInvoicesCopy, scanInvoices);

            // Decision order: unsigned attachments fail first; then ignoreInvoiceCount may accept
            // without counting; otherwise matched must reach needed and the count check must pass.
            // Example: needed 3, matched 3 and equal counts give "7"; matched 2 gives "6" with the
            // invoice-not-signed reason.
            if (!alreadySignForAttach) {
                handleStatus = "6";
                signFailDetail = SIGN_FAIL_ATTACH_NO_SIGN;
            } else if (ignoreInvoiceCount(needSign, imageMode)) {
                //全电+标准模式不判断数量    扫描版简易模式不判断数量
                handleStatus = "8";
            } else {
                if (matchCount >= needMatchCount) {
                    handleStatus = "7";
                    if (invoiceCountNotEqual(billId, billInfo, scheme)) {
                        LOGGER.info("签收失败,数量不一致");
                        handleStatus = "6";
                        signFailDetail = SIGN_FAIL_COUNT_NOT_EQUAL;
                    }
                } else {
                    handleStatus = "6";
                    signFailDetail = SIGN_FAIL_INVOICE_NO_SIGN;
                }
            }

            LOGGER.info("autoMatch 更新匹配状态~");
            updateImageStatus(billInfo, handleStatus, pushErp, signFailDetail);
            LOGGER.info("结束匹配影像{}...", scanBillNo);
        } catch (Exception e) {
            LOGGER.info("autoMatch 影像匹配失败~{} {}", billId, pushErp);
            LOGGER.error(e);
            updateImageStatus(billInfo, "6", pushErp, SIGN_FAIL_MATCH_ERROR + e.getMessage());
            LOGGER.error("影像匹配失败billId:" + billId + "-scanBillNo" + scanBillNo, e);
        }
    }

    /**
     * 影像采集 发票跟提单人去重
     *
     * @param billId
     * @param expenseInvoices
     * @param scanInvoices
     */
    public static void billInvoiceDedup(Long billId, JSONArray expenseInvoices, JSONArray scanInvoices) {
        //是否开启影像采集发票跟提单人去重
        boolean isOpen = BdsConfigContant.openBillInvoiceDedup();

        // Only when the config switch is on. Earlier dedup records of the bill are deleted first,
        // so each run rebuilds them.
        if (isOpen) {
            //删除影像重复关系
            DeleteServiceHelper.delete("bds_bill_inv_dedup", new QFilter("billid", "=", billId).toArray());
            LOGGER.info("影像采集发票去重, billId:{}", billId);

            //提单人电票的发票
            Map<String, JSONObject> expenseEleMatchKeys = new HashMap<>();
            // Only electric submitted invoices with a non-empty key are collected. A later invoice
            // with the same key overwrites the earlier one in the map.
            for (int i = 0; i < expenseInvoices.size(); i++) {
                JSONObject expenseInvoice = expenseInvoices.getJSONObject(i);
                String invoiceType = expenseInvoice.getString("invoiceType");
                Long invoiceTypeLong = InputInvoiceTypeEnum.getInvoiceTypeByAwsType(invoiceType);
                if (InputInvoiceTypeEnum.isElectricInvoice(invoiceTypeLong)) {
                    String matchKey = InvoiceRuleUtil.getInvoiceMatchKey(expenseInvoice);
                    if (StringUtils.isNotEmpty(matchKey)) {
                        expenseEleMatchKeys.put(matchKey, expenseInvoice);
                    }
                }
            }
            if (expenseEleMatchKeys.isEmpty()) {
                return;
            }
            LOGGER.info("提单人上传的发票key {}", expenseEleMatchKeys);

            //获取影像采集发票，判断相同的发票全部删除
            Iterator<Object> scanIt = scanInvoices.iterator();
            // The iterator never removes, so the scanInvoices array itself keeps every entry. Only
            // the stored records change.
            while (scanIt.hasNext()) {
                JSONObject scanInvoice = (JSONObject) scanIt.next();
                String scanSerialNo = scanInvoice.getString("serialNo");
                String scanMatchKey = InvoiceRuleUtil.getInvoiceMatchKey(scanInvoice);
                LOGGER.info("影像采集发票key billId:{}, matchKey:{} scanSerialNo:{}", billId, scanMatchKey, scanSerialNo);
                if (StringUtils.isNotEmpty(scanMatchKey) && expenseEleMatchKeys.containsKey(scanMatchKey)) {
                    LOGGER.info("删除影像采集与提单人相同的发票 billId:{}, matchKey:{} scanSerialNo:{}", billId, scanMatchKey, scanSerialNo);
                    String rimSerialNo = expenseEleMatchKeys.get(scanMatchKey).getString("serialNo");

                    QFilter billIdFilter = new QFilter("billid", "in", billId);
                    QFilter serialNoFilter = new QFilter("serial_no", "=", scanSerialNo);

                    //删除bds发票
                    DynamicObject needDelInv = BusinessDataServiceHelper.loadSingle("bds_invoice", "delete_status,fileid,invoice_json_tag", new QFilter[]{billIdFilter, serialNoFilter});
                    // The scanned invoice is soft-deleted, not removed, and a dedup record keeps
                    // its tag and both serial numbers so the pairing can be traced.
                    if (needDelInv != null) {
                        //保存影像重复关系
                        DynamicObject billInvDedup = BusinessDataServiceHelper.newDynamicObject("bds_bill_inv_dedup");
                        billInvDedup.set("billid", billId);
                        billInvDedup.set("serial_no", rimSerialNo);
                        billInvDedup.set("bds_serial_no", scanSerialNo);
                        billInvDedup.set("create_time", new Date());
                        billInvDedup.set("invoice_json_tag", needDelInv.getString("invoice_json_tag"));

                        needDelInv.set("delete_status", "1");
                        SaveServiceHelper.save(new DynamicObject[]{needDelInv});

                        //判断删除文件
                        long fileid = needDelInv.getLong("fileid");
                        if (fileid != 0) {
                            QFilter fileidFilter = new QFilter("fileid", "=", fileid);
                            QFilter notDelFilter = new QFilter("delete_status", "!=", "1");
                            //查询文件关联的发票是否全部删除，是，删除文件
                            DynamicObjectCollection billColl = QueryServiceHelper.query("bds_invoice", "id", new QFilter[]{fileidFilter, billIdFilter, notDelFilter});
                            DynamicObject fileObj = BusinessDataServiceHelper.loadSingle("bds_file", "file_url,delete_status", new QFilter[]{new QFilter("id", "=", fileid)});

                            if (fileObj != null) {
                                billInvDedup.set("file_url", fileObj.getString("file_url"));
                            }
                            // The dedup record is saved only in this branch, after the file url
                            // has been attached.
                            SaveServiceHelper.save(new DynamicObject[]{billInvDedup});

                            // The file is soft-deleted only when none of this bill's invoices on
                            // it remain undeleted.
                            if (billColl != null && !billColl.isEmpty()) {
                                continue;
                            }
                            if (fileObj != null) {//兼容图片信息不存在
                                fileObj.set("delete_status", "1");
                                SaveServiceHelper.save(new DynamicObject[]{fileObj});
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * With openEleBillNeedCountEqual on, counting is skipped unless imageMode is "1" or "3". With
     * it off, counting is skipped exactly when the bill is not flagged for signing.
     */
    private static boolean ignoreInvoiceCount(boolean needSign, String imageMode) {
        boolean openConfig = BdsConfigContant.openEleBillNeedCountEqual();
        LOGGER.info("eleBillNeedCount{}", openConfig);
        if (openConfig) {
            return !"1".equals(imageMode) && !"3".equals(imageMode);//全电
        } else {
            return !needSign;
        }
    }

    /**
     * 是否关闭签收数量校验
     *
     * @param billId
     * @return
     */
    private static boolean notInvoiceCountVerify(Long billId, AbstractScheme scheme) {
        // True (verification closed) only when the global setting is not "1" and the scheme does
        // not ask for count verification.
        String invoiceCountVerify = ImcConfigUtil.getValue("bds_config", "sign_invoice_count_verify");
        return !StringUtils.equals("1", invoiceCountVerify)
                && !scheme.matchCountVerify();
    }

    private static boolean openDeductionVerification() {
        // True only when deduction_verification is "1"; invoiceCountNotEqual then counts distinct
        // code and number pairs.
        String deductionVerify = ImcConfigUtil.getValue("bds_config", "deduction_verification");
        return deductionVerify != null && StringUtils.equals("1", deductionVerify);
    }

    /**
     * 匹配
     * 发票代码
     * 发票号码
     * 开票日期
     * 金额
     * 费用id是财务系统的入账id
     * 提取影像2提取
     *
     * @param isC41 c42 or c41
     * @param expenseInvoices
     * @param scanInvoices
     */
    private static Pair<Integer, Integer> matchByC42Rult(Long billId, JSONArray expenseInvoices, JSONArray scanInvoices, String scanNo, boolean isC41, String imageMode) {
        // Chooses the rule implementation by config. Both return a pair, which autoMatchByRule
        // reads as needed count on the left and matched count on the right.
        boolean closeMatchRuleByFileTypeConfig = BdsConfigContant.closeMatchRuleByFileTypeConfig();
        LOGGER.info("影像匹配走旧版 {}", closeMatchRuleByFileTypeConfig);
        if (closeMatchRuleByFileTypeConfig) {
            return MatchServiceRuleOldImp.matchByC42Rult(billId, expenseInvoices, scanInvoices, scanNo, isC41, imageMode);
        } else {
            return MatchServiceRuleConfigImp.matchByC42Rult(billId, expenseInvoices, scanInvoices, scanNo, isC41, imageMode);
        }
    }

    /**
     * 匹配
     * 费用id是财务系统的入账id
     * 提取
     * 影像类型为发票且关联影像多张图片匹配
     * 第一张发票匹配成功后后续的影像都是多影像的
     *
     * @param expenseInvoices
     * @param scanInvoices
     */
    private static void matchByC41Rult(Long billId, JSONArray expenseInvoices, JSONArray scanInvoices, String scanNo) {
        // Same dispatch as matchByC42Rult, but no counts are returned.
        boolean closeMatchRuleByFileTypeConfig = BdsConfigContant.closeMatchRuleByFileTypeConfig();
        LOGGER.info("影像匹配走旧版 {}", closeMatchRuleByFileTypeConfig);
        if (closeMatchRuleByFileTypeConfig) {
            MatchServiceRuleOldImp.matchByC41Rult(billId, expenseInvoices, scanInvoices, scanNo);
        } else {
            MatchServiceRuleConfigImp.matchByC41Rult(billId, expenseInvoices, scanInvoices, scanNo);
        }

    }


    /**
     * 人工推送erp
     *
     * @param billIds
     */
    public static void manualPushErp(List<Long> billIds) {
        // Forces handle status "7" with pushErp true for each loaded bill. Whether anything is
        // pushed still depends on the scheme and manual sign checks in updateImageStatus.
        if (CollUtils.isEmpty(billIds)) {
            return;
        }

        DynamicObject[] billArr = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("bds_bill"));
        for (DynamicObject billObj : billArr) {
            MatchService.updateImageStatus(billObj, "7", true, "");
        }
    }


    /**
     * 影像状态回传，图片回传，字段更新
     *
     * @param billInfo
     * @param handleStatus
     * @param pushErp      推送erp标识
     * @param signFailDetail
     */
    private static void updateImageStatus(DynamicObject billInfo, String handleStatus, Boolean pushErp, String signFailDetail) {
        // The image status is derived from the previous status and the new handle status, and may
        // then be replaced by the image platform's answer.
        String prevStatus = billInfo.getString("image_status");
        String currentImageStatus = getImageStatus(prevStatus, handleStatus);
        billInfo.set("handle_status", handleStatus);
        billInfo.set("modifytime", new Date());
        billInfo.set("sign_fail_detail", signFailDetail);

        String imageNo = billInfo.getString("image_no");
        String operateType = "match";
        billInfo.getString("collect_from");
        // A null pushErp counts as permission to push.
        boolean isPushErp = null == pushErp || pushErp;

        AbstractScheme scheme = SchemeConfigUtils.getSchemeConfig(billInfo.getLong("id"));
        // 全局配置人工签收 或 影像模式配置人工签收
        boolean manualSignByGlobe = BdsConfigContant.openManualBillSignWay();
        boolean manualSignByScheme = scheme.openManualBillSignWay();
        boolean autoSubmitByScheme = scheme.signFinishAutoSubmit();
        boolean submitSignStatus = scheme.submitSignStatus(handleStatus);
        LOGGER.info("全局配置人工签收 {} 影像模式配置人工签收 {} 影像模式配置自动提交 {} 影像模式配置签收状态是否自动提交 {}", manualSignByGlobe, manualSignByScheme, autoSubmitByScheme, submitSignStatus);
        // 是否需要自动推送erp
        boolean canSubmit = autoSubmitByScheme && submitSignStatus && !manualSignByGlobe && !manualSignByScheme;
        LOGGER.info("是否自动提交erp {}", canSubmit);
        if (canSubmit && isPushErp) {
            Map<String, Object> param = new HashMap<>(8);
            param.put("imageNo", imageNo);
            LOGGER.info("updateImageStatus pushStatusToImagePlatform imageNo={}", param.get("imageNo"));
            // The platform's returned value becomes the stored image status, and the log records
            // "push_erp" instead of "match".
            currentImageStatus = ImagePlatformHelper.pushStatusToImagePlatform(param, prevStatus);
            operateType = "push_erp";

        }

        billInfo.set("image_status", currentImageStatus);
        LOGGER.info("更新状态,影像{},imageStatus:{},handleStatus:{}", imageNo, currentImageStatus, handleStatus);

        SaveServiceHelper.save(new DynamicObject[]{billInfo});

        //插入日志
        BillLogService service = new BillLogService();
        service.insertOprateLog(billInfo.getLong("id"), operateType, currentImageStatus, prevStatus);

        Long billId = billInfo.getLong("id");
        // Every bds_file row with this billid gets the same image status, with no filter on delete
        // status.
        DynamicObject[] fileInfoArr = BusinessDataServiceHelper.load("bds_file", "image_status", new QFilter[]{new QFilter("billid", "=", billId)});
        for (DynamicObject fileInfo : fileInfoArr) {
            fileInfo.set("image_status", currentImageStatus);
        }
        SaveServiceHelper.save(fileInfoArr);

        if (BdsConfigContant.mdsReUpdateImageCount()) {
            RecognitionService.updateImageCount(billId);
        }

        NotifyService.notifyWhenSubmitErp(Collections.singletonList(billId));
    }

    private static String getImageStatus(String imageStatus, String handleStatus) {
        // An empty handle status returns the image status unchanged, and the add-scan state always
        // becomes add-submit. Otherwise "7" and "6" give success or failure, in their resubmit
        // variants when the previous status was resubmit, and "8" gives all-ready. Example:
        // previous resubmit with handle "6" gives re-sign-fail. Any other handle value keeps the
        // previous status.
        if (StringUtils.isEmpty(handleStatus)) return imageStatus;
        if (BdsBillStatusEnum.addscan(imageStatus)) {
            return BdsBillStatusEnum.STATUS_ADD_SUBMIT.getStatus();
        }
        if ("7".equals(handleStatus)) {
            imageStatus = BdsBillStatusEnum.STATUS_RESUBMIT.getStatus().equals(imageStatus) ? BdsBillStatusEnum.STATUS_RE_SIGN_SUCCESS.getStatus() : BdsBillStatusEnum.STATUS_SIGN_SUCCESS.getStatus();
        } else if ("6".equals(handleStatus)) {
            imageStatus = BdsBillStatusEnum.STATUS_RESUBMIT.getStatus().equals(imageStatus) ? BdsBillStatusEnum.STATUS_RE_SIGN_FAIL.getStatus() : BdsBillStatusEnum.STATUS_SIGN_FAIL.getStatus();
        } else if ("8".equals(handleStatus)) {
            imageStatus = BdsBillStatusEnum.STATUS_ALL_READY.getStatus();
        }

        return imageStatus;
    }

    /**
     * Submitted invoices in status "4" keep their links. Every other one, and every scanned
     * invoice of the bill, goes back to "2" with serial links and match type cleared.
     */
    private static void initMatchStatus(Long billId) {
        QFilter qFilter = new QFilter("billid", "=", billId);
        QFilter matchFilter = new QFilter("match_status", "!=", "4");

        DynamicObject[] bdsBillInvoices = BusinessDataServiceHelper.load("bds_bill_invoice", "bds_serial_no,match_status,match_type", new QFilter[]{matchFilter, qFilter});
        for (DynamicObject bdsBillInvoice : bdsBillInvoices) {
            bdsBillInvoice.set("bds_serial_no", null);
            bdsBillInvoice.set("match_status", "2");
            bdsBillInvoice.set("match_type", null);
        }

        DynamicObject[] bdsInvoices = BusinessDataServiceHelper.load("bds_invoice", "rim_serial_no,match_status,match_type", qFilter.toArray());
        for (DynamicObject bdsInvoice : bdsInvoices) {
            bdsInvoice.set("rim_serial_no", null);
            bdsInvoice.set("match_status", "2");
            bdsInvoice.set("match_type", null);
        }
        // Both saves share one transaction; a failure marks rollback and rethrows, so neither side
        // is half reset.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(bdsBillInvoices);
                SaveServiceHelper.save(bdsInvoices);
            } catch (Throwable e) {
                LOGGER.error("更新匹配状态失败", e);
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 手动更新匹配状态
     * 发票号码、类型、金额去重匹配
     *
     * @param billId       单据ID
     * @param serialNo     目标发票流水号
     * @param scanSerialNo 影像发票流水号
     * @param matchStatus  匹配状态
     * @param matchType    匹配类型
     * @param operateType  操作类型，0解绑，1匹配
     * @param pushErp      是否推送erp
     * @return
     */
    public static JSONObject updateMatchStatus(Long billId, String serialNo, String scanSerialNo, String matchStatus, String matchType, String operateType, Boolean pushErp) {
        // Overload that always recomputes the bill handle status afterwards.
        return updateMatchStatus(billId, serialNo, scanSerialNo, matchStatus, matchType, operateType, true, pushErp);
    }

    /**
     * 手动更新匹配状态
     * 发票号码、类型、金额去重匹配
     *
     * @param billId             单据ID
     * @param serialNo           目标发票流水号
     * @param scanSerialNo       影像发票流水号
     * @param matchStatus        匹配状态
     * @param matchType          匹配类型
     * @param operateType        操作类型，0解绑，1匹配
     * @param updateBillStatus   修改签收快照状态
     * @param pushErp            是否推送erp
     * @return
     */
    public static JSONObject updateMatchStatus(Long billId, String serialNo, String scanSerialNo, String matchStatus, String matchType, String operateType, boolean updateBillStatus, Boolean pushErp) {
        // A missing bill id or submitted serial number is rejected before anything is read.
        if (billId == null || StringUtils.isEmpty(serialNo)) {
            return ResultContant.createJSONObject("0001", "单据ID或发票流水号为空");
        }
        LOGGER.info("【匹配服务】更新匹配状态单据id:{},收票流水号：{},影像流水号：{},匹配状态：{}，匹配类型：{}，是否更新单据匹配状态：{}",
                billId, serialNo, scanSerialNo, matchStatus, matchType, updateBillStatus);
        //查询单据发票
        QFilter billidFilter = new QFilter("billid", "=", billId);
        QFilter serialFilter = new QFilter("serial_no", "=", serialNo);

        // Unbinding ("0") requires a stored pair of exactly these two serial numbers in status
        // "3"; otherwise code 0004 or 0005 is returned and nothing changes.
        if ("0".equals(operateType)) {
            QFilter bdsSerialFilter = new QFilter("bds_serial_no", "=", scanSerialNo);
            DynamicObject object = QueryServiceHelper.queryOne("bds_bill_invoice", "match_status", new QFilter[]{billidFilter, serialFilter, bdsSerialFilter});
            if (object == null) {
                return ResultContant.createJSONObject("0004", "非匹配关系，请重新选择");
            }
            String status = object.getString("match_status");
            if (!"3".equals(status)) {
                return ResultContant.createJSONObject("0005", "已解绑，无需再次解绑");
            }
        }

        String fields = MetadataUtil.getFields("bds_bill_invoice");
        DynamicObject billInvoice = BusinessDataServiceHelper.loadSingle("bds_bill_invoice", fields, new QFilter[]{billidFilter, serialFilter});

        if (billInvoice != null) {
            // Binding keeps the scan serial link only for status "3"; any other status clears it.
            // Every operateType other than "1" is handled as an unbind, resetting to "2".
            if ("1".equals(operateType)) {
                billInvoice.set("serial_no", serialNo);
                if (!"3".equals(matchStatus)) {
                    billInvoice.set("bds_serial_no", null);
                } else {
                    billInvoice.set("bds_serial_no", scanSerialNo);
                }
                billInvoice.set("match_status", matchStatus);
                billInvoice.set("match_type", matchType);
            } else {
                billInvoice.set("bds_serial_no", null);
                billInvoice.set("match_status", "2");
                billInvoice.set("match_type", null);
            }
            //update user
            billInvoice.set("match_user", RequestContext.get().getUserId());
        } else {
            return ResultContant.createJSONObject("0002", "单据发票不存在");
        }

        JSONObject data = new JSONObject();
        // The scanned invoice is looked up by serial number among the bill's current invoice
        // files. With an empty scanSerialNo and no match, only the submitted invoice is saved.
        QFilter scanFilter = (new QFilter("fileid", "in", MatchService.getFileIds4Invoice(billId))).and("serial_no", "=", scanSerialNo);
        String bdsFields = MetadataUtil.getFields("bds_invoice");
        DynamicObject scanInvoice = BusinessDataServiceHelper.loadSingle("bds_invoice", bdsFields, scanFilter.toArray());
        if (scanInvoice != null) {
            if ("1".equals(operateType)) {
                if (!"3".equals(matchStatus)) {
                    // For a bind with a status other than "3", the scanned invoice's status is
                    // cleared while its rim serial link is still set.
                    scanInvoice.set("match_status", null);
                } else {
                    scanInvoice.set("match_status", matchStatus);
                }
                scanInvoice.set("rim_serial_no", serialNo);
                scanInvoice.set("match_type", matchType);
            } else {
                scanInvoice.set("rim_serial_no", null);
                scanInvoice.set("match_status", "2");
                scanInvoice.set("match_type", null);
            }
            scanInvoice.set("match_user", RequestContext.get().getUserId());
            scanInvoice.set("billid", billId);
        } else if (StringUtils.isNotEmpty(scanSerialNo)) {
            return ResultContant.createJSONObject("0003", "影像单据发票不存在");
        }

        // Both records are saved in one transaction, rolled back together on failure.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{billInvoice});
                if (scanInvoice != null) {
                    SaveServiceHelper.save(new DynamicObject[]{scanInvoice});
                }
            } catch (Throwable e) {
                LOGGER.error("更新匹配状态失败", e);
                h.markRollback();
                throw e;
            }
        }
        //通知rim签收或者反签收
        if (StringUtils.isNotEmpty(serialNo)) {
            // The rim notice follows the passed matchStatus, not the value written. An unbind
            // passing "3" would still send a sign notice, and values outside "1" to "4" send
            // nothing.
            if ("3".equals(matchStatus) || "4".equals(matchStatus)) {
                MatchService.signToRim(Collections.singletonList(serialNo));
            }
            if ("2".equals(matchStatus) || "1".equals(matchStatus)) {
                MatchService.unSignToRim(Collections.singletonList(serialNo));
            }
        }
        if (updateBillStatus) {
            String handleStatus = updateImageHandleStatus(billId, pushErp);
            data.put("handleStatus", handleStatus);
        }
        return ResultContant.createSuccessJSONObject(data);
    }

    /**
     * 更新单据签收状态
     *
     * @param billId 单据ID
     * @param pushErp            推送erp标识
     */
    public static String updateImageHandleStatus(Long billId, Boolean pushErp) {
        // Needed counts only non-electric submitted invoices, and matched counts those in status
        // "3". A row in status "4" counts as needed but never as matched. Example: two paper
        // invoices, one matched, gives 1 < 2 and status "6". Unlike autoMatchByRule, there is no
        // ignoreInvoiceCount branch here.
        QFilter billidFilter = new QFilter("billid", "=", billId);
        DynamicObject billInfo = BusinessDataServiceHelper.loadSingle(billId, EntityMetadataCache.getDataEntityType("bds_bill"));

        DynamicObjectCollection bdsBillInvoices = QueryServiceHelper.query("bds_bill_invoice", "invoice_type.id AS invoice_type,match_status", new QFilter[]{billidFilter});
        int needMatchCount = 0;
        int matchCount = 0;
        for (DynamicObject bdsBillInvoice : bdsBillInvoices) {
            long invoiceType = bdsBillInvoice.getLong("invoice_type");
            String matchSatus = bdsBillInvoice.getString("match_status");
            if (!InputInvoiceTypeEnum.isElectricInvoice(invoiceType)) {
                ++needMatchCount;
                if ("3".equals(matchSatus)) {
                    ++matchCount;
                }
            }
        }

        AbstractScheme scheme = SchemeConfigUtils.getSchemeConfig(billId);
        String handleStatus = null;
        String signFailDetail = SIGN_FAIL_EMPTY;
        if (!ImagePushService.alreadySignForAttach(billInfo, false, scheme)) {
            handleStatus = "6";
            signFailDetail = SIGN_FAIL_ATTACH_NO_SIGN;
        } else if (matchCount >= needMatchCount) {
            handleStatus = "7";
            if (invoiceCountNotEqual(billId, billInfo, scheme)) {
                handleStatus = "6";
                signFailDetail = SIGN_FAIL_COUNT_NOT_EQUAL;
            }
        } else {
            handleStatus = "6";
            signFailDetail = SIGN_FAIL_INVOICE_NO_SIGN;
        }

        LOGGER.info("updateMatchStatus 更新匹配状态~");
        updateImageStatus(billInfo, handleStatus, pushErp, signFailDetail);
        return handleStatus;
    }

    /**
     * Fails only when the config is on and the required cover count exceeds the bill's live
     * top-level cover files. Example: 2 required and 1 file fails, while 0 required never fails.
     */
    private static boolean coverCountNotEqual(DynamicObject billInfo) {
        //签收封面图片数量是否校验
        boolean coverCountVerify = BdsConfigContant.coverCountVerify();
        if (coverCountVerify) {
            int needSignCoverCount = billInfo.getInt("need_sign_cover_count");
            long billId = billInfo.getLong("id");
            List<Long> fileIds = getFileIds(billId, "cover");
            LOGGER.info("封面数量管控开启 {} {}  {}", billId, fileIds, needSignCoverCount);
            if (needSignCoverCount > fileIds.size()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Compares the scanned invoice count with the submitted invoice count and reports any
     * difference, in either direction, as unequal. It returns false at once when verification is
     * closed.
     */
    private static boolean invoiceCountNotEqual(Long billId, DynamicObject billInfo, AbstractScheme scheme) {
        int scanCount = 0;
        int expenseCount = 0;

        //关闭数量管控
        boolean isClose = notInvoiceCountVerify(billId, scheme);
        LOGGER.info("签收发票数量管控是否关闭 {}", isClose);
        if (isClose) {
            return false;
        }

        DynamicObjectCollection[] invoiceArr = getInvoiceByBillId(billId);
        DynamicObjectCollection bdsInvoices = invoiceArr[0];
        DynamicObjectCollection bdsBillInvoices = invoiceArr[1];

        boolean electricNeedMatch = ModeUtils.electricNeedMatch(billInfo.getString("image_mode"));
        boolean isOpen = openDeductionVerification();
        HashSet<String> numSet = new HashSet<>();
        LOGGER.info("发票联校验设置是否开启 {}", isOpen);
        // With deduction verification on, scans are counted as distinct code plus number pairs. An
        // invoice missing either part gets a random key, so it counts alone. Example: three scans,
        // two sharing a pair and one with no number, give 2.
        for (DynamicObject bdsInvoice : bdsInvoices) {
            if(isOpen){
                String invoiceCode = bdsInvoice.getString("invoice_code");
                String invoiceNo = bdsInvoice.getString("invoice_no");
                //兜底
                if(StringUtils.isEmpty(invoiceCode) || StringUtils.isEmpty(invoiceNo)){
                    numSet.add(generateUniqueString());
                }else{
                    numSet.add(invoiceCode + invoiceNo);
                }
            }
            scanCount+=1;
        }
        if(isOpen){
            scanCount = numSet.size();
        }
        for (DynamicObject invoice : bdsBillInvoices) {
            long invoiceType = invoice.getLong("invoice_type");
            // Electric submitted invoices are skipped unless the image mode requires them to be
            // matched. Rows in status "4" still count.
            if (!electricNeedMatch && InputInvoiceTypeEnum.isElectricInvoice(invoiceType)) {
                continue;
            }
            expenseCount += 1;
        }
        LOGGER.info("签收发票数量管控结果 {} {}", expenseCount, scanCount);
        return !(expenseCount == scanCount);
    }

    /**
     * 查询发票签收条数
     * 总数 已签收 未签收
     *
     * @param imageNo 影像单号
     * @return
     */
    public static int[] getSignCount(String imageNo) {
        // Uses the first bill with this image number. No bill gives id 0, so the result is all
        // zeros.
        long billId = 0L;
        DynamicObjectCollection billColl = QueryServiceHelper.query("bds_bill", "id", new QFilter[]{new QFilter("image_no", "=", imageNo)});
        if (billColl != null && !billColl.isEmpty()) {
            billId = billColl.get(0).getLong("id");
        }
        return getSignCount(billId);
    }

    public static int[] getSignCount(Long billId) {
        // Returns needed, signed and waiting counts in that order, with needed equal to signed
        // plus waiting. Status "4" rows are left out of all three. A null or zero id gives zeros
        // without querying.
        int[] signCount = {0, 0, 0};

        if (billId == null || billId == 0) {
            return signCount;
        }

        //发票集合
        DynamicObjectCollection bdsBillInvoices = QueryServiceHelper.query("bds_bill_invoice", "invoice_type.id AS invoice_type,match_status", new QFilter("billid", "=", billId).toArray());
        int needSign = 0;//需要签收发票数量
        int alreadySign = 0;//已签收
        int waitSign = 0;//未签收
        for (DynamicObject billInvObj : bdsBillInvoices) {
            String matchStatus = billInvObj.getString("match_status");
            if ("4".equals(matchStatus)) {//不签收
                continue;
            }
            if ("3".equals(matchStatus)) {
                alreadySign += 1;
            } else {
                waitSign += 1;
            }
            needSign += 1;
        }

        signCount[0] = needSign;
        signCount[1] = alreadySign;
        signCount[2] = waitSign;

        return signCount;
    }

    /**
     * 根据单据ID获取签收影像发票和提单人发票信息
     *
     * @param billId 单据ID
     * @return 影像发票列表和提单人发票列表
     */
    private static DynamicObjectCollection[] getInvoiceByBillId(Long billId) {
        // Index 0 holds the scanned invoices and index 1 the submitted ones. The scan query has no
        // billid filter; it relies on the file ids already belonging to the bill.
        List<Long> fileIds = MatchService.getFileIds4Invoice(billId);//关联影像发票
        LOGGER.info("数量管控{} {}", fileIds, billId);

        QFilter billidFilter = new QFilter("billid", "=", billId);
        QFilter deleteStatus = new QFilter("delete_status", "=", "0");
        QFilter fileIdsFilter = new QFilter("fileid", "in", fileIds);
        //签收影像发票
        DynamicObjectCollection bdsInvoices = QueryServiceHelper.query("bds_invoice", "invoice_type.id AS invoice_type,form_name,invoice_code,invoice_no", new QFilter[]{deleteStatus, fileIdsFilter});
        //提单人发票
        DynamicObjectCollection bdsBillInvoices = QueryServiceHelper.query("bds_bill_invoice", "invoice_type.id AS invoice_type,match_status", billidFilter.toArray());

        return new DynamicObjectCollection[]{bdsInvoices, bdsBillInvoices};
    }

    /**
     * 根据单据Id获取发票文件Id
     *
     * @param billId
     * @return
     */
    public static List<Long> getFileIds4Invoice(Long billId) {
        // Only non-deleted top-level files of type "invoice" of the bill.
        return getFileIds(billId, "invoice");
    }

    private static List<Long> getFileIds(Long billId, String fileType) {
        QFilter billidFilter = new QFilter("billid", "=", billId);
        QFilter deleteStatus = new QFilter("delete_status", "=", "0");
        // file_parentid 0 keeps only top-level files, so child files never count.
        QFilter bdsParentIdFilter = new QFilter("file_parentid", "=", 0L);

        QFilter[] qf = null;
        // An empty fileType drops the type filter and returns top-level files of every type.
        if (StringUtils.isNotEmpty(fileType)) {
            QFilter fileTypeQf = new QFilter("file_type", "=", fileType);
            qf = new QFilter[]{billidFilter, deleteStatus, fileTypeQf, bdsParentIdFilter};
        } else {
            qf = new QFilter[]{billidFilter, deleteStatus, bdsParentIdFilter};
        }

        DynamicObjectCollection bdsFiles = QueryServiceHelper.query("bds_file", "id", qf);
        List<Long> fileIds = new ArrayList<>();
        for (DynamicObject bdsFile : bdsFiles) {
            fileIds.add(bdsFile.getLong("id"));
        }
        return fileIds;
    }

    /**
     * 因为手动建立的匹配关系，并且影像变成了不匹配 则进行删除
     *
     * @param dismissBdsSerialNo
     */
    private static void delDismissBdsPks(List<String> dismissBdsSerialNo) {
        // Only scanned invoices flagged manual_create "1" are deleted, and removed physically
        // rather than soft-deleted. Others listed here are left alone.
        if (CollectionUtils.isEmpty(dismissBdsSerialNo)) {
            return;
        }
        DynamicObjectCollection bdsInvoices = QueryServiceHelper.query("bds_invoice", "fileid,id,manual_create", new QFilter("serial_no", "in", dismissBdsSerialNo).toArray());
        for (DynamicObject bdsInvoice : bdsInvoices) {
            if ("1".equals(bdsInvoice.getString("manual_create"))) {
                long delInvoiceId = bdsInvoice.getLong("id");
                long fileid = bdsInvoice.getLong("fileid");
                LOGGER.info("[影像删除]自动删除被解除匹配，并且来源是自动生成影像{}", delInvoiceId);
                DeleteServiceHelper.delete("bds_invoice", new QFilter("id", "=", delInvoiceId).toArray());
                if (fileid > 0) {
                    // Checked after the delete, so the file is removed only when no bds_invoice
                    // row of any delete status still uses it.
                    boolean exists = QueryServiceHelper.exists("bds_invoice", new QFilter("fileid", "=", fileid).toArray());
                    if (!exists) {
                        LOGGER.info("[影像删除]删除无需签收的电票文件{}", fileid);
                        DeleteServiceHelper.delete("bds_file", new QFilter("id", "=", fileid).toArray());
                    }
                }
            }
        }
    }

    /**
     * True when any scanned invoice appears in more than one row, meaning it was offered to
     * several bills by matchRuleByMatchKey. Example: rows for scan invoice 5 with bills X and Y
     * give true. An empty array gives false.
     */
    public static boolean checkFileIsMultiReport(JSONArray matchResult) {
        Map<Long, List<JSONObject>> groupByScanInvId = new LinkedHashMap<>(matchResult.size());
        for (int i = 0; i < matchResult.size(); i++) {
            JSONObject matchJson = matchResult.getJSONObject(i);
            Long scanInvoiceid = matchJson.getLong("scanInvoiceid");
            if (groupByScanInvId.containsKey(scanInvoiceid)) {
                groupByScanInvId.get(scanInvoiceid).add(matchJson);
            } else {
                List<JSONObject> jsonObjects = new ArrayList<>();
                jsonObjects.add(matchJson);
                groupByScanInvId.put(scanInvoiceid, jsonObjects);
            }
        }
        for (Map.Entry<Long, List<JSONObject>> entry : groupByScanInvId.entrySet()) {
            List<JSONObject> value = entry.getValue();
            if (value.size() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param selectBillInvoiceids 用户选择的提单发票 billInvoiceid
     * @param matchResult          待选择的关联关系   未进行过滤
     * @param selectMatchResult    需要签收的关联关系   已过滤
     * @return 报错信息
     */
    public static String scanMultiReport(List<Long> selectBillInvoiceids, JSONArray matchResult, JSONArray selectMatchResult) {
        // Applies the user's choice among rows from autoMatchForScan. Chosen rows are written into
        // selectMatchResult and, where needed, the scanned invoice and its file are copied into
        // each chosen bill. The submitted invoices are marked signed or unsigned, unused scans and
        // files are deleted, and image counts are recomputed. It returns "" on success or a
        // message when a non-electric scanned invoice has no chosen bill.
        List<Long> scanInvoiceids = new ArrayList<>(matchResult.size());
        List<Long> scanFileids = new ArrayList<>(matchResult.size());
        List<Long> billids = new ArrayList<>(matchResult.size());
        List<Long> billInvoiceIds = new ArrayList<>(matchResult.size());
        Map<Long, DynamicObject> scanFileMap = new HashMap<>(matchResult.size());
        Map<Long, DynamicObject> scanBillMap = new HashMap<>(matchResult.size());
        for (int i = 0; i < matchResult.size(); i++) {
            JSONObject json = matchResult.getJSONObject(i);
            scanInvoiceids.add(json.getLongValue("scanInvoiceid"));
            scanFileids.add(json.getLongValue("scanFileid"));
            billids.add(json.getLongValue("billid"));
            billInvoiceIds.add(json.getLongValue("billInvoiceid"));
        }
        DynamicObject[] scanInvoices = BusinessDataServiceHelper.load(scanInvoiceids.toArray(), EntityMetadataCache.getDataEntityType("bds_invoice"));
        DynamicObject[] scanFiles = BusinessDataServiceHelper.load(scanFileids.toArray(), EntityMetadataCache.getDataEntityType("bds_file"));
        List<Long> scanBillIds = Arrays.stream(scanFiles).map(t -> t.getLong("billid")).collect(Collectors.toList());
        // These are the bills the scanned files currently belong to, used only to test for a
        // temporary bill number.
        DynamicObject[] scanBills = BusinessDataServiceHelper.load(scanBillIds.toArray(), EntityMetadataCache.getDataEntityType("bds_bill"));
        DynamicObject[] billInvs = BusinessDataServiceHelper.load(billInvoiceIds.toArray(), EntityMetadataCache.getDataEntityType("bds_bill_invoice"));

        for (DynamicObject scanFile : scanFiles) {
            scanFileMap.put(scanFile.getLong("id"), scanFile);
        }
        for (DynamicObject scanBill : scanBills) {
            scanBillMap.put(scanBill.getLong("id"), scanBill);
        }
        int matchResultSize = matchResult.size();
        //勾选的收票关系
        Map<Long, List<JSONObject>> scanInvIdNeedSaveMap = new HashMap<>(matchResultSize);
        //应该出现的收票关系
        Map<Long, List<JSONObject>> scanInvIdMap = new HashMap<>(matchResultSize);
        //收票信息
        Map<Long, JSONObject> scanInfo = new HashMap<>(matchResultSize);

        // Per scanned invoice, one map holds the rows the user ticked and another all offered
        // rows. scanInfo keeps the last row for building the error message.
        for (int i = 0; i < matchResultSize; i++) {
            JSONObject matchJson = matchResult.getJSONObject(i);
            Long billInvoiceid = matchJson.getLong("billInvoiceid");
            Long scanInvoiceid = matchJson.getLong("scanInvoiceid");
            List<JSONObject> saveList = scanInvIdNeedSaveMap.computeIfAbsent(scanInvoiceid, k -> new ArrayList<>(8));
            if (selectBillInvoiceids.contains(billInvoiceid)) {
                saveList.add(matchJson);
            }
            scanInfo.put(scanInvoiceid, matchJson);

            List<JSONObject> temp = scanInvIdMap.computeIfAbsent(scanInvoiceid, k -> new ArrayList<>(8));
            temp.add(matchJson);
        }
        Collection<Long> delScanInvIds = new HashSet<>(scanInvoices.length);
        Collection<Long> delScanFileIds = new HashSet<>(scanInvoices.length);
        ArrayList<DynamicObject> saveSignInvArr = new ArrayList<>(matchResult.size());
        Map<String, DynamicObject> saveSignFileMap = new HashMap<>(scanInvoices.length);
        HashSet<Long> updateCountBillIds = new HashSet<>(matchResult.size());
        for (DynamicObject scanInvoiceObj : scanInvoices) {
            long scanInvId = scanInvoiceObj.getLong("id");
            long scanBillid = scanInvoiceObj.getLong("billid");
            long scanFileid = scanInvoiceObj.getLong("fileid");
            long invoiceTypeId = scanInvoiceObj.getLong("invoice_type_id");

            DynamicObject scanFile = scanFileMap.get(scanFileid);
            boolean isTempNo = false;
            if (scanFile != null) {
                long scanBillId = scanFile.getLong("billid");
                if (scanBillId != 0) {
                    DynamicObject scanBillObj = scanBillMap.get(scanBillId);
                    if (scanBillObj != null) {
                        String scanBillImageNo = scanBillObj.getString("image_no");
                        isTempNo = BillNoUtils.isTempBillNo(scanBillImageNo);
                    }
                }
            }

            List<JSONObject> saveList = scanInvIdNeedSaveMap.get(scanInvId);
            List<JSONObject> needList = scanInvIdMap.get(scanInvId);
            boolean needDel = true;
            // Electric scans are always deleted and add no chosen rows, so their submitted
            // invoices are reset to unmatched further down.
            if (InputInvoiceTypeEnum.isElectricInvoice(invoiceTypeId)) {
                LOGGER.info("电票直接删 invoiceTypeId {}", invoiceTypeId);
            } else if (saveList != null && !saveList.isEmpty()) {
                // True when some offered bills were not ticked. Example: offered X, Y and Z with
                // only X ticked gives 3 > 1.
                boolean hasRemain = needList.size() > saveList.size();
                for (JSONObject matchJson : saveList) {
                    JSONObject selectMatchRet = JSONObject.parseObject(matchJson.toJSONString());
                    long signScanInvId = matchJson.getLongValue("scanInvoiceid");
                    long signBillid = matchJson.getLongValue("billid");
                    long signScanFileid = matchJson.getLongValue("scanFileid");
                    String imageNo = matchJson.getString("imageNo");
                    // A scan on a temporary bill number is kept when some offers remain unticked.
                    if (isTempNo) {
                        if (hasRemain) {
                            needDel = false;
                        }
                    }
                    // Rows are grouped by scanInvoiceid, so this effectively tests whether the
                    // chosen bill is the one the scan already belongs to. If so, the scan is kept
                    // and the row is used unchanged.
                    if (signScanInvId == scanInvId && scanBillid == signBillid) {
                        needDel = false;
                    } else {
                        // The cache key is bill plus source file, so several invoices from one
                        // file chosen for the same bill share a single copied file.
                        DynamicObject signFile = saveSignFileMap.get(signBillid + "_" + signScanFileid);
                        if (signFile == null) {
                            signFile = BusinessDataServiceHelper.newDynamicObject("bds_file");
                            BdsFileConstant.copy(scanFile, signFile);
                            // The copy gets a new id, the chosen bill and that bill's image
                            // number, so it is separate from the source file, which may be deleted
                            // below.
                            signFile.set("id", ID.genLongId());
                            signFile.set("billid", signBillid);
                            signFile.set("billno", imageNo);
                            signFile.set("sign_time", new Date());
                            signFile.set("pageid", scanFile.get("pageid"));
                            saveSignFileMap.put(signBillid + "_" + signScanFileid, signFile);
                        }
                        DynamicObject signInvoice = BusinessDataServiceHelper.newDynamicObject("bds_invoice");
                        BdsInvoiceConstant.copy(scanInvoiceObj, signInvoice);

                        long signFileid = signFile.getLong("id");
                        long signInvid = ID.genLongId();
                        String invoiceJsonTag = signInvoice.getString("invoice_json_tag");
                        // The serial number is rebuilt from the tag and the new file id, so the
                        // copied invoice does not reuse the source serial number.
                        String serialNo = InvoiceSaveService.getSerialNo(JSONObject.parseObject(invoiceJsonTag), signFileid);
                        signInvoice.set("id", signInvid);
                        signInvoice.set("billid", signBillid);
                        signInvoice.set("fileid", signFileid);
                        signInvoice.set("serial_no", serialNo);
                        saveSignInvArr.add(signInvoice);
                        selectMatchRet.put("scanFileid", signFileid);
                        selectMatchRet.put("scanInvoiceid", signInvid);
                        selectMatchRet.put("bdsSerialNo", serialNo);
                    }
                    selectMatchResult.add(selectMatchRet);
                }
            } else {
                JSONObject scanJson = Optional.ofNullable(scanInfo.get(scanInvId)).orElseGet(JSONObject::new);
                // Returns before anything is saved or deleted, though rows added for earlier
                // scanned invoices stay in selectMatchResult.
                return ResManager.loadKDString("[%1$s%2$s]至少要绑定一条单据", "SelectSignBillPlugin_1", "imc-bds-formplugin",
                        new Object[]{"发票号码" + scanJson.get("invoiceNo"),
                                Optional.ofNullable(scanJson.get("invoiceCode"))
                                        .filter(StringUtils::isNotBlank)
                                        .map(t -> ",发票代码" + t)
                                        .orElse("")});
            }
            if (needDel) {
                delScanInvIds.add(scanInvId);
                delScanFileIds.add(scanFileid);
            }
        }

        //markMatchSign
        HashMap<Long, JSONObject> billInvIdSelectJsonMap = new HashMap<>(selectMatchResult.size());
        // Keyed by billInvoiceid, so if two chosen rows name the same submitted invoice, the later
        // row's serial number is used.
        for (int i = 0; i < selectMatchResult.size(); i++) {
            JSONObject selectMatchJson = selectMatchResult.getJSONObject(i);
            billInvIdSelectJsonMap.put(selectMatchJson.getLong("billInvoiceid"), selectMatchJson);
        }
        for (DynamicObject billInvoice : billInvs) {
            long billInvId = billInvoice.getLong("id");
            String matchSatus = billInvoice.getString("match_status");
            JSONObject selectMatchJson = billInvIdSelectJsonMap.get(billInvId);
            // Unchosen submitted invoices become "2" and chosen ones "3", except that status "4"
            // is kept. Both get match type "1"; unchosen ones get user 0 and an empty serial
            // number.
            if (selectMatchJson == null) {
                if (!"4".equals(matchSatus)) {//不签收
                    billInvoice.set("match_status", "2"); //不匹配
                }
                billInvoice.set("match_type", "1");
                billInvoice.set("bds_serial_no", "");
                billInvoice.set("match_user", 0L);
            } else {
                String bdsSerialNo = selectMatchJson.getString("bdsSerialNo");
                if (!"4".equals(matchSatus)) {//不签收
                    billInvoice.set("match_status", "3"); //匹配
                }
                billInvoice.set("match_type", "1");
                billInvoice.set("bds_serial_no", bdsSerialNo);
                billInvoice.set("match_user", RequestContext.get().getCurrUserId());
            }
            updateCountBillIds.add(billInvoice.getLong("billid"));
        }
        if (!saveSignInvArr.isEmpty()) {
            SaveServiceHelper.save(saveSignInvArr.toArray(new DynamicObject[0]));
        }
        if (!Optional.ofNullable(saveSignFileMap).map(Map::values).map(Collection::isEmpty).orElse(true)) {
            SaveServiceHelper.save(saveSignFileMap.values().toArray(new DynamicObject[0]));
        }

        // A file queued for deletion is kept when any invoice of the involved bills outside the
        // delete set still uses it.
        QFilter inFileId = new QFilter("fileid", "in", delScanFileIds);
        QFilter inBillId = new QFilter("billid", "in", billids);
        QFilter notInInvId = new QFilter("id", "not in", delScanInvIds);
        DynamicObjectCollection notInFileObjs = QueryServiceHelper.query("bds_invoice", "fileid", new QFilter[]{inBillId, inFileId, notInInvId});
        Set<Long> notDelScanFileIds = notInFileObjs.stream().map(t -> t.getLong("fileid")).collect(Collectors.toSet());
        delScanFileIds.removeAll(notDelScanFileIds);
        if (!delScanInvIds.isEmpty()) {
            LOGGER.info("删除未勾选的影像发票 {}", delScanInvIds);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bds_invoice"), delScanInvIds.toArray());
        }
        if (!delScanFileIds.isEmpty()) {
            LOGGER.info("删除未勾选的影像文件 {}", delScanFileIds);
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("bds_file"), delScanFileIds.toArray());
        }

        // Submitted invoices are saved and counts recomputed only when at least one was loaded.
        if (!updateCountBillIds.isEmpty()) {
            SaveServiceHelper.save(billInvs);
            LOGGER.info("重新计算的影像文件数量 {}", updateCountBillIds);
            updateCountBillIds.forEach(RecognitionService::updateImageCount);
        }
        LOGGER.info("勾选后匹配结果{}", selectMatchResult);
        return "";
    }

    /**
     * A random UUID without dashes, used by invoiceCountNotEqual so that each invoice lacking a
     * code or number counts on its own.
     */
    public static String generateUniqueString() {
        String uuidString = UUID.randomUUID().toString();
        return uuidString.replaceAll("-", "");
    }
}
