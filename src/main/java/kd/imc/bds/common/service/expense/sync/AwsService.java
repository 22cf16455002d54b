/*
 * Pulls an expense bill and its invoices from the AWS invoice service and hands them on to be
 * saved and pushed. sync first turns the parameter map into a SyncExpenseQuery. It may also fire a
 * background notice to the rim service, resolves the organisation and writes a bds_erppush_log
 * record. Then, under a per-bill distributed lock, it runs httpAwsExpense, analyseRet0, recode (a
 * second time, to update the record), getSaveExpense and ExpenseService.saveAndPushBill, in that
 * order. The query field is instance state that sync sets and getSaveExpense reads. Errors inside
 * the locked section are logged and not rethrown.
 */
package kd.imc.bds.common.service.expense.sync;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.AwsFpyEnum;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.model.image.ExpenseInfo;
import kd.imc.bds.common.model.query.SyncExpenseQuery;
import kd.imc.bds.common.service.AwsFpyService;
import kd.imc.bds.common.service.expense.ExpenseService;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.JSONUtils;
import kd.imc.bds.common.utils.MD5;
import kd.imc.bds.common.utils.TenantUtils;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Implements the AWS variant of the sync contract; every helper except sync and getSaveExpense is
 * static and works only on its arguments.
 */
public class AwsService extends AbstractSyncService {
    private static final Log logger = LogFactory.getLog(AwsService.class);

    /**
     * Set by each sync call; getSaveExpense takes its bill fields from here rather than from its
     * own query argument.
     */
    private SyncExpenseQuery query;

    @Override
    public void sync(Map<String, Object> param) {

        // A JSON round trip maps the loose parameter map onto the typed query, so map keys must
        // match SyncExpenseQuery property names to be carried over.
        query = JSONObject.parseObject(JSONObject.toJSONString(param)).toJavaObject(SyncExpenseQuery.class);
        // Runs before the lock, so the notice goes out even when the lock is not obtained or the
        // sync later fails.
        asyncNotifyRim(query);
        // The same orgJson later supplies ORG_ID_FROM and orgId to getSaveExpense.
        JSONObject orgJson = TenantUtils.getOrgId(query.getOrgId(), query.getTaxNo(), query.getFapplyOrganizationCode());
        Long orgId = orgJson.getLong("orgId");
        // Creates a new log record (execute_type "1") because the id is null; the returned id lets
        // the second recode call update this same record.
        Long recodeId = recode(this.query, null, null, null);
        // Hashing the bill id gives one lock per bill, so repeated syncs of the same bill run one
        // at a time while different bills proceed in parallel.
        String lockKey = "bds_sync_lock_" + MD5.md5Hex(query.getFbillId());
        try (DLock lock = DLock.create(lockKey, "影像同步接口处理锁")) {
            logger.info("影像同步接口处理锁");
            // Waits up to 300000 ms (five minutes); on timeout only a log line is written, and the
            // log record keeps execute_type "1".
            if (lock.tryLock(300000L)) {
                logger.info("影像同步接口处理锁 成功");
                JSONObject awsExpenseRet = httpAwsExpense(this.query.getFbillId(), orgId);
                JSONObject analyseRet = analyseRet0(awsExpenseRet, this.query.getNoCoverNeedSync(), this.query.getFscanBillNo());
                // Stores the raw AWS reply and the analysis message and execute type on the record
                // created above.
                recode(this.query, recodeId, awsExpenseRet, analyseRet);

                // When the analysis failed, data is null, so saveExpense is null and is passed on
                // to saveAndPushBill as is.
                ExpenseInfo saveExpense = this.getSaveExpense(this.query, analyseRet, orgJson);
                logger.info("[影像同步]同步aws收票{}", analyseRet);
                ExpenseService.saveAndPushBill(saveExpense);
            } else {
                logger.info("影像同步接口处理锁 失败");
            }
        } catch (Exception e) {
            logger.info("同步失败{}", JSONObject.toJSONString(this.query));
            logger.error(e);
        }
    }

    /**
     * Runs only when the config switch is on, as a one-off pool task that keeps the request
     * context; its failures are logged and do not affect the sync.
     */
    private void asyncNotifyRim(SyncExpenseQuery query) {
        if (BdsConfigContant.openAwsSyncNotifyRim()) {
            ThreadPools.executeOnceIncludeRequestContext("AwsService", () -> {
                try {
                    Map<String, Object> syncParam = Maps.newHashMapWithExpectedSize(2);
                    syncParam.put("billId", query.getFbillId());
                    syncParam.put("syncInvoice", "1");
                    // Fixed flags are sent whatever the caller's own noCoverNeedSync value is.
                    syncParam.put("noCoverNeedSync", "0");
                    logger.info("【影像同步接口】通知收票同步数据参数：{}", syncParam);
                    Object syncResult = DispatchServiceHelper.invokeBizService("imc", "rim",
                            "ImageFileService", "invoiceHisDataSyncBill",
                            new Object[]{syncParam});
                    logger.info("【影像同步接口】通知收票同步数据结果：{}", syncResult);
                } catch (Exception e) {
                    logger.error("【影像同步接口】通知收票同步失败");
                    logger.error(e);
                }
            });
        }
    }


    /**
     * Result always has errorMessage, executeType and data; failures carry a message with null
     * executeType and data, and success carries an empty message, executeType "2" and data holding
     * invoice, cover and attach arrays. Example: noCoverNeedSync "1", cover empty, one invoice
     * gives success with cover [{coverNo: scanBillNo}].
     */
    public static JSONObject analyseRet0(JSONObject awsExpenseRet, String noCoverNeedSync, String scanBillNo) {
        JSONObject expenseRet = awsExpenseRet.getJSONObject("expenseRet");
        JSONObject invoiceRet = awsExpenseRet.getJSONObject("invoiceRet");
        if (ResultContant.isFail(expenseRet)) {
            return newAnalyseResult("aws报销单查询失败", null, null);
        }
        JSONObject expenseData = expenseRet.getJSONObject("data");
        JSONArray expenseInvoice = expenseData.getJSONArray("invoice");
        if (CollUtils.isNotEmpty(expenseInvoice)) {
            // The invoice reply only matters when the expense lists invoices; httpAwsExpense makes
            // that second query only in that case.
            if (ResultContant.isFail(invoiceRet)) {
                return newAnalyseResult("aws发票查询失败", null, null);
            }
        }
        // invoiceRet is absent when no invoice query ran, so an empty object stands in to keep the
        // following reads null-free.
        invoiceRet = Optional.ofNullable(invoiceRet).orElseGet(JSONUtils::newJsonObject);
        JSONArray invoiceArr = nullThenDef(invoiceRet.getJSONArray("data"), JSONUtils::newJsonArray);
        // May swap in the expense's own invoice list; see getInvJson.
        invoiceArr = getInvJson(invoiceArr, expenseInvoice);
        JSONArray coverArr = nullThenDef(expenseData.getJSONArray("cover"), JSONUtils::newJsonArray);
        JSONArray attachArr = nullThenDef(expenseData.getJSONArray("attachment"), JSONUtils::newJsonArray);
        // Only the exact string "1" enables syncing without a cover; null or any other value means
        // a cover is required.
        boolean openNoCoverSync = "1".equals(noCoverNeedSync);
        if (CollectionUtils.isEmpty(coverArr)) {
            if (!openNoCoverSync) {
                return newAnalyseResult("无影像封面", null, null);
            }
            // Fails only when both invoices and attachments are empty and the config switch for
            // syncing with neither is off.
            if (CollUtils.isEmpty(invoiceArr) && CollUtils.isEmpty(attachArr) && !BdsConfigContant.awsSyncForNoneInvAndCover()) {
                return newAnalyseResult("无发票或附件", null, null);
            } else {
                // A bill without a real cover gets one synthetic cover whose number is the scan
                // bill number, so later steps always see at least one cover.
                JSONObject cover = JSONUtils.newJsonObject();
                cover.put("coverNo", scanBillNo);
                coverArr.add(cover);
            }
        }
        JSONObject data = new JSONObject();
        data.put("invoice", invoiceArr);
        data.put("cover", coverArr);
        data.put("attach", attachArr);
        return newAnalyseResult("", "2", data);
    }


    /**
     * 是否通过报销单接口获取发票json
     *
     * @param invoiceArr    发票查询接口获取详情
     * @param expenseInvArr 报销单接口获取详情
     * @return
     */
    private static JSONArray getInvJson(JSONArray invoiceArr, JSONArray expenseInvArr) {
        // The switch is off only for the exact value "0"; an absent setting leaves it on.
        boolean getInvJsonByExpenseArr = !"0".equals(ImcConfigUtil.getValue("bds_config", "notGetInvJsonByExpenseArr"));
        if (getInvJsonByExpenseArr && CollectionUtils.isNotEmpty(expenseInvArr)) {
            // Example: the invoice query returns 1 entry and the expense lists 2, so the expense
            // list wins; with equal sizes the invoice query result is kept.
            if (CollectionUtils.isEmpty(invoiceArr) || expenseInvArr.size() > invoiceArr.size()) {
                return expenseInvArr;
            }
        }
        return invoiceArr;
    }


    /**
     * Builds the common result shape that recode and getSaveExpense read by these three keys.
     */
    private static JSONObject newAnalyseResult(String errorMessage, String executeType, JSONObject data) {
        JSONObject result = new JSONObject();
        result.put("errorMessage", errorMessage);
        result.put("executeType", executeType);
        result.put("data", data);
        return result;
    }

    /**
     * 调度服务日志
     *
     * @param query
     * @param erpPushLogId
     * @return
     */
    private static Long recode(SyncExpenseQuery query, Long erpPushLogId, JSONObject awsExpenseRet, JSONObject analyseRet) {
        // With an id whose record exists, it updates that record and returns the same id; with a
        // null id, or an id that no longer loads, it creates a new record and returns the new
        // primary key.
        Date now = new Date();
        if (erpPushLogId != null) {
            DynamicObject erpPushLog = BusinessDataServiceHelper.loadSingle(erpPushLogId, "bds_erppush_log");
            if (erpPushLog != null) {
                erpPushLog.set("updatetime", now);
                if (awsExpenseRet != null) {
                    // Concatenating with an empty string stores the reply's JSON text.
                    erpPushLog.set("response_json_tag", awsExpenseRet + "");
                }
                if (analyseRet != null) {
                    // On success errorMessage is the empty string, which is not null, so
                    // error_message is set to empty; a null executeType leaves the stored "1" in
                    // place.
                    notNullThen(analyseRet.getString("errorMessage"), t -> erpPushLog.set("error_message", t));
                    notNullThen(analyseRet.getString("executeType"), t -> erpPushLog.set("execute_type", t));
                }
                SaveServiceHelper.save(new DynamicObject[]{erpPushLog});
                return erpPushLogId;
            }
        }
        DynamicObject erpPushLog = BusinessDataServiceHelper.newDynamicObject("bds_erppush_log");
        erpPushLog.set("execute_type", "1");
        erpPushLog.set("createtime", now);
        erpPushLog.set("updatetime", now);
        erpPushLog.set("bdsbillid", query.getFbillId());
        erpPushLog.set("image_no", query.getFscanBillNo());
        erpPushLog.set("resource", query.getResource());
        erpPushLog.set("content_tag", JSONObject.toJSONString(query));
        String billTypeCode = query.getFbillTypeCode();
        // Looks up the expense type by number; if none matches, bill_type_id stays unset.
        DynamicObject load = BusinessDataServiceHelper.loadSingle("rim_expense_type", "id", new QFilter[]{new QFilter("number", "=", billTypeCode)});
        if (load != null) {
            erpPushLog.set("bill_type_id", load.getPkValue());
        }
        Object[] save = SaveServiceHelper.save(new DynamicObject[]{erpPushLog});
        // The saved object's key is read back through its string form to return a Long.
        return Long.parseLong(((DynamicObject) save[0]).getPkValue().toString());
    }


    /**
     * Returns null for any failed analysis, since only success puts data in the result; the
     * invoice, cover and attach arrays are used as built by analyseRet0.
     */
    public ExpenseInfo getSaveExpense(SyncExpenseQuery query, JSONObject analyseRet, JSONObject orgJson) {
        JSONObject data = analyseRet.getJSONObject("data");
        if (data == null) {
            return null;
        }
        JSONArray invoiceList = data.getJSONArray("invoice");
        JSONArray coverList = data.getJSONArray("cover");
        JSONArray attachList = data.getJSONArray("attach");
        String orgIdFrom = orgJson.getString("ORG_ID_FROM");
        Long orgId = orgJson.getLong("orgId");
        ExpenseInfo expense = new ExpenseInfo();
        expense.setCoverDTOList(coverList);
        expense.setInvoiceList(invoiceList);
        expense.setAttachList(attachList);
        expense.setAttachList(attachList);
        expense.setInvoiceList(invoiceList);
        expense.setCoverDTOList(coverList);
        expense.setExpenseId(this.query.getFbillId());
        expense.setEntityId(this.query.getFbillTypeCode());
        expense.setExpenseType(this.query.getFbillTypeCode());
        expense.setExpenseNum(this.query.getBillNo());
        expense.setOrgId(orgId);
        expense.setOrgIdFrom(orgIdFrom);
        expense.setResource(this.query.getResource());
        expense.setFapplyUserName(this.query.getFapplyUserName());
        expense.setFapplyErpUserName(this.query.getFapplyErpUserName());
        return expense;
    }


    /**
     * 查询aws报销单及其发票
     *
     * @param expenseId
     */
    public static JSONObject httpAwsExpense(String expenseId, Long orgId) {
        // Makes up to two calls: one for the expense by id, then, only if it succeeded and lists
        // invoices, one for those invoices by serial number. The result holds expenseRet and,
        // after the second call, invoiceRet.
        JSONObject awsParam = null;
        JSONObject ret = new JSONObject();
        try {
            AwsFpyService awsService = AwsFpyService.newInstance();
            JSONObject awsConfig = awsService.getAwsConfig(orgId);
            logger.info("【影像同步】同步aws开始：{}", expenseId);
            awsParam = JSONUtils.newJsonObject();
            awsParam.put("expenseId", expenseId);
            logger.info("【影像同步】同步aws请求： {}", awsParam);
            JSONObject expenseRet = postAWS(AwsFpyEnum.MSG_GET_INVOICE_BY_EXPENSE_ID, awsParam, awsService, awsConfig, orgId);
            logger.info("【影像同步】同步aws返回： {}", expenseRet);
            ret.put("expenseRet", expenseRet);
            if (ResultContant.isFail(expenseRet)) {
                return ret;
            }

            JSONArray array = expenseRet.getJSONObject("data").getJSONArray("invoice");
            if (CollectionUtils.isEmpty(array)) {
                return ret;
            }
            // Walks indexes 0 to size-1 and gathers each entry's serialNo into a set, so
            // duplicates collapse: serial numbers a, b, a give {a, b}.
            Set<String> serialNoList = Stream.iterate(0, i -> i + 1).limit(array.size()).map(array::getJSONObject)
                    .map(invoice -> invoice.getString("serialNo")).collect(Collectors.toSet());

            awsParam = JSONUtils.newJsonObject();
            awsParam.put("serialNo", serialNoList);
            awsParam.put("syncWcy", "1");
            awsParam.put("expenseInfo", "1");
            logger.info("【影像同步】同步aws请求： {}", awsParam);
            JSONObject invoiceRet = postAWS(AwsFpyEnum.MSG_QUERY_INVOICE, awsParam, awsService, awsConfig, orgId);
            logger.info("【影像同步】同步aws返回： {}", invoiceRet);
            ret.put("invoiceRet", invoiceRet);
            return ret;
        } catch (IOException e) {
            logger.info("【影像同步】同步aws报错", e);
            logger.info("{} ", awsParam);
            throw new RuntimeException(e);
        }
    }

    private static JSONObject postAWS(AwsFpyEnum awsApi, JSONObject awsParam,
                                      AwsFpyService awsService, JSONObject awsConfig, Long orgId) throws IOException {
        // Message type, event type and the encryption flag all come from the enum constant, so
        // each API call is set up only by the constant passed in.
        String eventType = awsApi.getEventType();
        boolean needEncrypt = awsApi.getNeedEncrypt();
        String encryptKey = awsConfig.getString("encrypt_key");
        String token = awsService.getAccessToken(orgId);

        // A millisecond timestamp is appended as reqid, giving each request a different value.
        String fullUrl = awsService.getUrl(awsApi.getMsgType(), token)
                + "&reqid=" + System.currentTimeMillis();
        if (StringUtils.isNotBlank(eventType)) {
            fullUrl += "&eventType=" + eventType;
        }

        String postContent = "";
        // Encryption uses the org's encrypt_key from the AWS config; unencrypted APIs get the
        // plain JSON text.
        if (needEncrypt) {
            // 加密
            postContent = awsService.encrypt(awsParam.toJSONString(), encryptKey);
        } else {
            postContent = awsParam.toJSONString();
        }
        logger.info("awsHttp {} {}", fullUrl, postContent);

        // POST
        JSONObject retJson = new JSONObject();
        // In unit-test mode no HTTP call is made, and a fixed reply is parsed, chosen by matching
        // the message type against the two enum constants this class uses.
        if (BdsConfigContant.isUnitTest()) {
            String ret = "";
            if (AwsFpyEnum.MSG_GET_INVOICE_BY_EXPENSE_ID.getMsgType().equals(awsApi.getMsgType())) {
                ret = "{\"errcode\":\"0000\",\"traceId\":\"0359d03cc3335a14\",\"totalAmount\":130000.0,\"expenseNum\":\"UNITTEST001\",\"data\":{\"cover\":[],\"attachment\":[{\"localUrl\":\"\",\"snapshotUrl\":\"\",\"pdfUrl\":\"\",\"attachmentName\":\"attach.jpg\"}],\"invoice\":[{\"serialNo\":\"1\"}]},\"expenseId\":\"UNITTEST001\",\"invoiceCount\":1,\"description\":\"成功\",\"attachmentCount\":0,\"totalTaxAmount\":7358.49,\"isElectronicInvoice\":true}";
            } else if (AwsFpyEnum.MSG_QUERY_INVOICE.getMsgType().equals(awsApi.getMsgType())) {
                ret = "{\"errcode\":\"0000\",\"traceId\":\"9192e10fee2a694e\",\"totalElement\":1,\"data\":[{\"xbrlName\":\"\",\"canBeDeduction\":1,\"downloadUrl\":\"https://api.piaozone.com/doc/free/fileInfo/preview/nf1353663557209755648.pdf\",\"invoiceAmount\":\"122641.51\",\"accountPeriod\":\"\",\"personFlag\":false,\"type\":0,\"outputReason\":\"\",\"specialTypeMarkName\":\"\",\"authenticateFlag\":0,\"payee\":\"\",\"expenseTime\":\"\",\"salerTaxNo\":\"91440000MA00000001\",\"invoiceTypeDes\":\"数电票（增值税专用发票）\",\"invoiceType\":27,\"machineNo\":\"\",\"receiveXbrlName\":\"\",\"invoiceNo\":\"1\",\"buyerTaxNo\":\"1\",\"signTime\":\"\",\"selectTime\":\"\",\"outputAmount\":\"0.00\",\"receiveXbrlLocalUrl\":\"\",\"originalState\":0,\"presetDeductionPurpose\":0,\"companySeal\":1,\"isEntryVoucher\":0,\"originalInvoiceNo\":\"\",\"invoiceCode\":\"\",\"serialNo\":\"7fe902dee5c049c4ad981512bf5374f20\",\"checkCode\":\"\",\"totalAmount\":\"130000.00\",\"xbrlUrl\":\"\",\"salerAddressPhone\":\"示例市示例区示例路1号\",\"notDeductibleType\":\"\",\"phone\":\"\",\"authenticateTime\":\"\",\"isRevise\":1,\"extensionsValue\":\"\",\"invoiceFiles\":[{\"fileName\":\"dzfp_25442_20250321112828.pdf\",\"fileExtends\":\"pdf\",\"resource\":1,\"totalPage\":1,\"originalState\":0,\"fileHash\":\"2832956457040baf482f2aafc2cc0e7b129498f8e4b658029f31f31209b0d133\",\"updateTime\":\"2025-03-24 09:35:47\",\"url\":\"https://api.piaozone.com/doc/free/fileInfo/preview/nf1353663557209755648.pdf\",\"serialNo\":\"7fe902dee5c049c4ad981512bf5374f20\",\"fileSize\":107031,\"createTime\":\"2025-03-24 09:35:47\",\"id\":242522135,\"pixel\":\"826,551\",\"expendStatus\":1}],\"totalTaxAmount\":\"7358.49\",\"region\":\"\",\"items\":[{\"unitPrice\":\"0.00\",\"num\":\"0\",\"preferentialPolicy\":0,\"zeroTaxRateFlag\":0,\"taxRate\":\"0.060000\",\"unit\":\"\",\"versionNo\":\"\",\"specModel\":\"\",\"detailAmount\":\"122641.51\",\"discountType\":0,\"goodsCode\":\"3040803010000000000\",\"taxAmount\":\"7358.49\",\"goodsName\":\"*人力资源服务*外包服务费\"}],\"originalInvoiceCode\":\"\",\"eid\":\"\",\"invoiceNoConfirm\":\"\",\"xbrlLocalUrl\":\"\",\"salerName\":\"单元测试有限公司\",\"taxPeriod\":\"\",\"proxyMark\":0,\"remark\":\"\",\"scanAuthenticateTime\":\"\",\"expenseName\":\"\",\"starrySkyOrgId\":\"\",\"expendTime\":\"\",\"billCreateTime\":\"2025-03-24\",\"checkStatus\":1,\"signRemark\":\"\",\"selectAuthenticateTime\":\"\",\"pixel\":\"\",\"expenseArray\":[{\"expenseNum\":\"CBBX-2025-00015487\",\"clientId\":\"CLIENT_ID_PLACEHOLDER\",\"createTime\":\"2025-03-24 10:29:34\",\"expenseId\":\"Sikq+tmKTLih1O3A8Xg3OAfZQ94=\",\"taxNo\":\"91610000MA00000002\",\"status\":30}],\"invoiceRiskLevel\":0,\"buyerAddressPhone\":\"示例商务中心1楼101室 13800000000\",\"effectiveTaxAmount\":\"7358.49\",\"manageStatus\":\"\",\"salerAccount\":\"示例银行示例支行\",\"originalFileName\":\"0250321112828.pdf\",\"accountDate\":\"\",\"signName\":\"\",\"warningCode\":\"1\",\"entryAmount\":\"0.00\",\"invoiceStatusDes\":\"正常\",\"expenseRemark\":\"\",\"reviewer\":\"\",\"invoiceDate\":\"2025-03-21\",\"buyerName\":\"西安分公司\",\"billCreateTime1\":\"2025-03-24 09:35:47\",\"pageNum\":1,\"invoiceSource\":0,\"pdfurl\":\"https://api.piaozone.com/doc/free/fileInfo/preview/nf1353663557209755648.pdf\",\"invalidDate\":\"\",\"receiveXbrlUrl\":\"\",\"ofdUrl\":\"\",\"buyerAccount\":\"示例路支行 \",\"rotationAngle\":0,\"snapshotUrl\":\"https://api.piaozone.com/doc/free/fileInfo/preview/ns2025031353663558321246208.png\",\"deductionPurpose\":0,\"invoiceStatus\":0,\"otherDescription\":\"\",\"expendStatus\":30,\"fileType\":1,\"kdcloudUrl\":\"https://api.piaozone.com/doc/free/fileInfo/preview/nf1353663557209755648.pdf\"}],\"totalPage\":0,\"description\":\"成功\",\"pageSize\":10,\"currentPage\":1}";
            }
            retJson = JSONObject.parseObject(ret);
        } else {
            retJson = awsService.postAppJson(fullUrl, postContent);
        }
        logger.info("retJson {}", retJson);

        return retJson;
    }


    /**
     * Applies the consumer only to a non-null value, so a missing field never overwrites what the
     * record already holds.
     */
    private static <T> void notNullThen(T val, Consumer<T> consumer) {
        if (val != null) {
            consumer.accept(val);
        }
    }

    /**
     * Calls the supplier only when the value is null, so defaults are built lazily.
     */
    private static <T> T nullThenDef(T val, Supplier<T> supplier) {
        if (val == null) {
            return supplier.get();
        }
        return val;
    }
}
