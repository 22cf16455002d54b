/*
 * Lists the legacy image systems that migration can read from, currently one. Its code is what the
 * other_image setting is compared with.
 */
package kd.imc.bds.common.migration;

/**
 * 数据迁移：旧影像系统，与 bds_config 的 other_image 比较
 */
public enum MigrationImageEnum {
    /**
     * DKWS 影像系统
     */
    DKWS("DKWS", "DKWS影像");

    private String code;
    private String name;

    MigrationImageEnum(String code, String name) {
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
