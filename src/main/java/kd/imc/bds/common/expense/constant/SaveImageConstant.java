/*
 * Defines the JSON keys read when parsing expense image requests, the "1"/"0" values of their
 * yes/no flags, the resource source codes and a resource ordering array. It also provides
 * getResourceDes, which turns a resource code into a Chinese label.
 */
package kd.imc.bds.common.expense.constant;

public class SaveImageConstant {
    public static final String BILL_TYPE = "billType";
    public static final String BILL_NO = "billNo";
    public static final String BILL_ID = "billId";
    public static final String BILL_USER = "billUser";
    public static final String BILL_COMPANY = "billCompany";
    public static final String BILL_IMAGE_NO = "billImageNo";

    public static final String PRINT = "print";

    public static final String ATTACH_PANEL_KEY = "attachPanelKey";

    public static final String COVER_BASE64 = "coverBase64";
    public static final String COVER_PATH = "coverPath";
    public static final String COVER_TYPE = "coverType";

    public static final String ATTACH_LIST = "attachList";
    public static final String FILE_PATH = "filePath";
    public static final String FILE_NAME = "fileName";
    public static final String FILE_EXT = "fileExt";
    /**
     * The key is spelled "attchType", and "attchSubType" below, so request JSON must use that
     * exact spelling for the type to be read.
     */
    public static final String ATTACH_TYPE = "attchType";
    public static final String ELE_IMAGE = "eleImage";
    public static final String SUB_ATTACH_TYPE = "attchSubType";

    public static final String NEED_COVER = "needCover";
    /**
     * Flags are strings, "1" for yes and "0" for no. ExpenseBean.getInstance defaults each missing
     * flag to its "0" value.
     */
    public static final String NEED_COVER_YES = "1";
    public static final String NEED_COVER_NO = "0";

    public static final String APPEND_ATTACH_ONLY = "appendAttachOnly";
    public static final String APPEND_ATTACH_ONLY_YES = "1";
    public static final String APPEND_ATTACH_ONLY_NO = "0";

    public static final String NEED_ATTACH = "needAttach";
    public static final String NEED_ATTACH_YES = "1";
    public static final String NEED_ATTACH_NO = "0";
    public static final String PARAM_KEY_SYNC_AWS = "syncAws";
    public static final String PARAM_KEY_SYNC_AWS_YES = "1";
    public static final String PARAM_KEY_SYNC_AWS_NO = "0";
    // 资源来源参数
    public static final String RESOURCE = "resource";
    /**
     * RESOURCE_BILL is the plain code "4". Unlike the other resource codes, getResourceDes has no
     * label for it.
     */
    public static final String RESOURCE_BILL = "4";
    // 资源来源 -服务同步
    public static final String RESOURCE_SERVICE = "service_sync";
    //  资源来源 -单据附件区域同步
    public static final String RESOURCE_ATTACH_PANEL = "resource_attach_panel";
    //  资源来源 -收票同步
    public static final String RESOURCE_RIM = "resource_rim";
    //  资源来源 -收票附件同步
    public static final String RESOURCE_RIM_ATT = "resource_rim_att";
    // 资源来源 -影像采集页面
    public static final String FILE_RESOURCE_COLLECT = "collect";
    public static final String FILE_RESOURCE_SUPPLEMENT = "supplement";
    public static final String BILLENTRYID = "billEntryId";
    public static final String BILLENTRYTYPE = "billEntryType";
    public static final String PARAM_KEY_BILL_ENTRY_SERIAL_NO = "billEntrySerialNo";

    public static final String[] RESOURCE_VIEW_IMAGE_SORT = new String[]{
            RESOURCE_SERVICE, RESOURCE_ATTACH_PANEL, RESOURCE_RIM, RESOURCE_BILL, FILE_RESOURCE_COLLECT, RESOURCE_BILL
    };

    /**
     * Maps the five known source codes (collect, resource_rim, service_sync, resource_attach_panel
     * and resource_rim_att) to Chinese labels. It calls equals on each constant, so null input is
     * allowed. Any other code, such as "4" or "supplement", is returned unchanged, and null
     * returns null.
     */
    public static String getResourceDes(String resource){
        if (FILE_RESOURCE_COLLECT.equals(resource)){
            return "影像采集页面";
        } else if (RESOURCE_RIM.equals(resource)){
            return "收票同步";
        } else if (RESOURCE_SERVICE.equals(resource)){
            return "服务同步";
        } else if (RESOURCE_ATTACH_PANEL.equals(resource)){
            return "单据附件区域同步";
        } else if (RESOURCE_RIM_ATT.equals(resource)){
            return "收票附件同步";
        }
        return resource;
    }
}
