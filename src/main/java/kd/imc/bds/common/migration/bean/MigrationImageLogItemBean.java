/*
 * Holds one detail row of an image migration log, copied out of a DynamicObject by the static get
 * method. MigrationImageLogBean.get calls it once per kept detail row, after that row's
 * scan_bill_type has already been rewritten.
 */
package kd.imc.bds.common.migration.bean;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class MigrationImageLogItemBean {

    /**
     * 主键id
     */
    private long itemId;

    /**
     * 影像编号
     */
    private String scanBillNo;

    /**
     * 影像类型
     */
    private String scanBillType;

    /**
     * 影像数量
     */
    private String downFileCount;

    /**
     * bds单据Id
     */
    private String bdsBillId;

    /**
     * 任务生成到下载成功的耗时
     */
    private String timeCount;

    /**
     *已下载的影像数量
     */
    private int downAmount;

    /**
     * 报错信息
     */
    private String errorMsg;

    /**
     * 执行日期
     */
    private Date executeDate;

    /**
     * 单据归属组织
     */
    private String orgNo;

    public long getItemId() {
        return itemId;
    }

    public void setItemId(long itemId) {
        this.itemId = itemId;
    }

    public String getScanBillNo() {
        return scanBillNo;
    }

    public void setScanBillNo(String scanBillNo) {
        this.scanBillNo = scanBillNo;
    }

    public String getScanBillType() {
        return scanBillType;
    }

    public void setScanBillType(String scanBillType) {
        this.scanBillType = scanBillType;
    }

    public String getDownFileCount() {
        return downFileCount;
    }

    public void setDownFileCount(String downFileCount) {
        this.downFileCount = downFileCount;
    }

    public String getBdsBillId() {
        return bdsBillId;
    }

    public void setBdsBillId(String bdsBillId) {
        this.bdsBillId = bdsBillId;
    }

    public String getTimeCount() {
        return timeCount;
    }

    public void setTimeCount(String timeCount) {
        this.timeCount = timeCount;
    }

    public int getDownAmount() {
        return downAmount;
    }

    public void setDownAmount(int downAmount) {
        this.downAmount = downAmount;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Date getExecuteDate() {
        return executeDate;
    }

    public void setExecuteDate(Date executeDate) {
        this.executeDate = executeDate;
    }

    public String getOrgNo() {
        return orgNo;
    }

    public void setOrgNo(String orgNo) {
        this.orgNo = orgNo;
    }

    /**
     * Copies each column by its stored name into the matching field. The names differ in places:
     * executeDate is read from "down_date" and bdsBillId from "bdsbillid".
     */
    public static MigrationImageLogItemBean get(DynamicObject dy){
        MigrationImageLogItemBean itemBean = new MigrationImageLogItemBean();
        // The primary key is cast to Long and then unboxed into the long field.
        itemBean.itemId = (Long) dy.getPkValue();
        itemBean.scanBillNo = dy.getString("scan_bill_no");
        itemBean.scanBillType = dy.getString("scan_bill_type");
        itemBean.downFileCount = dy.getString("down_file_count");
        itemBean.bdsBillId = dy.getString("bdsbillid");
        itemBean.timeCount = dy.getString("time_count");
        itemBean.downAmount = dy.getInt("down_amount");
        itemBean.errorMsg = dy.getString("error_msg");
        itemBean.executeDate = dy.getDate("down_date");
        itemBean.orgNo = dy.getString("org_no");
        return itemBean;
    }
}
