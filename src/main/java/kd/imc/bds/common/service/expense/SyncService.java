/*
 * Sends image sync to an AbstractSyncService, either at once or on a thread pool. getInstance
 * prefers the class configured in BdsConfigContant; otherwise it picks by the platform named in
 * the param's resource field, and only AWS maps to a service. With no match, the sync is silently
 * skipped.
 */
package kd.imc.bds.common.service.expense;

import com.alibaba.fastjson.JSONObject;

import java.util.Optional;

import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.enums.InvoicePlatformEnum;
import kd.imc.bds.common.service.expense.sync.AbstractSyncService;
import kd.imc.bds.common.service.expense.sync.AwsService;
import kd.imc.bds.common.utils.SysConfigUtils;

public class SyncService {
    /**
     * 异步同步影像信息
     */
    public static void asyncExpense(JSONObject param) {
        // The task runs once on a pool and carries the caller's request context into the worker
        // thread; the method returns without waiting.
        ThreadPools.executeOnceIncludeRequestContext("ImageSyncService", () -> syncExpense(param));
    }

    /**
     * 同步影像信息
     */
    public static void syncExpense(JSONObject param) {
        // A null service makes this a no-op.
        Optional.ofNullable(getInstance(param)).ifPresent(t -> t.sync(param));
    }

    private static AbstractSyncService getInstance(JSONObject param) {
        AbstractSyncService thirdSyncService = (AbstractSyncService) BdsConfigContant.syncExpenseClass();
        if (thirdSyncService != null) {
            return thirdSyncService;
        }
        String resource = param.getString("resource");
        InvoicePlatformEnum invoicePlatform = SysConfigUtils.getInvoicePlatform(resource);
        // Platforms are compared by code; any platform other than AWS falls through to null.
        if (InvoicePlatformEnum.AWS.getCode().equals(invoicePlatform.getCode())) {
            return new AwsService();
        }
        // 其他影像平台对接
        return null;
    }
}
