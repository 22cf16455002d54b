/*
 * Turns a JSON request for saving expense bill images into a typed bean holding bill identity,
 * cover image data, yes/no flags, the resource source, bill entry lists and a list of
 * ExpenseAttachBean. getInstance is the single parse step: it fills every field, applies "" or
 * flag defaults, converts each attachment JSON through ExpenseAttachBean.getInstance and logs the
 * result. After parsing, the fields are reached through plain getters and setters, which store
 * what they are given without checks.
 */
package kd.imc.bds.common.expense.bean;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.expense.constant.SaveImageConstant;

import org.apache.commons.lang.StringUtils;

public class ExpenseBean {

    /**
     * Shared logger, used only by getInstance to record each converted bean.
     */
    private static Log LOGGER = LogFactory.getLog(ExpenseBean.class);
    private String billType;
    // 单据编号
    private String billNo;
    private String billId;
    private String billUserId;
    private String billCompanyId;
    private String billImageNo;
    private String print;
    private String attachPanelKey;
    private String coverBase64;
    private String coverPath;
    private String coverType;
    private List<ExpenseAttachBean> attachList;
    /**
     * needCover, needAttach, appendAttachOnly and syncAws hold the "1"/"0" flag strings from
     * SaveImageConstant. getInstance sets "0" when the request omits one of them, but keeps any
     * other non-blank string exactly as sent.
     */
    private String needCover;
    private String needAttach;
    private String appendAttachOnly;
    // 资源来源参数
    private String resource;
    private String syncAws;
    // 单据体类型
    private String billEntryType;

    /**
     * Stays null, not empty, when the request carries no billEntryId array; the same holds for
     * billEntrySerialNo below.
     */
    private List<String> billEntryId;
    private List<String> billEntrySerialNo;
    /**
     * getInstance stores -1 when the request has no invoiceSize key, so an absent value reads
     * differently from a sent 0.
     */
    private Integer invoiceSize;
    private String billneedupload;

    public String getBillneedupload() {
        return billneedupload;
    }

    public void setBillneedupload(String billneedupload) {
        this.billneedupload = billneedupload;
    }

    public Integer getInvoiceSize() {
        return invoiceSize;
    }

    public void setInvoiceSize(Integer invoiceSize) {
        this.invoiceSize = invoiceSize;
    }

    public String getBillType() {
        return billType;
    }

    public void setBillType(String billType) {
        this.billType = billType;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getBillId() {
        return billId;
    }

    public void setBillId(String billId) {
        this.billId = billId;
    }

    public String getBillUserId() {
        return billUserId;
    }

    public void setBillUserId(String billUserId) {
        this.billUserId = billUserId;
    }

    public String getBillCompanyId() {
        return billCompanyId;
    }

    public void setBillCompanyId(String billCompanyId) {
        this.billCompanyId = billCompanyId;
    }

    public String getBillImageNo() {
        return billImageNo;
    }

    public void setBillImageNo(String billImageNo) {
        this.billImageNo = billImageNo;
    }

    public String getPrint() {
        return print;
    }

    public void setPrint(String print) {
        this.print = print;
    }

    public String getAttachPanelKey() {
        return attachPanelKey;
    }

    public void setAttachPanelKey(String attachPanelKey) {
        this.attachPanelKey = attachPanelKey;
    }

    public String getCoverBase64() {
        return coverBase64;
    }

    public void setCoverBase64(String coverBase64) {
        this.coverBase64 = coverBase64;
    }

    public String getCoverType() {
        return coverType;
    }

    public void setCoverType(String coverType) {
        this.coverType = coverType;
    }

    public List<ExpenseAttachBean> getAttachList() {
        return attachList;
    }

    public void setAttachList(List<ExpenseAttachBean> attachList) {
        this.attachList = attachList;
    }

    public String getCoverPath() {
        return coverPath;
    }

    public void setCoverPath(String coverPath) {
        this.coverPath = coverPath;
    }

    public String getNeedCover() {
        return needCover;
    }

    public void setNeedCover(String needCover) {
        this.needCover = needCover;
    }

    public String getNeedAttach() {
        return needAttach;
    }

    public void setNeedAttach(String needAttach) {
        this.needAttach = needAttach;
    }

    public String getAppendAttachOnly() {
        return appendAttachOnly;
    }

    public void setAppendAttachOnly(String appendAttachOnly) {
        this.appendAttachOnly = appendAttachOnly;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public String getSyncAws() {
        return syncAws;
    }

    public void setSyncAws(String syncAws) {
        this.syncAws = syncAws;
    }

    /**
     * Parses the request JSON, which must not be null. Plain string fields go through
     * defaultIfBlank with "", so a missing, empty or whitespace-only value all read as "".
     */
    public static ExpenseBean getInstance(JSONObject params) {
        ExpenseBean expense = new ExpenseBean();
        expense.billType = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.BILL_TYPE),"");
        expense.billNo = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.BILL_NO),"");
        expense.billId = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.BILL_ID),"");
        expense.billUserId = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.BILL_USER),"");
        expense.billCompanyId = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.BILL_COMPANY),"");
        expense.billImageNo = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.BILL_IMAGE_NO),"");
        expense.attachPanelKey = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.ATTACH_PANEL_KEY),"");
        expense.print = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.PRINT),"");

        expense.coverBase64 = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.COVER_BASE64),"");
        expense.coverPath = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.COVER_PATH),"");
        expense.coverType = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.COVER_TYPE),"");
        // Flag example: a request without needCover gives needCover "0" (NEED_COVER_NO), while a
        // sent "1" is kept.
        expense.needCover = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.NEED_COVER),
                SaveImageConstant.NEED_COVER_NO);
        expense.needAttach = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.NEED_ATTACH),
                SaveImageConstant.NEED_ATTACH_NO);
        expense.appendAttachOnly = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.APPEND_ATTACH_ONLY),
                SaveImageConstant.APPEND_ATTACH_ONLY_NO);
        expense.resource = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.RESOURCE),
                SaveImageConstant.RESOURCE_SERVICE);
        expense.syncAws = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.PARAM_KEY_SYNC_AWS),
                SaveImageConstant.PARAM_KEY_SYNC_AWS_NO);
        expense.billEntryType = StringUtils.defaultIfBlank(params.getString(SaveImageConstant.BILLENTRYTYPE),"");
        // The default depends on containsKey, not on the value: {} gives -1 and {"invoiceSize":3}
        // gives 3.
        expense.invoiceSize = params.containsKey("invoiceSize") ? params.getInteger("invoiceSize") : Integer.valueOf(-1);
        expense.billneedupload = StringUtils.defaultIfBlank(params.getString("billneedupload"),"");
        // Both entry lists go through the JSONArray overloads below, so an absent key leaves the
        // field null and each element is stored in its string form.
        expense.setBillEntryId(params.getJSONArray(SaveImageConstant.BILLENTRYID));
        expense.setBillEntrySerialNo(params.getJSONArray(SaveImageConstant.PARAM_KEY_BILL_ENTRY_SERIAL_NO));
        // A missing or empty attachList is replaced by an empty array, so the loop runs zero times
        // and the bean's attachList ends up as an empty list, never null.
        JSONArray attachList = params.getJSONArray(SaveImageConstant.ATTACH_LIST);
        if(attachList == null || attachList.isEmpty()){
            attachList = new JSONArray();
        }
        expense.attachList = Lists.newArrayListWithExpectedSize(attachList.size());
        // Attachments are converted in input order, so index i of the bean list matches element i
        // of the JSON array. Each element is read as a JSON object.
        for (int i = 0; i < attachList.size(); i++) {
            expense.attachList.add(ExpenseAttachBean.getInstance(attachList.getJSONObject(i)));
        }
        // Logs the image number together with the whole bean serialized to JSON, including the
        // cover base64 string and every attachment.
        LOGGER.info("转换expenseBean完成{} {}",expense.getBillImageNo(),JSONObject.toJSONString(expense));
        return expense;
    }

    public String getBillEntryType() {
        return billEntryType;
    }

    public void setBillEntryType(String billEntryType) {
        this.billEntryType = billEntryType;
    }

    public List<String> getBillEntryId() {
        return billEntryId;
    }

    public void setBillEntryId(List<String> billEntryId) {
        this.billEntryId = billEntryId;
    }

    public List<String> getBillEntrySerialNo() {
        return billEntrySerialNo;
    }

    public void setBillEntrySerialNo(List<String> billEntrySerialNo) {
        this.billEntrySerialNo = billEntrySerialNo;
    }

    /**
     * Copies the JSON array into a new List<String> via getString, so a numeric element 1001 is
     * stored as "1001". A null array is ignored and leaves the previous value in place, so calling
     * this with null never clears the field.
     */
    public void setBillEntryId(JSONArray array) {
        if(array != null){
            List<String> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
            this.billEntryId = list;
        }

    }

    /**
     * Does the same conversion as the billEntryId overload, for serial numbers. A null array
     * leaves the field unchanged.
     */
    public void setBillEntrySerialNo(JSONArray array) {
        if(array != null){
            List<String> list = new ArrayList<>(array.size());
            for (int i = 0; i < array.size(); i++) {
                list.add(array.getString(i));
            }
            this.billEntrySerialNo = list;
        }

    }


}
