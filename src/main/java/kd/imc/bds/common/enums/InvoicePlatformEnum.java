/*
 * Fixed list of invoice-verification platforms. Each constant pairs a code string with a display
 * name, both set once in the constructor. Callers compare against the code or pass it on.
 */
package kd.imc.bds.common.enums;

/**
 * 发票查验平台
 * <p>
 * Each code equals its constant name; "AWS" is also the resource value passed for the invoice
 * cloud.
 */
public enum InvoicePlatformEnum {
    /**
     * XH 平台（默认）
     */
    XH("XH", "XH平台"),
    /**
     * 发票云 AWS
     */
    AWS("AWS", "发票云");

    private String code;
    private String name;

    InvoicePlatformEnum(String code, String name) {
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
