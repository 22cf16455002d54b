/*
 * Enumerates the kinds of outbound ERP calls, each with a numeric string pushType from "1" to "7"
 * and a display name; the enum offers no lookup from pushType back to a constant.
 */
package kd.imc.bds.common.enums;

public enum ErpPushTypeEnum {

    EAS_IMAGE_READY("1","通知EAS影像已就绪"),
    EAS_UPDATE_STATE("2","修改EAS影像状态"),
    SSC_IMAGE_READY("3","通知星瀚影像已就绪"),
    SSC_UPDATE_STATE("4","修改星瀚影像状态"),

    K2_IMAGE_READY("5","通知K2影像已就绪"),
    K2_NOTICE_INVOICE("6","通知K2发票信息"),
    K2_GET_ORG("7","获取K2组织信息"),
    ;
    private ErpPushTypeEnum(String pushType, String name) {
        this.pushType = pushType;
        this.name = name;
    }

    private String pushType;
    private String name;

    public String getPushType() { return pushType; }

    public String getName() { return name; }
}
