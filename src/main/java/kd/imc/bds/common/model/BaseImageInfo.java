/*
 * Holds the image number, bill ID, bill number and isFPY flag for one bill's image, with plain
 * accessors and an XML-like toString.
 */
package kd.imc.bds.common.model;

/**
 * 影像集成返回单据影像状态信息
 *
 */
public class BaseImageInfo {

    /**
     * 影像编号
     */
    private String imageNo = "";


    /**
     * 单据ID
     */
    private String billNo = "";

    /**
     * 单据编号
     */
    private String billNumber = "";

    /**
     * 是否发票云影像
     */
    private String isFPY = "";

    public String getBillNumber() {
        return billNumber;
    }

    public void setBillNumber(String billNumber) {
        this.billNumber = billNumber;
    }

    /**
     * Fields start as empty strings, so getters return "" rather than null unless a setter stored
     * null.
     */
    public String getImageNo() {
        return imageNo;
    }

    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getIsFPY() {
        return isFPY;
    }

    public void setIsFPY(String isFPY) {
        this.isFPY = isFPY;
    }

    @Override
    public String toString() {
        // Builds <Image imageNo="..." billNo="..." billNumber="..." />; isFPY is left out of the
        // text.
        StringBuilder res = new StringBuilder();
        res.append("<Image ");
        res.append("imageNo=\"").append(imageNo).append("\" ");
        res.append("billNo=\"").append(billNo).append("\" ");
        res.append("billNumber=\"").append(billNumber).append("\" ");
        res.append("/>");
        return res.toString();
    }
}
