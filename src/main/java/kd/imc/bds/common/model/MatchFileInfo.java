/*
 * Carries one result from the file-classification service. It records whether a page is an invoice
 * or a cover or attachment, the codes read from it, its orientation and page count, a snapshot,
 * and, for pdf requests, the page image itself. All fields are boxed types or strings and start
 * null, so a value missing from the reply stays null rather than becoming 0. toString is the only
 * logic, and it is shaped for logging.
 */
package kd.imc.bds.common.model;

/**
 * 文件分类结果（分类服务 match_file 返回的 data）
 */
public class MatchFileInfo {

    /**
     * 文件类型：invoice 发票，other 封面或附件
     */
    private String name;

    /**
     * 二维码内容，封面为封面号
     */
    private String qrcode;

    /**
     * 条形码内容
     */
    private String barcode;

    /**
     * 旋转角度，文本形式，调用方自行转为整数
     */
    private String angle;

    /**
     * 页数
     */
    private Integer pageNum;

    /**
     * 快照地址
     */
    private String snapshotUrl;

    /**
     * 快照文件名
     */
    private String snapshotName;

    /**
     * 分类服务回传的页面图片（Base64），仅 pdf 请求 return_file 时有值
     */
    private String filebase64;

    /**
     * 分类置信度
     */
    private Double score;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getQrcode() {
        return qrcode;
    }

    public void setQrcode(String qrcode) {
        this.qrcode = qrcode;
    }

    public String getBarcode() {
        return barcode;
    }

    public void setBarcode(String barcode) {
        this.barcode = barcode;
    }

    public String getAngle() {
        return angle;
    }

    public void setAngle(String angle) {
        this.angle = angle;
    }

    public Integer getPageNum() {
        return pageNum;
    }

    public void setPageNum(Integer pageNum) {
        this.pageNum = pageNum;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public String getFilebase64() {
        return filebase64;
    }

    public void setFilebase64(String filebase64) {
        this.filebase64 = filebase64;
    }

    /**
     * May be null when the service sent no score, so unboxing it without a check can throw.
     */
    public Double getScore() {
        return score;
    }

    public void setScore(Double score) {
        this.score = score;
    }

    /**
     * For the log. filebase64 is shown only by its length, to keep page images out of the log.
     */
    @Override
    public String toString() {
        // A null image logs as length 0, the same as an empty one. Every other field is printed as
        // is, with nulls shown as the text null.
        return "MatchFileInfo{name=" + name + ", qrcode=" + qrcode + ", barcode=" + barcode + ", angle=" + angle
                + ", pageNum=" + pageNum + ", snapshotUrl=" + snapshotUrl + ", snapshotName=" + snapshotName
                + ", score=" + score + ", filebase64Length=" + (filebase64 == null ? 0 : filebase64.length()) + '}';
    }
}
