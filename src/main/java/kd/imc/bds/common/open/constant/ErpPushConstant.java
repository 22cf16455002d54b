/*
 * Holds string constants for ERP push handling: field keys of the scan bill table, which start
 * with f, keys of the application bill table, and parameter names with the values they take. All
 * values are plain string literals, so callers must match these exact texts when they look up keys
 * or compare flags.
 */
package kd.imc.bds.common.open.constant;

public class ErpPushConstant {

    /** 扫描单据表 start */
    // 单据编号
    public static final String F_SCAN_BILL_NO = "fscanBillNo";
    // 主键Id
    public static final String F_BILL_ID = "fbillId";
    // 单据分类编码
    public static final String F_BILL_TYPE_CODE = "fbillTypeCode";
    // 单据分类描述
    public static final String F_BILL_TYPE_DES = "fbillTypeDes";
    // 申请人姓名
    public static final String F_APPLY_USER_NAME = "fapplyUserName";
    // 申请人手机号
    public static final String F_APPLY_USER_PHONE = "fapplyUserPhone";
    // 申请人ERP账号
    public static final String F_APPLY_ERP_USER_NAME = "fapplyErpUserName";
    //组织机构代码
    public static final String F_APPLY_ORGANIZATION_CODE = "fapplyOrganizationCode";
    //组织机构名称
    public static final String F_APPLY_ORGANIZATION_NAME = "fapplyOrganizationName";
 
    /** 扫描单据表 end */

    /** 申请单据表 start */

    // 服务编码
    public static final String RESOURCE = "resource";
    // 租户ID
    public static final String ORG_ID_FROM = "ORG_ID_FROM";
    // 客户端ID

    public static final String CLIENT_ID = "clientId";
    // 单据编号
    public static final String BILL_NO = "billNo";

    /** 申请单据表 end */

    /** 参数 start */
    public static final String TAX_NO = "taxNo";
    public static final String ORG_ID = "orgId";
    public static final String NO_COVER_NEED_SYNC = "noCoverNeedSync";
    /**
     * This is the value of noCoverNeedSync that turns the option on. It is compared as the string
     * "1", not as a boolean.
     */
    public static final String NO_COVER_NEED_SYNC_OPEN = "1";

    /**
     * RE_SYNC and EXECUTE_TYPE_PUSH are both the literal "1", so the value alone does not show
     * which of them was meant. EXECUTE_TYPE_DOWN is "2".
     */
    public static final String RE_SYNC = "1";
    public static final String EXECUTE_TYPE_PUSH = "1";
    public static final String EXECUTE_TYPE_DOWN = "2";

    /** 参数 end */
}
