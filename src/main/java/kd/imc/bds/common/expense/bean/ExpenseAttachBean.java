/*
 * Holds one attachment entry of an expense image request: file path, name, extension, an eleImage
 * string and resolved type info. getInstance builds it from a JSON object, and after that it is
 * read and written through plain accessors.
 */
package kd.imc.bds.common.expense.bean;

import com.alibaba.fastjson.JSONObject;

import kd.imc.bds.common.constant.MatchConstant;
import kd.imc.bds.common.expense.constant.SaveImageConstant;

import org.apache.commons.lang.StringUtils;

public class ExpenseAttachBean {

    private String filePath;
    private String fileName;
    private String fileExt;
    private String eleImage;
    // 由附件类型与子类型解析出的类型信息
    private JSONObject attachType;

    public String getEleImage() {
        return eleImage;
    }

    public void setEleImage(String eleImage) {
        this.eleImage = eleImage;
    }

    public JSONObject getAttachType() {
        return attachType;
    }

    public void setAttachType(JSONObject attachType) {
        this.attachType = attachType;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileExt() {
        return fileExt;
    }

    public void setFileExt(String fileExt) {
        this.fileExt = fileExt;
    }

    /**
     * Builds a bean from one attachment JSON object, which must not be null. Each text field falls
     * back to "" when it is absent, empty or whitespace-only, so "  " becomes "". attachType has
     * no such fallback: it holds whatever MatchConstant.getAttachTypeInfo returns for the
     * "attchType" and "attchSubType" values, passed as read and possibly null.
     */
    public static ExpenseAttachBean getInstance(JSONObject attach) {
        ExpenseAttachBean expenseAttachBean = new ExpenseAttachBean();
        expenseAttachBean.filePath = StringUtils.defaultIfBlank(attach.getString(SaveImageConstant.FILE_PATH),"");
        expenseAttachBean.fileName = StringUtils.defaultIfBlank(attach.getString(SaveImageConstant.FILE_NAME),"");
        expenseAttachBean.fileExt = StringUtils.defaultIfBlank(attach.getString(SaveImageConstant.FILE_EXT),"");
        expenseAttachBean.attachType = MatchConstant.getAttachTypeInfo(attach.getString(SaveImageConstant.ATTACH_TYPE),
                                            attach.getString(SaveImageConstant.SUB_ATTACH_TYPE));
        expenseAttachBean.eleImage = StringUtils.defaultIfBlank(attach.getString(SaveImageConstant.ELE_IMAGE),"");
        return expenseAttachBean;
    }
}
