/*
 * Carries the keys for a file download request: either a numeric bill ID, or an image number with
 * a bill type and a resource, each set through its own constructor. Fields not passed to a
 * constructor stay null until they are set.
 */
package kd.imc.bds.common.expense.bean;

public class FileDownBean {
    /**
     * 单据ID
     */
    private Long billId;
    /**
     * 影像编号
     */
    private String imageNo;
    /**
     * 单据类型
     */
    private String billType;
    private String resource;

    public FileDownBean() {
    }

    public FileDownBean(Long billId) {
        this.billId = billId;
    }

    public FileDownBean(String imageNo, String billType, String resource) {
        this.imageNo = imageNo;
        this.billType = billType;
        this.resource = resource;
    }

    public Long getBillId() {
        return billId;
    }

    public void setBillId(Long billId) {
        this.billId = billId;
    }

    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }
}
