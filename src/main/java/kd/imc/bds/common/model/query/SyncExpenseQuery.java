/*
 * Holds the parameters of an expense sync query: organization, scan and bill identifiers, bill
 * type, applicant and finance organization details, tax number and two sync flags. All fields are
 * plain values with no defaults, so getters return null until set, and setters store values
 * without checks. Both flags are kept as strings, and nothing in the class reads them to change
 * behaviour.
 */
package kd.imc.bds.common.model.query;

public class SyncExpenseQuery {

    /**
     * 组织ID
     */
    private Long orgId;

    /**
     * 封面条码
     */
    private String fscanBillNo;

    /**
     * 费用ID-弹性域取业务ID
     */
    private String fbillId;

    /**
     * 费用单单据类型枚举值
     */
    private String fbillTypeCode;

    /**
     * 费用单单据类型描述
     */
    private String fbillTypeDes;

    /**
     * 单据来源
     */
    private String resource;

    /**
     * 申请人名称
     */
    private String fapplyUserName;

    /**
     * 申请人手机号
     */
    private String fapplyUserPhone;

    /**
     * 申请人ERP系统标识
     */
    private String fapplyErpUserName;

    /**
     * 财务组织编码
     */
    private String fapplyOrganizationCode;

    /**
     * 财务组织名称
     */
    private String fapplyOrganizationName;

    /**
     * 费用单编号
     */
    private String billNo;

    /**
     * 税号
     */
    private String taxNo;

    /**
     * 是否同步发票
     */
    private String syncInvoice;

    /**
     * 无需同步封面、附件和发票
     */
    private String noCoverNeedSync;

    /**
     * noCoverNeedSync and syncInvoice are independent strings; no rule here ties one to the other.
     */
    public String getNoCoverNeedSync() {
        return noCoverNeedSync;
    }

    public void setNoCoverNeedSync(String noCoverNeedSync) {
        this.noCoverNeedSync = noCoverNeedSync;
    }

    public String getSyncInvoice() {
        return syncInvoice;
    }

    public void setSyncInvoice(String syncInvoice) {
        this.syncInvoice = syncInvoice;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * orgId is the only boxed number, so unboxing a null result throws NullPointerException.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    /**
     * taxNo is kept as given, with no format check.
     */
    public String getTaxNo() {
        return taxNo;
    }

    public void setTaxNo(String taxNo) {
        this.taxNo = taxNo;
    }

    /**
     * The organization code and name are separate strings, set independently of orgId.
     */
    public String getFapplyOrganizationCode() {
        return fapplyOrganizationCode;
    }

    public void setFapplyOrganizationCode(String fapplyOrganizationCode) {
        this.fapplyOrganizationCode = fapplyOrganizationCode;
    }

    /**
     * fscanBillNo is its own field and is not derived from billNo or fbillId.
     */
    public String getFscanBillNo() {
        return fscanBillNo;
    }

    public void setFscanBillNo(String fscanBillNo) {
        this.fscanBillNo = fscanBillNo;
    }

    /**
     * fbillId and billNo are separate fields; setting one leaves the other unchanged.
     */
    public String getFbillId() {
        return fbillId;
    }

    public void setFbillId(String fbillId) {
        this.fbillId = fbillId;
    }

    /**
     * fbillTypeCode and fbillTypeDes are stored separately, so nothing keeps the code and its
     * description in step.
     */
    public String getFbillTypeCode() {
        return fbillTypeCode;
    }

    public void setFbillTypeCode(String fbillTypeCode) {
        this.fbillTypeCode = fbillTypeCode;
    }

    public String getFbillTypeDes() {
        return fbillTypeDes;
    }

    public void setFbillTypeDes(String fbillTypeDes) {
        this.fbillTypeDes = fbillTypeDes;
    }

    public String getFapplyUserName() {
        return fapplyUserName;
    }

    public void setFapplyUserName(String fapplyUserName) {
        this.fapplyUserName = fapplyUserName;
    }

    /**
     * The phone number is stored as the String given; no format is checked.
     */
    public String getFapplyUserPhone() {
        return fapplyUserPhone;
    }

    public void setFapplyUserPhone(String fapplyUserPhone) {
        this.fapplyUserPhone = fapplyUserPhone;
    }

    public String getFapplyErpUserName() {
        return fapplyErpUserName;
    }

    public void setFapplyErpUserName(String fapplyErpUserName) {
        this.fapplyErpUserName = fapplyErpUserName;
    }

    public String getFapplyOrganizationName() {
        return fapplyOrganizationName;
    }

    public void setFapplyOrganizationName(String fapplyOrganizationName) {
        this.fapplyOrganizationName = fapplyOrganizationName;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }
}
