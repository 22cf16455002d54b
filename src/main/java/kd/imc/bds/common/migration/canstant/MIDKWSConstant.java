/*
 * Relative paths on the imaging service, each appended to a task's base URL to form a request
 * address.
 */
package kd.imc.bds.common.migration.canstant;

public class MIDKWSConstant {

    /**子路径常量**/
    //调阅界面地址
    public static final String VIEW_PATH = "/X-Smart.WebService/services/IScanWebServiceImplService.asmx";
    /**
     * Composed from VIEW_PATH, so changing VIEW_PATH also moves this endpoint.
     */
    public static final String VIEW_PATH_GETVIEWURL = VIEW_PATH + "/getViewUrl";
    //获取影像信息
    public static final String FILE_INFO_PATH = "/X-Smart.DocumentReader/API/GetDocumentInfo.ashx";
    //获取PDF文件
    public static final String FILE_PDF_PATH = "/X-Smart.DocumentReader/API/ExportPDF.ashx";
    //下载图片地址
    public static final String FILE_IMG_PATH = "/X-Smart.DocumentReader/API/LoadImageByTitle.ashx";
    //附件下载地址得组成
    public static final String FILE_TEMP_PATH = "/X-Smart.DocumentReader/";
}
