/*
 * Pairs a bill DynamicObject with a flag telling whether it is a new bill, so one value carries
 * both. The no-argument constructor leaves billObj null and newBill false.
 */
package kd.imc.bds.common.expense.bean;

import kd.bos.dataentity.entity.DynamicObject;

public class SaveBillBean {
    private DynamicObject billObj;
    private boolean newBill;

    public  SaveBillBean() {
    }

    public  SaveBillBean(DynamicObject billObj,boolean newBill) {
        this.billObj = billObj;
        this.newBill = newBill;
    }

    public DynamicObject getBillObj() {
        return billObj;
    }

    public void setBillObj(DynamicObject billObj) {
        this.billObj = billObj;
    }

    public boolean isNewBill() {
        return newBill;
    }

    public void setNewBill(boolean newBill) {
        this.newBill = newBill;
    }
}
