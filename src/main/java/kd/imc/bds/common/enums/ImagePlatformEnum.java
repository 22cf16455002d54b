/*
 * Lists the shared-centre platforms that images can come from; each has a code equal to the
 * constant's own name and a display name.
 */
package kd.imc.bds.common.enums;

public enum ImagePlatformEnum {
    /**
     * 星瀚共享中心
     */
    SSC("SSC", "星瀚共享中心"),
    /**
     * EAS
     */
    EAS("EAS", "EAS共享中心"),
    /**
     * K2
     */
    K2("K2", "K2共享中心"),
    /**
     * 第三方
     */
    OTHER("OTHER", "第三方共享中心");


    private String code;
    private String name;

    ImagePlatformEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

}
