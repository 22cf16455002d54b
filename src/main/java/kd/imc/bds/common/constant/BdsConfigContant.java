/*
 * Reads switches, limits and class names from the bds_config configuration group through
 * ImcConfigUtil.getValue. The value is read again on each call, since nothing here caches it. Most
 * switches are true only for the exact string "1". Some are on by default and are turned off only
 * by a set value, and a few compare other words. List settings are semicolon-separated and tested
 * with containKey. Class settings are turned into objects by newInstanceClass, and callers must
 * cast the result.
 */
package kd.imc.bds.common.constant;

import java.lang.reflect.Constructor;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.utils.ImcConfigUtil;

public class BdsConfigContant {


    /**
     * Used only by newInstanceClass to report a failed instantiation.
     */
    private static final Log logger = LogFactory.getLog(BdsConfigContant.class);
    public static String MATCH_NOTIFY_URL = "match_notify_url";

    /**
     * 是否开启新的费用同步方式
     */
    public static boolean openSyncExpenseOfNew() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "sync_expense_new_open"));
    }

    /**
     * 是否开启新的影像获取方式，默认用新的
     */
    public static boolean openQueryImageOfNew() {
        String val = ImcConfigUtil.getValue("bds_config", "query_image_new_open");
        // An unset value counts as on, so only a set value other than "1" turns the new image
        // query off.
        return StringUtils.isEmpty(val) || "1".equals(val);
    }

    /**
     * 是否开启影像更新到单据游标位置功能
     */
    public static boolean openScanImageToPosition() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "open_scan_image_to_pos"));
    }

    /**
     * 是否开启新的上传补录影像的方式
     */
    public static boolean openScanUploadOfNew() {
        // Goes through configYes with default false, so an unset value and any value but "1" both
        // mean off.
        return configYes("scan_image_upload_new", false);
    }

    /**
     *
     * @return 关闭扫描界面文件列表拖拽排序. true表示关闭
     */
    public static boolean closeScanSortFileList() {
        // Inverted: returns true, meaning sorting is closed, unless the value is exactly "1".
        return !"1".equals(ImcConfigUtil.getValue("bds_config", "scan_sort_file_list_open"));
    }

    /**
     * 是否开启影像同步到rim开关
     */
    public static boolean openAwsSyncNotifyRim() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "aws_sync_notify_rim_open"));
    }

    /**
     * 是否开启影像附件需签署开关
     */
    public static boolean openBillAttachNeedSign() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "bill_attach_need_sign"));
    }

    /**
     * 重新扫描时，单据附件开关
     */
    public static boolean openBillAttachRescan() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "bill_attach_rescan"));
    }

    /**
     * 忽略附件和发票流水为空的单据
     */
    public static boolean ignoreBillForEmptyAttachAndInv() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "ignoreBillForEmptyAttachAndInv"));
    }
    
    /**
     * 是否开始手动标注签署方式
     */
    public static boolean openManualBillSignWay() {
        // Compares against the word "manual", case-sensitive, rather than "1".
        return "manual".equals(ImcConfigUtil.getValue("bds_config", "bill_sign_way"));
    }

	/**
	 * 是否展示手动签署费用单按钮
	 */
	public static boolean showManualSignBillBtn() {
		return "1".equals(ImcConfigUtil.getValue("bds_config", "show_manual_sign_bill_btn"));
	}
    
    /**
     * 单据类型是否在不需要保存推送费用单的配置中
     * @param billType 单据类型
     */
    public static boolean needSavePushExpenseType(String billType) {
        // Returns true when billType is one of the semicolon-separated entries under
        // notNeedSavePushExpenseType; an unset value gives false.
        String configVals = ImcConfigUtil.getValue("bds_config", "notNeedSavePushExpenseType");
        return containKey(billType, configVals);
    }

    /**
     * 电票单据张数是否需要一致
     */
    public static boolean openEleBillNeedCountEqual() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "eleBillNeedCountEqual"));
    }

	public static boolean openDeductionVerification() {
		return "1".equals(ImcConfigUtil.getValue("bds_config", "deduction_verification"));
	}

	/**
	 * 费用系统同步费用单至费控是否处理空发票和覆盖页
	 */
	public static boolean awsSyncForNoneInvAndCover() {
		return "1".equals(ImcConfigUtil.getValue("bds_config", "awsSyncForNoneInvAndCover"));
	}

    public static boolean billTypeHasExtPanel(String billType) {
        // Uses the same exact matching as containKey, written inline: "A;B" matches billType "B",
        // but an entry " B" with a space does not.
        if(StringUtils.isNotEmpty(billType)) {
            String valStr = ImcConfigUtil.getValue("bds_config", "bill_type_has_ext_panel");
            if(StringUtils.isNotEmpty(valStr)) {
                String[] vals = valStr.split(";");
                for(String val : vals) {
                    if(StringUtils.equals(val, billType)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * 是否启用多覆盖页
     */
    public static boolean openMultiCover() {
        String value = ImcConfigUtil.getValue("bds_config", "open_multi_cover");
        // The newer key open_multi_cover wins whenever it is set, so "0" there turns the feature
        // off even if the older openMultiCover key is "1". The older key is read only when the
        // newer one is empty.
        if(StringUtils.isNotEmpty(value)) {
            return "1".equals(value);
        }
        return "1".equals(ImcConfigUtil.getValue("bds_config", "openMultiCover"));
    }

    /**
     * pdf合并检测单页大小 单位字节
     */
    public static int mergePdfCheckSize() {
        String value = ImcConfigUtil.getValue("bds_config", "merge_pdf_single_size");
        if(StringUtils.isNotEmpty(value)) {
            // A value that is not numeric makes Integer.parseInt throw NumberFormatException to
            // the caller; an unset value falls back to 15,000,000.
            return Integer.parseInt(value);
        }
        return 15 * 1000 * 1000;
    }

    /**
     * pdf合并检测总共大小 单位字节
     */
    public static int mergePdfCheckTotalSize() {
        // The default 300,000,000 fits in an int; a configured value replaces it and must parse as
        // an int.
        int max = 300 * 1000 * 1000;
        String value = ImcConfigUtil.getValue("bds_config", "merge_pdf_total_size");
        if(StringUtils.isNotEmpty(value)) {
            max = Integer.parseInt(value);
        }
        return max;
    }

    public static boolean mergePdfNotAnyFail() {
        // On unless set to exactly "0"; an unset value counts as true.
        return !"0".equals(ImcConfigUtil.getValue("bds_config", "mergePdfNotAnyFail"));
    }

    public static boolean onlyCoverBillNoSubmit() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "onlyCoverBillNoSubmit"));
    }

    /**
     * 不需要推送影像给rim或电子签
     * @param expenseType 费用单类型
     */
    public static boolean notNeedRimAttach(String expenseType) {
        String notNeedRimAttach = ImcConfigUtil.getValue("bds_config", "notNeedRimAttachSign");
        if(StringUtils.isNotEmpty(notNeedRimAttach)) {
            // Returns false without calling containKey when the value is unset, the same result
            // containKey would give.
            return BdsConfigContant.containKey(expenseType, notNeedRimAttach);
        }
        return false;
    }

    public static boolean canSyncStatus(String imageStatus) {
        String schemeCanSyncStatus = ImcConfigUtil.getValue("bds_config", "schemeCanSyncStatus");
        // With nothing configured, every status may sync; once a list is set, only the listed
        // statuses may.
        if(StringUtils.isEmpty(schemeCanSyncStatus)) {
            return true;
        }
        return BdsConfigContant.containKey(imageStatus, schemeCanSyncStatus);
    }

    /**
     * 是否存在于费用单影像单据类型配置中. true表示不要保存
     * @param billType 单据类型
     */
    public static boolean billTypeNotSaveBill(String billType) {
        String val = ImcConfigUtil.getValue("bds_config", "billTypeNotSaveBill");
        if(StringUtils.isNotEmpty(val)) {
            return BdsConfigContant.containKey(billType, val);
        }
        return false;
    }

    /**
     * 获取临时文件过期时间 单位.秒
     */
    public static int getTempTimeOut() {
        // Defaults to 600 when unset; a set value must parse as an int or the call throws.
        int timeOut = 600;
        String value = ImcConfigUtil.getValue("bds_config", "temp_time_out");
        if(StringUtils.isNotEmpty(value)) {
            timeOut = Integer.parseInt(value);
        }
        return timeOut;
    }

    /**
     * 是否需要设置旧的影像扫描用户为空
     * @return true 需要
     */
    public static boolean updateScanUserOfOld() {
        String value = ImcConfigUtil.getValue("bds_config", "updateScanUserOfOld");
        return "1".equals(value);
    }

    /**
     * 是否需要同步rim时把业务字段放入影像json中
     */
    public static boolean syncRimInvoiceJson() {
        String value = ImcConfigUtil.getValue("bds_config", "sync_rim_invoice_json");
        return "1".equals(value);
    }

    public static boolean canShowOther(String ext) {
        String canShowOther = ImcConfigUtil.getValue("bds_config", "canShowOther");
        // Unlike canSyncStatus, an unset list means nothing may be shown, and so does an empty
        // ext.
        if(StringUtils.isEmpty(canShowOther) || StringUtils.isEmpty(ext)) {
            return false;
        }
        return BdsConfigContant.containKey(ext, canShowOther);
    }

    /**
     * 是否开启扫描后验真和自动匹配, 默认不开启
     */
    public static boolean scanUploadMatch() {
        String value = ImcConfigUtil.getValue("bds_config", "scan_upload_match");
        return "1".equals(value);
    }

    /**
     * 扫描树结构显示方式, 默认为false
     */
    public static boolean scanTreeShowType() {
        String value = ImcConfigUtil.getValue("bds_config", "scan_tree_show_type");
        return "1".equals(value);
    }

    /**
     * 是否显示合并的pdf下载按钮
     * @return false:不显示 true:显示
     */
    public static boolean showPdfDownButton() {
        String value = ImcConfigUtil.getValue("bds_config", "show_pdf_down_button");
        // Shown unless set to exactly "0"; an unset value shows it.
        return !"0".equals(value);
    }

    /**
     * 查看影像组显示的配置，按顺序拼接多个配置项的值
     * @return 拼接后的配置
     */
    public static String viewImageGroupConfig() {
        StringBuilder value = new StringBuilder();
        String temp;
        // Reads view_image_group_config, then view_image_group_config1 up to
        // view_image_group_config19, and joins them in order. It stops at the first empty value:
        // values "ab", "cd" and an empty third give "abcd", and later keys are not read even if
        // set.
        for(int i = 0;i < 20; i++) {
            if(i == 0) {
                temp = ImcConfigUtil.getValue("bds_config", "view_image_group_config");
            } else {
                temp = ImcConfigUtil.getValue("bds_config", "view_image_group_config" + i);
            }
            if(StringUtils.isEmpty(temp)) {
                break;
            }
            value.append(temp);
        }

        return value.toString();
    }

    public static boolean unMatchForEleInvoice() {
        String value = ImcConfigUtil.getValue("bds_config", "matchForEleInvoice");
        // Inverted: true unless matchForEleInvoice is exactly "1".
        return !"1".equals(value);
    }

    /**
     * 配置为1,表示不进行验章保存
     */
    public static boolean noCoverSave() {
        String value = ImcConfigUtil.getValue("bds_config", "no_cover_save");
        return "1".equals(value);
    }

    /**
     * 配置为1重新更新单据影像张数
     */
    public static boolean mdsReUpdateImageCount() {
        String value = ImcConfigUtil.getValue("bds_config", "mdsReUpdateImageCount");
        return "1".equals(value);
    }

    /**
     * 是否不需要调用自动归类接口
     * @return 配置项值为1表示不要
     */
    public static boolean notAwsAutoClassify() {
        String value = ImcConfigUtil.getValue("bds_config", "notAwsAutoClassify");
        return "1".equals(value);
    }

    /**
     * 是否单据附件签署后推送rim
     * @return 是则返回true
     */
    public static boolean signNotifyRim() {
        String value = ImcConfigUtil.getValue("bds_config", "signNotifyRim");
        return "1".equals(value);
    }

    /**
     * 判断单据类型是否需要需签署附件
     * @param billType 单据类型
     * @return true表示需要签署
     */
    public static boolean needAttachType(String billType) {
        String value = ImcConfigUtil.getValue("bds_config", "needAttachType");
        // An unset list makes containKey return false, so no bill type is reported as needing
        // signing.
        return containKey(billType, value);
    }

    /**
     * 是否不开启自动匹配
     * @return 配置项值为1表示不自动匹配
     */
    public static boolean notAutoMatch() {
        String value = ImcConfigUtil.getValue("bds_config", "notAutoMatch");
        return "1".equals(value);
    }

    /**
     * 覆盖页扫描时校验张数是否匹配，配置项值为1时校验
     */
    public static boolean coverCountVerify() {
        String value = ImcConfigUtil.getValue("bds_config", "cover_count_verify");
        return "1".equals(value);
    }

    /**
     * 影像查看时，图片是否可进行旋转
     * @return 配置项值为1表示影像的图片可以进行旋转
     */
    public static boolean viewImagePicRotation() {
        String value = ImcConfigUtil.getValue("bds_config", "view_image_pic_rotation");
        return "1".equals(value);
    }

    /**
     * 影像查看时，按照download url地址查看
     * @return 配置项值为1表示按照url地址查看
     */
    public static boolean viewImageByDownloadUrl() {
        String value = ImcConfigUtil.getValue("bds_config", "view_image_display");
        return "1".equals(value);
    }

    /**
     * 扫描预览的下载地址
     * @return 配置的地址
     */
    public static String scanPreviewDownUrl() {
        return ImcConfigUtil.getValue("bds_config", "scanPreviewDownUrl");
    }

    /**
     * 是否启用批量旋转影像功能
     * @return 配置项值为1启用
     */
    public static boolean isBatchRotation() {
        String flag = ImcConfigUtil.getValue("bds_config", "batch_rotation");
        return "1".equals(flag);
    }

    /**
     * 是否同步影像删除编号相同的发票，配置为1是删除
     */
    public static boolean syncDelRepeatInvoice() {
        String value = ImcConfigUtil.getValue("bds_config", "sync_del_repeat_invoice");
        return "1".equals(value);
    }

    /**
     * 影像下载是否使用下载中心,默认使用.
     * @return 配置项值为1时返回false，表示不使用
     */
    public static boolean useDownloadCenter() {
        String value = ImcConfigUtil.getValue("bds_config", "close_download_center");
        return !"1".equals(value);
    }

    /**
     * 查看影像是否开启锐化功能
     * @return 是否开启了锐化功能
     */
    public static boolean showSharpenImage(){
        return "1".equals(ImcConfigUtil.getValue("bds_config", "show_sharpen_image"));
    }

    public static Object syncExpenseClass() {
        // Returns null when syncExpenseClass is unset or the class cannot be built; see
        // newInstanceClass.
        return BdsConfigContant.newInstanceClass("syncExpenseClass");
    }

    public static Object recognitionClass() {
        return BdsConfigContant.newInstanceClass("recognitionClass");
    }

    public static Object viewImageFilter() {
        return BdsConfigContant.newInstanceClass("view_image_filter");
    }

    public static boolean hideViewImageCover() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "hide_view_image_cover"));
    }

    public static Object newInstanceClass(String configKey) {
        // The value must be a fully qualified class name that Class.forName can load and that has
        // a public no-argument constructor; each call builds a fresh instance.
        String configClass = ImcConfigUtil.getValue("bds_config", configKey);
        if(StringUtils.isNotEmpty(configClass)) {
            try{
                Class<?> clazz = Class.forName(configClass);
                Constructor<?> constructor = clazz.getConstructor();
                return constructor.newInstance();
            } catch (Exception e) {
                logger.error("实例化异常{}", configClass);
                logger.error(e);
                return null;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive match against the semicolon-separated list, with no trimming: "A;B;C"
     * contains "B" but not "b" or " B". A null or empty key or list gives false, so empty entries
     * from ";;" never match.
     */
    public static boolean containKey(String key, String keys) {
        if(StringUtils.isNotEmpty(key) && StringUtils.isNotEmpty(keys)) {
            String[] vals = keys.split(";");
            for(String val : vals) {
                if(StringUtils.equals(val, key)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns def only when the value is unset or empty; any set value other than "1" means false,
     * even when def is true.
     */
    private static boolean configYes(String configKey, boolean def) {
        String configVal = ImcConfigUtil.getValue("bds_config", configKey);
        if(StringUtils.isEmpty(configVal)) {
            return def;
        }
        return "1".equals(configVal);
    }

    public static Object syncDelRepeatInvoiceExt() {
        return BdsConfigContant.newInstanceClass("sync_del_repeat_invoice_ext");
    }

    public static boolean isUnitTest(){
        String value = ImcConfigUtil.getValue("bds_config", "isUnitTest");
        return "1".equals(value);
    }

    /**
     * 是否默认进入单据的原件查看页面
     * @return 配置项值为1表示默认进入原件查看页面
     */
    public static boolean isOriginalView() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "isOriginalView"));
    }

    public static boolean openWordPageNum() {
        return "1".equals(ImcConfigUtil.getValue("bds_config", "open_word_page_num"));
    }


    public static boolean scanOtherCover() {
        // True only when the value is "0"; an unset value gives false.
        return "0".equals(ImcConfigUtil.getValue("bds_config", "scan_other_cover"));
    }

    public static boolean invoiceSize0DelAll() {
        // On unless set to exactly "0".
        return !"0".equals(ImcConfigUtil.getValue("bds_config", "invoice_size0_del_all"));
    }

    /**
     * 配置的单据类型不自动推送ERP
     * @param expenseType 费用单类型
     * @return true:不自动推送ERP
     */
    public static boolean notAutoPushErpForExpenseType(String expenseType) {
        String vals = ImcConfigUtil.getValue("bds_config", "notAutoPushErpForExpenseType");
        // An unset list makes containKey return false, so no expense type is excluded.
        return BdsConfigContant.containKey(expenseType, vals);
    }

    /**
     * 配置的费用单类型需要设置有发票的推财务标记设置为是
     * @param expenseType 费用单类型
     */
    public static boolean hasNeeduploadinvoice(String expenseType) {
        String vals = ImcConfigUtil.getValue("bds_config", "hasneeduploadinvoiceForExpenseType");
        // As above, an unset list matches no expense type.
        return BdsConfigContant.containKey(expenseType, vals);
    }

	/**
	 * 是否按照C42规则匹配
	 * @return true:按照C42的规则匹配
	 */
    public static boolean matchByC42Rule() {
        String val = ImcConfigUtil.getValue("bds_config", "closematchbyc42rule");
        //默认开启，当且仅当配置为0时为false
        return !"0".equals(val);
    }

	/**
	 * 开启标注重扫
	 * @return 开启
	 */
    public static boolean openMarkRescan(){
        return "1".equals(ImcConfigUtil.getValue("bds_config", "openMarkRescan"));
    }

	/**
	 * 查看影像的图片路径是否包含角度信息
	 * @return 是
	 */
	public static boolean openAngleOnFileUrl(){
		return "1".equals(ImcConfigUtil.getValue("bds_config", "openAngleOnFileUrl"));
	}

	/**
	 * 匹配规则开关，默认true
	 */
	public static boolean simpleMatchRule() {
		//配置为1时返回false
		return !"1".equals(ImcConfigUtil.getValue("bds_config", "invoice_match_rule"));
	}

	/**
	 * 是否开启全局发票，配置为true（不区分大小写）时开启，默认关闭
	 * @return true为开启，false为关闭
	 */
	public static boolean openGlobalInvoice() {
		String tag = ImcConfigUtil.getValue("bds_config", "open_global_invoice");
        // Accepts "true", "TRUE" and other cases of the word, while "1" does not turn it on.
        return "true".equalsIgnoreCase(tag);
	}

    /**
     * 通过单据类型关闭进项匹配
     */
    public static boolean closeMatchRuleByFileTypeConfig(){
        return "1".equals(ImcConfigUtil.getValue("bds_config", "closeMatchRuleByFileTypeConfig"));
    }

    public static Object syncWithVerify() {
        // Same contract as the other newInstanceClass wrappers: null when unset or when the
        // instance cannot be built.
        return newInstanceClass("sync_with_verify");
    }

    public static Object recognitionWithVerify() {
        return newInstanceClass("recognition_with_verify");
    }

    /**
     * “1”表示开启，其他都不开启
     */
    public static boolean openBillInvoiceDedup() {
        // Any value other than exactly "1", including an unset value, leaves dedup off.
        return "1".equals(ImcConfigUtil.getValue("bds_config", "openBillInvoiceDedup"));
    }

	public static boolean saveImageDefStatusWaiting() {
		// True only for "1"; an unset value gives false.
		return "1".equals(ImcConfigUtil.getValue("bds_config", "saveImageDefStatusWaiting"));
	}
}
