/*
 * Plain data holder for one operation-log row: the image bill that changed, its status before and
 * after, and the operation that changed it. It has no logic of its own. Every field starts null
 * and is set only through its setter, so readers must allow for values that were never filled.
 */
package kd.imc.bds.common.collect.model;

/**
 * 单据操作日志，对应 bds_bill_log 一行
 */
public class BillLog {

    /**
     * 影像单据ID
     */
    private Long billId;

    /**
     * 操作前状态
     */
    private String prevStatus;

    /**
     * 操作后状态
     */
    private String currentStatus;

    /**
     * 操作类型，如 submit、noCoverSubmit
     */
    private String operateType;

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getPrevStatus() {
        return prevStatus;
    }

    public void setPrevStatus(String prevStatus) {
        this.prevStatus = prevStatus;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }
}
