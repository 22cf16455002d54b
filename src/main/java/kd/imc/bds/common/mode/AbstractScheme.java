/*
 * Wraps one image-scheme configuration, held as a JSON object, together with a flag telling
 * whether the bill it serves has a temporary image number, and exposes the scheme's switches as
 * overridable methods. The base methods return fixed defaults, except matchCountVerify, which
 * follows the temporary-bill flag. The name, apply-rule and default-scheme accessors read keys
 * straight from the JSON. Subclasses picked by apply_rule in SchemeConfigUtils can override the
 * defaults.
 */
package kd.imc.bds.common.mode;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.HashSet;
import java.util.Set;

import kd.imc.bds.common.constant.BdsSchemeConstant;

public abstract class AbstractScheme implements BdsSchemeConstant {
    protected final JSONObject schemeConfig;
    protected final boolean isTempBill;

    public AbstractScheme(JSONObject schemeConfig, boolean isTempBill) {
        this.schemeConfig = schemeConfig;
        this.isTempBill = isTempBill;
    }

    /**
     * 获取影像模式  0：不可匹配， 1：可以匹配， 3：电票必须匹配
     */
    public String getImageMode() {
        return "0";
    }

    /**
     * 是否开启手动选择签章
     */
    public boolean openManualBillSignWay() {
        return false;
    }

    /**
     * 是否开启单据附件需要签章
     */
    public boolean openBillAttachNeedSign() {
        return false;
    }

    /**
     * 重复提交 是否覆盖原单据
     */
    public boolean onlyCoverBillNoSubmit() {
        return false;
    }

    /**
     * 签章完成 是否提交单据
     */
    public boolean signFinishAutoSubmit() {
        return true;
    }

    /**
     * 哪种签章状态提交单据
     */
    public boolean submitSignStatus(String handlerStatus) {
        return true;
    }

    /**
     * 影像同步状态能否同步发票 true 不能
     */
    public boolean notCanSyncStatus(String imageStatus) {
        return false;
    }

    /**
     * 提交单据时是否需要匹配数量校验
     */
    public boolean matchCountVerify() {
        // Defaults to the temporary-bill flag, so unless a subclass overrides it only bills with a
        // temporary image number require the match-count check.
        return isTempBill;
    }


    /**
     * 是否开启该类型影像同步方式并且对应影像文件的识别状态为待新增
     * 1:影像附件
     * 2:影像票据
     */
    public boolean syncFileType(String fileType) {
        return true;
    }

    /**
     * 是否需要下发识别
     */
    public boolean needRecog() {
        return true;
    }

    /**
     * 是否允许追加影像
     */
    public boolean allowAddImage() {
        return false;
    }

    /**
     * 影像匹配成功或同步成功后，是否可以发起签章。
     */
    public boolean canInvoiceSign() {
        return false;
    }

    /**
     * 是否有待上传的发票
     */
    public boolean hasNeeduploadInvoice() {
        return false;
    }

    @Override
    public String toString() {
        // Prints the raw config JSON; SchemeConfigUtils logs each searched scheme through this.
        return this.schemeConfig.toJSONString();
    }

    public String getApplyRule() {
        return getStringVal("apply_rule");
    }

    public String getSchemeName() {
        return getStringVal("scheme_name");
    }

    public boolean isDefScheme() {
        // Only the exact string "1" under key def marks the default scheme; a missing key yields
        // null and therefore false.
        return "1".equals(getStringVal("def"));
    }

    protected String getStringVal(String key) {
        return this.schemeConfig.getString(key);
    }

    protected Set<String> getCollVal(String key) {
        JSONArray arr = this.schemeConfig.getJSONArray(key);
        // Gathers the array entries as strings into a set, so duplicates collapse and order is
        // lost; for example ["1","2","1"] gives {"1","2"}.
        Set<String> contain = new HashSet<>(arr.size());
        for (int i = 0; i < arr.size(); i++) {
            String val = arr.getString(i);
            contain.add(val);
        }
        return contain;
    }

}
