/*
 * Image states of a bill, each pairing a status code string from "0" to "4" with a Chinese display
 * text. getStatus supplies the code used in query filters.
 */
package kd.imc.bds.common.eas;

public enum EASImageStateEnum {
    /**
     * 无影像
     */
    NON_IMAGE("0","无影像"),

    /**
     * 影像上传中
     */
    IMAGE_UPLOADING("1","影像上传中"),

    /**
     * 有影像
     */
    IMAGE_READY("2","有影像"),

    /**
     * 退回重扫
     */
    IMAGE_RESCAN("3","退回重扫"),

    /**
     * 影像重传
     */
    IMAGE_RE_READY("4","影像重传");

    private String status;
    private String desc;

    EASImageStateEnum(String status,String desc){
        this.status = status;
        this.desc = desc;
    }

    public String getStatus(){
        return status;
    }

    public String getDesc(){
        return desc;
    }
}
