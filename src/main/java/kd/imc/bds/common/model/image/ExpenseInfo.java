/*
 * Carries one expense record's identifiers, user and organization details, and its cover,
 * attachment and invoice lists as fastjson arrays. No field has a default, so every getter returns
 * null until set. Setters store values as given, without checks or copies, and no method needs
 * another to be called first.
 */
package kd.imc.bds.common.model.image;

import com.alibaba.fastjson.JSONArray;

/**
 * 单据和影像查询接口返回的费用单信息
 *
 */
public class ExpenseInfo {
    /**
     * 费用单ID
     */
    private String expenseId;
    /**
     * 费用实体ID
     */
    private String entityId;
    /**
     * 费用单类型
     */
    private String expenseType;
    /**
     * 费用报销单号
     */
    private String expenseNum;
    /**
     * 组织ID
     */
    private Long orgId;
    /**
     * 卡券所属组织
     */
    private String orgIdFrom;
    /**
     * 单据来源
     */
    private String resource;
    /**
     * 费用申请人ERP用户名
     */
    private String fapplyErpUserName;
    /**
     * 费用申请人用户名
     */
    private String fapplyUserName;
    /**
     * 封面单号
     */
    private String coverNo;
    /**
     * 封面列表
     */
    private JSONArray coverDTOList;
    /**
     * 附件列表
     */
    private JSONArray attachList;
    /**
     * 发票列表
     */
    private JSONArray invoiceList;
    /**
     * 推送发票或维护发票的来源
     */
    private String syncInvoiceResource;
    /**
     * 单据创建人
     */
    private Long billUser;

    /**
     * billUser is a boxed Long, so unboxing a null result to long throws NullPointerException.
     */
    public Long getBillUser() {
        return billUser;
    }

    public void setBillUser(Long billUser) {
        this.billUser = billUser;
    }

    /**
     * syncInvoiceResource is free text; no value is checked here.
     */
    public String getSyncInvoiceResource() {
        return syncInvoiceResource;
    }

    public void setSyncInvoiceResource(String syncInvoiceResource) {
        this.syncInvoiceResource = syncInvoiceResource;
    }

    /**
     * Returns the stored array itself, so edits by the caller change this object's cover list; the
     * same holds for the attachment and invoice lists.
     */
    public JSONArray getCoverDTOList() {
        return coverDTOList;

    }

    public void setCoverDTOList(JSONArray coverDTOList) {
        this.coverDTOList = coverDTOList;
    }

    public JSONArray getAttachList() {
        return attachList;
    }

    public void setAttachList(JSONArray attachList) {
        this.attachList = attachList;
    }

    public JSONArray getInvoiceList() {
        return invoiceList;
    }

    public void setInvoiceList(JSONArray invoiceList) {
        this.invoiceList = invoiceList;
    }

    public String getExpenseId() {
        return expenseId;
    }

    public void setExpenseId(String expenseId) {
        this.expenseId = expenseId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getExpenseType() {
        return expenseType;
    }

    public void setExpenseType(String expenseType) {
        this.expenseType = expenseType;
    }

    public String getExpenseNum() {
        return expenseNum;
    }

    public void setExpenseNum(String expenseNum) {
        this.expenseNum = expenseNum;
    }

    /**
     * orgId is a Long while orgIdFrom is a String; they are set separately and nothing here
     * converts one into the other.
     */
    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getOrgIdFrom() {
        return orgIdFrom;
    }

    public void setOrgIdFrom(String orgIdFrom) {
        this.orgIdFrom = orgIdFrom;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    /**
     * The ERP user name and the plain user name are separate fields, each with its own setter.
     */
    public String getFapplyErpUserName() {
        return fapplyErpUserName;
    }

    public void setFapplyErpUserName(String fapplyErpUserName) {
        this.fapplyErpUserName = fapplyErpUserName;
    }

    public String getFapplyUserName() {
        return fapplyUserName;
    }

    public void setFapplyUserName(String fapplyUserName) {
        this.fapplyUserName = fapplyUserName;
    }

    /**
     * coverNo is a single value kept apart from coverDTOList; setting one does not update the
     * other.
     */
    public String getCoverNo() {
        return coverNo;
    }

    public void setCoverNo(String coverNo) {
        this.coverNo = coverNo;
    }

}
