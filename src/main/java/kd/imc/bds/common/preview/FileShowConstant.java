/*
 * Shared string keys and display-flag values for file preview. Every member is a public static
 * final String constant, so the class has no behavior or state.
 */
package kd.imc.bds.common.preview;

public class FileShowConstant {

    public final static String FILE_ID = "file_id";
    public final static String FILE_CONTENT = "file_content";

    public final static String FILE_INVOICE_SERIAL_NO = "file_serial_no";
    //扫描件标记（全部图片）
    public final static String DISPLAY_FLAG_MARK_IMAGE = "markImage";
    //扫描件切割之后的（切割出来的）
    public final static String DISPLAY_FLAG_CUTE_IMAGE = "cuteImage";
    //全部发票的（压缩包的）
    public final static String DISPLAY_FLAG_SHOW_IMAGE = "showImage";
    //入账凭证
    public final static String DISPLAY_FLAG_SHOW_OTHER = "showOther";

    public final static String DOWN_URL = "down_url";

    /**
     * Two further identifiers kept with the keys; nothing in this class ties them to the display
     * flags above.
     */
    public final static String BDS_FILE_SHOW= "bds_file_show";
    public final static String BDS_FILE_CONTENT= "bds_file_content";
}
