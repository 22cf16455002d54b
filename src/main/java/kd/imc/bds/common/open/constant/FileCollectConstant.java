/*
 * Names the request keys read when a file is collected: the file as base64 or as a download
 * address, its suffix, type and sequence number, the scan bill number, the bill type, the service
 * code, the recognition flag and the filing code. FileCollectUtils.getPageId reads the scanBillNo
 * and resource keys.
 */
package kd.imc.bds.common.open.constant;

public class FileCollectConstant {

    //原始文件base64字符串
    public static final String PARAM_BASE64 = "base64";

    //下载文件地址
    public static final String PARAM_FILE_DOWN_URL = "fileDownUrl";

    //文件后缀
    public static final String PARAM_FILE_SUFFIX = "fileSuffix";

    //文件类型
    public static final String PARAM_FILE_TYPE = "fileType";

    //单据编号
    public static final String PARAM_SCAN_BILL_NO = "scanBillNo";

    //单据类型
    public static final String PARAM_BILL_TYPE = "billType";

    //服务编码
    public static final String PARAM_RESOURCE = "resource";

    //是否需要识别
    public static final String PARAM_NEED_RECOGNITION = "needRecognition";

    //归档编码
    public static final String PARAM_FILE_COLLECT_NODE = "fileCollectNode";

    //文件序号
    public static final String PARAM_FILE_SEQ = "fileSeq";
}
