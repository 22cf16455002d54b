/*
 * Describes one invoice found while scanning deduction copies. It is kept as JSON in the page
 * cache and read back field by field. The key and rP fields link scans together: invoices with the
 * same key are the same invoice, and rP records where else in the batches it appeared. seq is a
 * primitive int, so it defaults to 0 when never set, while every other field defaults to null.
 */
package kd.imc.bds.common.model.dklscanner;

import com.alibaba.fastjson.annotation.JSONField;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 抵扣联扫描识别出的发票，以 JSON 存入页面缓存
 * <p>
 * The JSON names (type, no, code, date, tax, dkTax, recSt, key, url, seq, batch, rP) are the
 * ones DklCollectService reads back.
 */
public class DklInvoice {

    /**
     * 发票类型
     */
    private Long type;

    /**
     * 发票号码
     */
    private String no;

    /**
     * 发票代码
     */
    private String code;

    /**
     * 开票日期
     */
    private Date date;

    /**
     * 税额
     */
    private BigDecimal tax;

    /**
     * 抵扣税额
     */
    private BigDecimal dkTax;

    /**
     * 识别状态：2 识别成功，3 识别失败
     */
    private String recSt;

    /**
     * 去重键：号码_代码_开票日期_类型_税额
     */
    private String key;

    /**
     * 文件地址
     */
    private String url;

    /**
     * 批次内序号，从 1 开始
     */
    private int seq;

    /**
     * 批次号
     */
    private String batch;

    /**
     * 重复位置，如 " 1-2 3-1"（批次-序号）
     */
    private String rP;

    public Long getType() {
        return type;
    }

    public void setType(Long type) {
        this.type = type;
    }

    public String getNo() {
        return no;
    }

    public void setNo(String no) {
        this.no = no;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public BigDecimal getTax() {
        return tax;
    }

    public void setTax(BigDecimal tax) {
        this.tax = tax;
    }

    public BigDecimal getDkTax() {
        return dkTax;
    }

    public void setDkTax(BigDecimal dkTax) {
        this.dkTax = dkTax;
    }

    public String getRecSt() {
        return recSt;
    }

    public void setRecSt(String recSt) {
        this.recSt = recSt;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public int getSeq() {
        return seq;
    }

    /**
     * 0 means the sequence was never assigned, since numbering starts at 1.
     */
    public void setSeq(int seq) {
        this.seq = seq;
    }

    public String getBatch() {
        return batch;
    }

    public void setBatch(String batch) {
        this.batch = batch;
    }

    /**
     * The annotation fixes the JSON name as rP on both write and read, whatever name the accessor
     * would otherwise map to, so cached JSON round-trips under the expected key.
     */
    @JSONField(name = "rP")
    public String getRP() {
        return rP;
    }

    @JSONField(name = "rP")
    public void setRP(String rP) {
        this.rP = rP;
    }
}
