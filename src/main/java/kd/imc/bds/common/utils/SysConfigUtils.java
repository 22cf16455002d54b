/*
 * Reads enabled bds_bill_sys_config records to choose the invoice-check platform and the image
 * platform for an account, the custom class for a source, and the cover-number sample. Both
 * platform lookups share queryBillSysConfig, which filters on enable=1 and, when the account id is
 * not blank, on bill_sys_resource. Each lookup uses only the first returned record. isK2Cover
 * builds on getCoverExample. Every call queries the configuration again, and no result is kept
 * between calls.
 */
package kd.imc.bds.common.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.enums.ImagePlatformEnum;
import kd.imc.bds.common.enums.InvoicePlatformEnum;
import kd.imc.bds.common.recognition.AutoClassifyService;

import org.apache.commons.lang3.StringUtils;

/**
 *
 *        项目对接平台参数配置
 *
 */
public class SysConfigUtils {

    private static final Log LOGGER = LogFactory.getLog(SysConfigUtils.class);
    // rim_sys 配置为 AWS 平台时的取值
    public static final String rim_sys_aws = "1";

    /**
     * 获取发票查验平台
     *
     * @return
     */
    public static InvoicePlatformEnum getInvoicePlatform() {
        // Null counts as blank, so no account filter is applied and the first enabled config
        // record found decides.
        return getInvoicePlatform(null);
    }

    /**
     * 获取发票查验平台
     *
     * @param acctId
     * @return
     */
    public static InvoicePlatformEnum getInvoicePlatform(String acctId) {
        LOGGER.info("获取平台类型 {}", acctId);
        // XH is the default when no record exists or rim_sys is anything other than "1".
        InvoicePlatformEnum invoiceSys = InvoicePlatformEnum.XH;
        // An acctId equal to the AWS code returns AWS straight away, without querying the
        // configuration.
        if (InvoicePlatformEnum.AWS.getCode().equals(acctId)) {
            invoiceSys = InvoicePlatformEnum.AWS;
        } else {
            DynamicObject[] data = queryBillSysConfig(acctId);
            // Only the first loaded record is checked, and the null check on it keeps a missing
            // entry from throwing.
            if (data.length > 0 && data[0] != null && rim_sys_aws.equals(data[0].getString("rim_sys"))) {
                invoiceSys = InvoicePlatformEnum.AWS;
            }
        }
        LOGGER.info("获取平台类型结果 {}", invoiceSys.getName());
        return invoiceSys;
    }

    /**
     * 版式文件影像平台
     *
     * @return
     */
    public static ImagePlatformEnum getImagePlatform() {
        // An empty string is blank, so this behaves like the unfiltered lookup.
        return getImagePlatform("");
    }

    /**
     * 版式文件影像平台
     *
     * @return
     */
    public static ImagePlatformEnum getImagePlatform(String acctId) {
        DynamicObject[] data = queryBillSysConfig(acctId);
        // With no enabled config record, SSC is used.
        if(data.length < 1){
            return ImagePlatformEnum.SSC;
        }
        DynamicObject billSysConfigDB = data[0];
        if (billSysConfigDB != null) {
            String billSys = billSysConfigDB.getString("bill_sys");
            // A bill_sys of "1" maps to EAS and "3" maps to OTHER. Any other value, including
            // null, ends at the SSC return below.
            if (StringUtils.equals(billSys, "1")) {
                return ImagePlatformEnum.EAS;
            }
            if (StringUtils.equals(billSys, "3")) {
                return ImagePlatformEnum.OTHER;
            }
        }
        return ImagePlatformEnum.SSC;
    }

    /**
     * Loads only the bill_sys and rim_sys fields, so other fields cannot be read from these
     * results. When acctId is blank, acctQF stays null in the filter array.
     */
    private static DynamicObject[] queryBillSysConfig(String acctId) {
        QFilter enableQF = new QFilter("enable", "=", "1");
        QFilter acctQF = null;
        if (StringUtils.isNotBlank(acctId)) {
            acctQF = new QFilter("bill_sys_resource", "=", acctId);
        }
        return BusinessDataServiceHelper.load("bds_bill_sys_config", "bill_sys,rim_sys", new QFilter[]{enableQF, acctQF});
    }

    /**
     * Unlike the shared query, this method applies the source filter even when sysResource is
     * blank. It returns "" when no enabled record matches.
     */
    public static String getOtherCustomClass(String sysResource) {
        QFilter enableQF = new QFilter("enable", "=", "1");
        QFilter acctQF = new QFilter("bill_sys_resource", "=", sysResource);
        DynamicObject[] data = BusinessDataServiceHelper.load("bds_bill_sys_config", "custom_class", new QFilter[]{enableQF, acctQF});
        if (data.length > 0) {
            DynamicObject billSysConfigDB = data[0];
            if (billSysConfigDB != null) {
                return billSysConfigDB.getString("custom_class");
            }
        }
        return "";
    }

    /**
     * Takes the sample from the enabled config with bill_sys "4", preferring example_big_tag and
     * using example when that is blank. Returns "" when no such record exists.
     */
    public static String getCoverExample() {
        QFilter enableQF = new QFilter("enable", "=", "1");
        QFilter billSysQF = new QFilter("bill_sys", "=", "4");
        DynamicObject[] data = BusinessDataServiceHelper.load("bds_bill_sys_config", "example,example_big_tag", new QFilter[]{enableQF, billSysQF});
        if (data.length > 0) {
            DynamicObject billSysConfigDB = data[0];
            if (billSysConfigDB != null) {
                String exampBig = billSysConfigDB.getString("example_big_tag");
                if (StringUtils.isBlank(exampBig)) {
                    exampBig = billSysConfigDB.getString("example");
                }
                return exampBig;
            }
        }
        return "";
    }

    // k2封面识别，按编码规则方式匹配
    public static boolean isK2Cover(String imageNo) {
        // The value is the stored sample pattern, and AutoClassifyService interprets it.
        String regex = getCoverExample();
        LOGGER.info("K2封面规则样例={}, imageNo={}", regex, imageNo);
        // A blank or missing sample always yields false, without calling the matcher.
        if (StringUtils.isNotBlank(regex)) {
            return AutoClassifyService.matchCoverNoByExample(imageNo, regex);
        }
        return false;
    }
}
