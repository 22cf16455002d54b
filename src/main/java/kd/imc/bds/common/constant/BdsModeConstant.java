/*
 * Names the fields of the mode configuration entity: its identity and audit fields, its switches
 * for matching, duplicate submission and cover-only submission, and its org entry rows. All
 * members are string constants with no behavior.
 */
package kd.imc.bds.common.constant;

/**
 * 配置实体
 */
public class BdsModeConstant {
    public static final String NUMBER = "number";
    public static final String CREATER = "creater";
    public static final String CREATEDATE = "createdate";
    public static final String MODE = "mode";
    public static final String CREATEORG = "createorg";
    public static final String BILLTYPE = "billtype";
    public static final String SCOPE = "scope";
    public static final String MODIFIER = "modifier";
    public static final String MODIFYDATE = "modifydate";
    public static final String MODENAME = "modename";
    /**
     * These four switch names are only the field keys; their values are read from the entity, not
     * defined here.
     */
    public static final String PAPER_MUST_MATCH = "paper_must_match";
    public static final String ELECTRIC_MUST_MATCH = "electric_must_match";
    public static final String ALLOW_DUPLICATE_SUBMIT = "allow_duplicate_submit";
    public static final String ALLOW_ONLY_COVER_SUBMIT = "allow_only_cover_submit";
    // 组织
    public static final String ORG = "org";
    // org分录中的组织id
    public static final String ORGID = "orgid";
    public static final String EPNAME = "epname";
    public static final String EPTAXNO = "eptaxno";
}
