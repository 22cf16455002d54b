/*
 * Pairs an image number with a status code, extending BaseImageInfo.
 */
package kd.imc.bds.common.model;

/**
 * 影像集成返回单据影像状态信息
 *
 */
public class ImageReturnCode extends BaseImageInfo {


    /**
     * 影像编号
     */
    private String imageNo = "";

    /**
     * 状态码
     */
    private String status = "";

    /**
     * This imageNo field hides the inherited one, so these accessors only read and write this
     * class's field, not BaseImageInfo's.
     */
    @Override
    public String getImageNo() {
        return imageNo;
    }

    @Override
    public void setImageNo(String imageNo) {
        this.imageNo = imageNo;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @Override
    public String toString() {
        // Prints only imageNo and status; the inherited bill fields are left out.
        StringBuilder res = new StringBuilder();
        res.append("<Image ");
        res.append("imageNo=\"").append(imageNo).append("\" ");
        res.append("status=\"").append(status).append("\" ");
        res.append("/>");
        return res.toString();
    }
}
