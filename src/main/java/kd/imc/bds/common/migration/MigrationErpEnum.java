/*
 * Closed set of source systems for migrated bills. Each constant holds a code, which is matched
 * against the erp setting, and a display name; both are fixed at construction.
 */
package kd.imc.bds.common.migration;

/**
 * 数据迁移：单据来源系统，与 bds_config 的 erp 比较
 */
public enum MigrationErpEnum {
    /**
     * XH 系统
     */
    XH("XH", "XH系统"),
    /**
     * 其他系统（Excel 导入影像号）
     */
    OTHER("OTHER", "其他");

    private String code;
    private String name;

    MigrationErpEnum(String code, String name) {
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
