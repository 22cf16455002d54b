/*
 * Writes bds_bill_log rows recording a bill's status change: operate type, previous and current
 * status, time, and the current user id and trace id taken from the thread's RequestContext.
 * insertLong saves one row and insertLongBatch saves many with a single save call. The
 * insertOprateLog overloads build a BillLog and end in insertLong, and the DynamicObject overload
 * reads the current status from the bill. A request context must be set on the calling thread
 * first.
 */
package kd.imc.bds.common.collect.service;

import java.util.Collection;
import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.collect.model.BillLog;

public class BillLogService {

    public void insertLong(BillLog log) {
        // 新增一行
        // 写入数据
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bds_bill_log");
        // Read per call from the current thread's request context; it supplies creater and
        // traceid.
        RequestContext context = RequestContext.get();
        obj.set("billid", log.getBillId());
        // Time is set at write time, not taken from the BillLog.
        obj.set("create_time", new Date());
        obj.set("operate_type", log.getOperateType());
        obj.set("prev_status", log.getPrevStatus());
        obj.set("current_status", log.getCurrentStatus());
        obj.set("creater", context.getUserId());
        obj.set("traceid", context.getTraceId());
        SaveServiceHelper.save(new DynamicObject[]{obj});
    }

    /**
     * All rows share one user id and trace id and are saved in one call; each row still gets its
     * own Date. An empty collection gives an empty array to save.
     */
    public void insertLongBatch(Collection<BillLog> logList) {
        RequestContext context = RequestContext.get();
        DynamicObject[] array = new DynamicObject[logList.size()];
        int i = 0;
        for (BillLog log : logList) {
            DynamicObject obj = BusinessDataServiceHelper.newDynamicObject("bds_bill_log");
            obj.set("billid", log.getBillId());
            obj.set("create_time", new Date());
            obj.set("operate_type", log.getOperateType());
            obj.set("prev_status", log.getPrevStatus());
            obj.set("current_status", log.getCurrentStatus());
            obj.set("creater", context.getUserId());
            obj.set("traceid", context.getTraceId());
            array[i++] = obj;
        }
        SaveServiceHelper.save(array);
    }

    /**
     * Takes the current status as an argument and does not read it from a bill.
     */
    public void insertOprateLog(Long billId, String operateType, String currentImageStatus, String prevStatus) {
        BillLog billLog = new BillLog();
        billLog.setBillId(billId);
        billLog.setCurrentStatus(currentImageStatus);
        billLog.setPrevStatus(prevStatus);
        billLog.setOperateType(operateType);
        insertLong(billLog);
    }

    /**
     * A null bill is skipped without logging. The current status is read from the bill's
     * image_status, so the bill must already carry its new status when this is called.
     */
    public void insertOprateLog(DynamicObject bill, String operateType, String prevStatus) {
        if (bill == null) {
            return;
        }
        insertOprateLog(bill.getLong("id"), operateType, bill.getString("image_status"), prevStatus);
    }

}
