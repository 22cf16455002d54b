/*
 * Bill-level data for image integration, adding the bill's own identifying and business values to
 * everything BaseImageInfo carries. The amount is held as text, so no numeric parsing or rounding
 * happens here. All added fields start null until set.
 */
package kd.imc.bds.common.model;

/**
 * 影像集成单据信息
 */
public class BaseBillInfo extends BaseImageInfo {

    /**
     * 单据编号
     */
    private String number;

    /**
     * 事由
     */
    private String cause;

    /**
     * 金额
     */
    private String amount;

    /**
     * 影像标识
     */
    private String imageMark;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCause() {
        return cause;
    }

    public void setCause(String cause) {
        this.cause = cause;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getImageMark() {
        return imageMark;
    }

    public void setImageMark(String imageMark) {
        this.imageMark = imageMark;
    }
}
