/*
 * Pushes a bill's image data from the rim receipt service into local expense records. A call
 * enters through sync, usually on a pooled thread. It either hands the whole job to SyncService
 * or, on the older path, writes a push-log row and, for the AWS invoice platform, asks rim to sync
 * invoices, then queries the bill's cover, attachments and invoices and saves them through
 * ImagePushService. While nothing is ready yet, the query is retried with growing pauses. The
 * params JSON is shared and mutated along the way: orgId and the push-log id are written back so
 * later steps reuse them.
 */
package kd.imc.bds.common.expense;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.ErrorType;
import kd.imc.bds.common.constant.ResultContant;
import kd.imc.bds.common.enums.InvoicePlatformEnum;
import kd.imc.bds.common.open.constant.OpenServiceConstant;
import kd.imc.bds.common.service.expense.SyncService;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.SysConfigUtils;
import kd.imc.bds.common.utils.TenantUtils;

public class ImageSyncService {
	private static Log LOGGER = LogFactory.getLog(ImageSyncService.class);
	
	public void syncImage4Aws(JSONObject paramsJson) {
		syncImage4AwsThread(paramsJson);
		
	}
	
	public void sync(JSONObject paramsJson) {
		
        // The config flag picks the path; when true, neither the log row nor the AWS steps below
        // run here.
        boolean openSyncExpenseOfNew = BdsConfigContant.openSyncExpenseOfNew();
        
        LOGGER.info("【影像同步接口】新版同步{} 开始获取发票数据 {}", openSyncExpenseOfNew, paramsJson);
        if (openSyncExpenseOfNew) {
            SyncService.syncExpense(paramsJson);
        } else {
			// record runs first so the log id it stores in paramsJson lets the record call after a
			// successful save update that same row.
			record(paramsJson);
			LOGGER.info("【影像同步接口】日志记录完成");
			syncInvoice(paramsJson);
        }
	}
	/**
	 * 同步异步操作
	 */
	public void syncImage4AwsThread(JSONObject paramsJson) {
		if (BdsConfigContant.isUnitTest()) {
			sync(paramsJson);
		}
		// The task carries the current request context to the pool thread; a failure is logged
		// with the params and rethrown there, so it does not reach the caller of this method.
		ThreadPools.executeOnceIncludeRequestContext("ImageSyncService", () -> {
			try {
				sync(paramsJson);
			} catch (Exception e) {
				LOGGER.error("【影像同步接口】同步失败{}", paramsJson);
				LOGGER.error(e);

				throw new RuntimeException(e);
			}
		});
	}
	

	/**
	 * Returns null on every path; the outcome is only logged. rim is first asked to sync
	 * historical invoice data for the bill, which is skipped in unit-test mode, then the cover
	 * query runs once. Polling through auto starts only when that query returns null, meaning
	 * nothing is ready; a failed query result does not start polling.
	 */
	private ApiResult syncInvoice(JSONObject params) {
		String resource = params.getString("resource");
		InvoicePlatformEnum invoicePlatform = SysConfigUtils.getInvoicePlatform(resource);
		LOGGER.info("【影像同步接口】收票系统获取完成：{}", invoicePlatform.getCode());
		// 同步至AWS影像
		if (invoicePlatform == InvoicePlatformEnum.AWS) {
			Map<String, Object> syncParam = Maps.newHashMapWithExpectedSize(2);
			syncParam.put("billId", params.getString("fbillId"));
			Object syncInvoice = getSyncInvoice(params);
			Object noCoverNeedSync = params.getOrDefault("noCoverNeedSync", "0");
			syncParam.put("syncInvoice", syncInvoice);
			syncParam.put("noCoverNeedSync", noCoverNeedSync);
			LOGGER.info("【影像同步接口】同步收票数据参数：{}", syncParam);
			Object syncResult = null;
			if (!BdsConfigContant.isUnitTest()) {
				syncResult = DispatchServiceHelper.invokeBizService("imc", "rim", "ImageFileService",
						"invoiceHisDataSyncBill", new Object[] { syncParam });
			}
			LOGGER.info("【影像同步接口】同步收票数据结果：{}", syncResult);
			
			ApiResult invoiceInfo = getInvoiceInfo(params);// 同步影像数据
			if(invoiceInfo == null) {
				auto(params);
			}
		} else {
			LOGGER.info("未设置为AWS发票云。");
		}
		return null;
	}

	/**
	 * Resolution order: an explicit syncInvoice value in params, then the sync_invoice_aws_config
	 * setting if non-empty, then the default "1". A key present with a null value falls through to
	 * the config, while an empty string in params is kept.
	 */
	String getSyncInvoice(JSONObject params) {
		String syncInvoice = null;
		if (params.containsKey("syncInvoice")) {
			syncInvoice = params.getString("syncInvoice");
		}
		if (syncInvoice == null) {
			// 发票后台设置
			String syncInvoiceConfig = ImcConfigUtil.getValue("bds_config", "sync_invoice_aws_config");
			if (StringUtils.isNotEmpty(syncInvoiceConfig)) {
				syncInvoice = syncInvoiceConfig;
			}
		}
		if (syncInvoice == null) {
			syncInvoice = "1";
		}
		LOGGER.info("syncInvoice {}", syncInvoice);
		return syncInvoice;
	}

	/**
	 * The service result is round-tripped through JSON text. When ResultContant.isFail reports
	 * failure, params is left untouched; otherwise the non-empty serialNo values under
	 * data.invoice become the serialNos4AWS set. For example, serialNo values "A", "", "A" yield
	 * {"A"}.
	 */
	private void putAwsSyncResult(Object syncResult, JSONObject params) {
		JSONObject expenseRet = Optional.ofNullable(syncResult).map(JSON::toJSONString).map(JSON::parseObject)
				.orElse(null);
		if (ResultContant.isFail(expenseRet)) {
			return;
		}
		JSONArray invoiceArr = Optional.of(expenseRet).map(t -> t.getJSONObject("data")).map(t -> t.getJSONArray("invoice"))
				.orElseGet(JSONArray::new);
		Set<String> serialNos4Aws = Stream.iterate(0, i -> i + 1).limit(invoiceArr.size()).map(invoiceArr::getJSONObject)
				.map(t -> t.getString("serialNo")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
		LOGGER.info("【影像同步】aws发票全量替换更新{} {}", serialNos4Aws, params);
		params.put("serialNos4AWS", serialNos4Aws);
	}

	/**
	 * Returns null to mean keep waiting: either no cover, or a substitute cover with nothing to
	 * save. Returns a success result once the data is saved and logged. Returns a fail ApiResult
	 * when the rim cover query does not answer "0000".
	 */
	private ApiResult getInvoiceInfo(JSONObject params) {
		Object noCoverNeedSync = params.getOrDefault("noCoverNeedSync", "0");
		String billId = params.getString("fbillId");
		String billType = params.getString("fbillTypeCode");
		JSONObject queryResultJson = queryCoverFromRim(billId, billType);
		if ("0000".equals(queryResultJson.getString("errorCode"))) {
			JSONObject data = queryResultJson.getJSONObject("data");
			JSONArray coverArr = data.getJSONArray("cover");
			JSONArray attachmentArr = data.getJSONArray("attachment");
			JSONArray invoiceArr = data.getJSONArray("invoice");
			
			// This may append invoices to invoiceArr in place before the array goes into the save
			// parameters.
			noEntityQueryInvoice(billId, billType, coverArr, attachmentArr, invoiceArr);//特别处理报销单模式的影像
			
			Map<String, Object> saveExpenseParam = Maps.newHashMapWithExpectedSize(3);
			saveExpenseParam.put("expenseId", params.getString("fbillId"));
			saveExpenseParam.put("entityId", params.getString("fbillTypeCode"));
			saveExpenseParam.put("expenseType", params.getString("fbillTypeCode"));
			saveExpenseParam.put("expenseNum", params.getString("billNo"));
			saveExpenseParam.put("orgId", getOrgId(params));
			saveExpenseParam.put("ORG_ID_FROM", params.getString("ORG_ID_FROM"));
			saveExpenseParam.put("resource", params.getString("resource"));
			saveExpenseParam.put("fapplyErpUserName", params.getString("fapplyErpUserName"));
			saveExpenseParam.put("fapplyUserName",params.getString("fapplyUserName"));//添加人员姓名
			// With no cover from rim and noCoverNeedSync set to "1", a substitute cover is built
			// from the bill's scan number so the save can proceed. It still waits if there are no
			// attachments or invoices either.
			if ((coverArr == null || coverArr.isEmpty()) && "1".equals(noCoverNeedSync)) {
				if(coverArr == null) {
					coverArr = new JSONArray();
				}
				JSONObject cover = new JSONObject();
				coverArr.add(cover);
				cover.put("coverNo", params.getString("fscanBillNo"));
				saveExpenseParam.put("coverNo", params.getString("fscanBillNo"));
				if ((attachmentArr == null || attachmentArr.isEmpty())
						&& (invoiceArr == null || invoiceArr.isEmpty())) {
					LOGGER.info("【影像同步接口】无发票或附件，继续等。参数：{}，结果：{}", billId + "==" + billType, data.toJSONString());
					return null;
				}
			}
			saveExpenseParam.put("coverDTOList", coverArr);
			saveExpenseParam.put("attachList", attachmentArr);
			saveExpenseParam.put("invoiceList", invoiceArr);
			if (coverArr != null && !coverArr.isEmpty()) {
				JSONArray awsSerialNos = params.getJSONArray("awsSerialNos");
				// When AWS serial numbers are supplied, blank entries are dropped and the invoice
				// list is narrowed to matching serialNo values. For example, rim invoices A, B, C
				// with the AWS list [B, C, ""] leave B and C.
				if (!CollectionUtils.isEmpty(awsSerialNos) && !CollectionUtils.isEmpty(invoiceArr)) {
					Set<String> serialNoSet = invoiceArr.stream().map(v->((JSONObject)v).getString("serialNo")).collect(Collectors.toSet());
					LOGGER.info("星瀚收票发票流水号={}，aws收票发票流水号={}", serialNoSet, awsSerialNos);
					Set<String> awsSerialNoSet = awsSerialNos.stream().filter(v->StringUtils.isNotEmpty((String)v)).map(v->(String)v).collect(Collectors.toSet());
					JSONArray resultInvoice = new JSONArray();
					for(int i =0 ; i < invoiceArr.size(); i++) {
						JSONObject invoice = invoiceArr.getJSONObject(i);
						if(awsSerialNoSet.contains(invoice.getString("serialNo"))) {
							resultInvoice.add(invoice);
						}
					}
					saveExpenseParam.put("invoiceList", resultInvoice);
				}
				ImagePushService ips = new ImagePushService();
				LOGGER.info("影像保存 ImageSyncService {} {} {}",saveExpenseParam.get("expenseNum"),saveExpenseParam.get("expenseId"),saveExpenseParam.get("entityId"));
				ips.saveExpenseInfo(saveExpenseParam);
				
				// Because bds_erppush_log_id is already in params, this call updates the earlier
				// row to execute_type "2" if it still loads.
				record(params);
				LOGGER.info("【影像同步接口】获取星瀚收票封面信息，参数：{}，结果：{}", billId + "==" + billType, queryResultJson.toJSONString());
				return OpenServiceConstant.successResult();
			} else {
				LOGGER.info("【影像同步接口】无封面，继续等。参数：{}，结果：{}", billId + "==" + billType, data.toJSONString());
			}
			return null;
		} else {
			LOGGER.info("【影像同步接口】获取星瀚收票封面信息失败，参数：{}，结果：{}", billId + "==" + billType, queryResultJson.toJSONString());
			return ApiResult.fail(ErrorType.QUERY_COVER_FAIL.getName(), ErrorType.QUERY_COVER_FAIL.getCode());
		}
	}

	public Long getOrgId(JSONObject paramsJson) {
		return TenantUtils.getOrgId(paramsJson);
	}
	
	/**
	 * 影像日志记录
	 */
	private void record(JSONObject paramsJson) {
		// If the row for a bds_erppush_log_id in params loads, it only gets a new updatetime and
		// execute_type "2". Otherwise a new row with execute_type "1" is saved, holding the bill
		// id, scan number, resource, the full params JSON (orgId included) and the matching
		// rim_expense_type id when one exists. The new key is written back into params.
		paramsJson.put("orgId", getOrgId(paramsJson));
			if (paramsJson.getLong("bds_erppush_log_id") != null) {
				DynamicObject erpPushLog = BusinessDataServiceHelper.loadSingle(paramsJson.getLong("bds_erppush_log_id"),
						"bds_erppush_log");
				if (erpPushLog != null) {
					erpPushLog.set("updatetime", new Date());
					erpPushLog.set("execute_type", "2");
					SaveServiceHelper.save(new DynamicObject[] { erpPushLog });
					return;
				}
			}
			DynamicObject erpPushLog = BusinessDataServiceHelper.newDynamicObject("bds_erppush_log");
			erpPushLog.set("execute_type", "1");
			erpPushLog.set("createtime", new Date());
			erpPushLog.set("updatetime", new Date());
			erpPushLog.set("bdsbillid", paramsJson.getString("fbillId"));
			erpPushLog.set("image_no", paramsJson.getString("fscanBillNo"));
			erpPushLog.set("resource", paramsJson.getString("resource"));
			erpPushLog.set("content_tag", paramsJson.toJSONString());
			erpPushLog.set("execute_type", "1");
			String billTypeCode = paramsJson.getString("fbillTypeCode");
			DynamicObject load = BusinessDataServiceHelper.loadSingle("rim_expense_type", "id", new QFilter[] {new QFilter("number", "=", billTypeCode)});
			if(load != null) {
				erpPushLog.set("bill_type_id", load.getPkValue());
			}
			Object[] save = SaveServiceHelper.save(new DynamicObject[] { erpPushLog });
			paramsJson.put("bds_erppush_log_id", ((DynamicObject)save[0]).getPkValue());
		
	}
	
	/**
	 * Polls getInvoiceInfo up to three times unless syncInvoice is "0". count is incremented
	 * before each sleep, so the pauses are 10, 15 and 20 seconds (count 2, 3 and 4); the loop ends
	 * when 4 < 4 fails. An interrupt is only logged, and that attempt still runs.
	 */
	private void auto(JSONObject params) {
		Object syncInvoice = params.getOrDefault("syncInvoice", "1");
		if("0".equals(syncInvoice)) {
			return;
		}
		long count = 1L;
		while(count++ < 4) {
			try {
				Thread.sleep(count * 5000);
			} catch (InterruptedException e) {
				LOGGER.info("【影像同步接口】获取星瀚收票封面信息失败，sleep出错，{}", e);
			}
			ApiResult invoiceInfo = getInvoiceInfo(params);
			LOGGER.info("【影像同步接口】获取收票数据，第{}次请求结果：{}", count, JSONObject.toJSONString(invoiceInfo));
			// The loop exits early on any non-null result. Otherwise it keeps
			// polling until the three attempts are used.
			if(invoiceInfo != null) {
				return;
			}
		}
	}
	
	/**
	 * Runs only when rim returned an invoice list that exists but is empty. It re-queries rim
	 * without a bill type. If that is still empty and billId does not contain billType, it queries
	 * once more with a prefixed id, for example billType "T" and billId "9" give "T_9". The
	 * serial-number set comes from the empty list, so each fetched invoice is appended to the
	 * caller's invoiceArr.
	 */
	private void noEntityQueryInvoice(String billId, String billType, JSONArray coverArr, JSONArray attachmentArr, JSONArray invoiceArr) {
        // 仅在发票列表存在且为空时补查
        if(invoiceArr == null || !invoiceArr.isEmpty()) {
            return;
        }
		JSONObject queryCoverResult = queryCoverFromRim(billId, null);
		JSONArray invoiceTempArr = getInvoice(queryCoverResult);
		if(invoiceTempArr.isEmpty() && StringUtils.isNotBlank(billType) && !StringUtils.contains(billId, billType)) {
			queryCoverResult = queryCoverFromRim(billType + "_" + billId, null);
			invoiceTempArr = getInvoice(queryCoverResult);
		}
		Set<String> serialNoSet = invoiceArr.stream().map(v->((JSONObject)v).getString("serialNo")).collect(Collectors.toSet());
		for(int i = 0; i < invoiceTempArr.size(); i++) {
			JSONObject invoice = invoiceTempArr.getJSONObject(i);
			if(!serialNoSet.contains(invoice.getString("serialNo"))) {
				invoiceArr.add(invoice);
			}
		}
	}
	
	/**
	 * Calls rim's queryCover with needBillType "1"; billType may be null. The result is serialized
	 * with SerializationUtils and reparsed into a fastjson object.
	 */
	private JSONObject queryCoverFromRim(String billId, String billType) {
		Map<String, Object> queryParam = Maps.newHashMapWithExpectedSize(2);
		queryParam.put("billId", billId);
		queryParam.put("needBillType", "1");
		queryParam.put("billType", billType);
		Object queryResult = DispatchServiceHelper.invokeBizService("imc", "rim", "ImageFileService", "queryCover",
				new Object[] { queryParam });
    	return JSONObject.parseObject(SerializationUtils.toJsonString(queryResult));
	}
	
	private JSONArray getInvoice(JSONObject queryCoverResult) {
		// Never returns null: a non-"0000" result, missing data or a missing invoice array yields
		// an empty array, which noEntityQueryInvoice relies on when it calls isEmpty.
		if ("0000".equals(queryCoverResult.getString("errorCode"))) {
			JSONObject data = queryCoverResult.getJSONObject("data");
			return Optional.ofNullable(data).map(t -> t.getJSONArray("invoice")).orElseGet(JSONArray::new);
		}
		return new JSONArray();
	}
	
}
