/*
 * Collects file-related constants and helpers for the image module: extension names, numeric
 * file-type and attachment-type codes, processing status codes with display texts, and icon paths.
 * getFileType turns an extension into a type code, and getFileExtension maps a code back to one
 * extension; both fall back to the image type or jpg. The two static maps are filled once, in the
 * static block, when the class loads. Extension checks ignore case.
 */
package kd.imc.bds.common.constant;

import java.util.HashMap;

import kd.bos.dataentity.utils.StringUtils;

public class FileContant {
    /**
     * Extensions are lowercase because getFileType lowercases its input before matching, and the
     * is* checks use equalsIgnoreCase, so upper-case input still matches.
     */
    public static final String OFD = "ofd";
    public static final String PDF = "pdf";
    public static final String JPG = "jpg";
    public static final String DOC  = "doc";
    public static final String DOCX = "docx";
    public static final String XLSX = "xlsx";
    public static final String XLS  = "xls";
    public static final String PPT  = "ppt";
    public static final String PPTX = "pptx";
    public static final String PNG  = "png";
    public static final String XML  = "xml";

    /**
     * 文件类型 - 1：pdf
     */
    public static final String PDF_TYPE = "1";
    /**
     * 文件类型 - 2：图片
     */
    public static final String IMAGE_TYPE = "2";
    /**
     * 文件类型 - 4：OFD版式
     */
    public static final String OFD_TYPE = "4";
    /**
     * 5:doc,docx
     */
    public static final String WORD_TYPE = "5";
    /**
     * 6:xlsx,xls
     */
    public static final String EXCEL_TYPE = "6";
    /**
     * 7:ppt,pptx
     */
    public static final String PPT_TYPE = "7";
    /**
     * 8:txt文档
     */
    public static final String TXT_TYPE = "8";

    /**
     * 9:xml文档
     */
    public static final String XML_TYPE = "9";

    /** 是否单据属性- 1：是 */
    public static final String CONFIRM_YES = "1";
    /** 是否单据属性 - 0：否 */
    public static final String CONFIRM_NO = "0";


    /** 附件类型 - 转义说明 1:封面;2:影像;3:纸质影像*/
    /** 附件类型 -  1:封面 */
    public static final String TYPE_COVER = "1";
    /** 附件类型 -  2:电子影像 */
    public static final String TYPE_ELECTRONIC_INVOICE = "2";
    /** 附件类型 -  3:纸质影像 */
    public static final String TYPE_PAPER_INVOICE = "3";
    /** 附件类型 -  4:附件 */
    public static final String TYPE_ATTACHMENT = "4";

    /**
     * Type 5 has no javadoc of its own. getFileTypeDes and isInvoice treat it as an invoice
     * because they only single out 1 and 4.
     */
    public static final String TYPE_INVOICE = "5";

    public static final String UPLOAD_TYPE_SCANNER = "scanner";

    public static final String INVOICE = "invoice";

    public static final String ATTACH = "attach";

    public static final String COVER = "cover";

    /** 处理状态 - 0：待识别文件*/
    public static final String DEAL_STATUS_WAITING = "0";

    /** 补扫/补传状态 - 初始*/
    public static final String STATUS_WAITING = "waiting";

    /** 补扫/补传状态 - 提交*/
    /** 扫描成功、识别成功、重复 扫描成功、业务单据不存在 */
    public static final String STATUS_SUBMIT = "submit";

    /** 处理状态 - 2：待解析 */
    public static final String DEAL_STATUS_ANALYSIS = "2";
    /** 处理状态 - 4：解析失败*/
    public static final String DEAL_STATUS_ANALYSISFAIL = "4";
    /** 处理状态 - 5：解析成功*/
    public static final String DEAL_STATUS_ANALYSISSUCCESS = "5";
    /** 处理状态-6：票据重复 */
    public static final String DEAL_STATUS_BILLREPEAT = "6";
    /** 处理状态-7：业务单据不存在 */
    public static final String DEAL_STATUS_BILLNOTTRUE = "7";
    /** 处理状态-8：未识别出二维码 */
    public static final String DEAL_STATUS_QRUNKNOWN = "8";
    /** 处理状态-9：单据删除 */
    public static final String DEAL_STATUS_ERROR = "9";
    /** 处理状态-10：未知状态 */
    public static final String DEAL_STATUS_OTHER = "10";
    /** 处理状态 - 11：单据已废弃*/
    public static final String DEAL_STATUS_CANCEL = "11";
    /** 处理状态 - 16：扫描点不在扫描范围内*/
    public static final String DEAL_STATUS_SCAN_FORBIDDEN = "16";
    /** 处理状态 - 12：弱告警*/
    public static final String DEAL_STATUS_WEAK_WARNING = "12";
    public static final String SCAN_OTHER_COVER_NO = "13";
    /** 发票重复警告提示 - 弱告警 */
    public static final String REPEAT_WEAK_WARNING = "21";
    /** 发票重复警告提示 - 强告警 */
    public static final String REPEAT_SERIOUS_WARNING = "22";

    /**
     * 影像文件识别服务类型 - 1：海外发票识别服务
     */
    public static final String FILE_RECOGNITION_TYPE_OVERSEA = "1";
    /**
     * 影像文件识别服务类型 - 0：国内发票影像识别服务
     */
    public static final String FILE_RECOGNITION_TYPE_REIQI = "0";

    /**
     * Case-insensitive match on bare extensions without a dot; null and any other value, such as
     * pdf or tif, give false.
     */
    public static final boolean isImage(String fileType) {
        return PNG.equalsIgnoreCase(fileType)
                || "bmp".equalsIgnoreCase(fileType)
                || "jpg".equalsIgnoreCase(fileType)
                || "jpeg".equalsIgnoreCase(fileType)
                || "webp".equalsIgnoreCase(fileType);
    }

    /**
     * This field must stay declared before the static block that fills it, because static
     * initializers run in textual order.
     */
    public static final HashMap<String,String> STATUS_DES_MAP = new HashMap<String,String>(16);
    /**
     * The ATTACH_ paths contain icons/pc and the last three paths contain pc/icons; isIconPicture
     * accepts both forms.
     */
    public static final String ATTACH_PDF_ICON = "/icons/pc/label/fpy_pdf.png";
    public static final String ATTACH_WORD_ICON = "/icons/pc/label/fpy_word_doc.png";
    public static final String ATTACH_EXCEL_ICON = "/icons/pc/label/fpy_excel_xls.png";
    public static final String ATTACH_PPT_ICON = "/icons/pc/label/fpy_ppt.png";
    public static final String ATTACH_TXT_ICON = "/icons/pc/label/fpy_txt.png";
    public static final String OFD_ICON = "/kingdee/imc/images/pc/icons/label/fpy_ofd.png";
    public static final String XML_ICON = "/kingdee/imc/images/pc/icons/label/fpy_xml.png";
    public static final String ATTACH_TINY_ICON = "/kingdee/imc/images/pc/icons/label/fpy_attach_tiny.png";

    public static final String NO_PERMISSION_TIP = "您无权查看该影像文件内容，请联系管理员，授予对应权限";
    /**
     * key-->状态 value- [0]状态 [1]标题 [2]提示信息 [3]警告级别(5:强,12:弱)
     */
    public static final HashMap<String,String[]> COVER_TIPS_MAP = new HashMap<String,String[]>(4);
    static {
        // Each value array holds status, title, message and warning level. The message for status
        // 6 carries the bracketed imageStatusName text literally.
        COVER_TIPS_MAP.put("6",new String[]{"6","重复采集","影像单据状态为【imageStatusName】，请勿重复采集。","5"});
        COVER_TIPS_MAP.put("7",new String[]{"7","单据不存在","待签收单据列表无当前单据数据，请确认单据业务单据状态是否为已提交状态。","5"});
        COVER_TIPS_MAP.put("11",new String[]{"7","单据已作废","","5"});
        COVER_TIPS_MAP.put("12",new String[]{"12","编号重复，文件补充","","12"});

        //补传补扫
        STATUS_DES_MAP.put("2","解析中");
        // Keys are processing status codes. Codes 21 and 22 share one text, so weak and serious
        // repeat warnings display the same.
        STATUS_DES_MAP.put("4","解析失败");
        STATUS_DES_MAP.put("6","封面重复");
        STATUS_DES_MAP.put("7","业务单据不存在");
        STATUS_DES_MAP.put("8","未识别出二维码");
        STATUS_DES_MAP.put("11","单据已废弃");
        STATUS_DES_MAP.put("16","扫描点不在扫描范围内");
        STATUS_DES_MAP.put("12","编号重复，文件补充");
        STATUS_DES_MAP.put("21","发票已重复");
        STATUS_DES_MAP.put("22","发票已重复");
    }

    /**
     * 根据文件扩展名获取文件类型，无法识别时按图片处理
     */
    public static String getFileType(String fileExtension){
        // Empty input is treated as an image and gives type 2.
        if(StringUtils.isEmpty(fileExtension)){
            return IMAGE_TYPE;
        }
        // Matching is by substring in this order, so docx hits the doc branch, pptx the ppt branch
        // and xlsx the xls branch. For example, PDF lowercases to pdf and yields 1, while png, bmp
        // or any unmatched text falls through to 2.
        if(fileExtension.toLowerCase().contains(PDF)){
            return PDF_TYPE;
        }else if(fileExtension.toLowerCase().contains(DOC)){
            return WORD_TYPE;
        }else if(fileExtension.toLowerCase().contains(PPT)){
            return PPT_TYPE;
        }else if(fileExtension.toLowerCase().contains(XLS)){
            return EXCEL_TYPE;
        }else if(fileExtension.toLowerCase().contains("txt")){
            return TXT_TYPE;
        }else if(fileExtension.toLowerCase().contains(OFD)){
            return OFD_TYPE;
        }else if(fileExtension.toLowerCase().contains(XML)){
            return XML_TYPE;
        }
        return IMAGE_TYPE;
    }

    /**
     * Maps a type code back to one extension by substring tests: 1 gives pdf, 5 doc, 7 ppt, 6 xls,
     * 8 txt and 4 ofd. Anything else, including empty input, 2 and 9, gives jpg. Because contains
     * is used, a two-digit code such as 16 meets the 1 test first and gives pdf.
     */
    public static String getFileExtension(String fileType) {
        if (StringUtils.isEmpty(fileType)) {
            return "jpg";
        } else if (fileType.toLowerCase().contains("1")) {
            return "pdf";
        } else if (fileType.toLowerCase().contains("5")) {
            return "doc";
        } else if (fileType.toLowerCase().contains("7")) {
            return "ppt";
        } else if (fileType.toLowerCase().contains("6")) {
            return "xls";
        } else if (fileType.toLowerCase().contains("8")) {
            return "txt";
        } else if (fileType.toLowerCase().contains("4")) {
            return "ofd";
        } else {
            return "jpg";
        }
    }


    /**
     * 判断文件是否可以发票归类
     */
    public static final boolean isClassifiable(String fileType) {
        // Accepts jpg, jpeg, png, ofd and pdf in any case; unlike isImage, it excludes bmp and
        // webp.
        return "jpg".equalsIgnoreCase(fileType)
                || "jpeg".equalsIgnoreCase(fileType)
                || "png".equalsIgnoreCase(fileType)
                || "ofd".equalsIgnoreCase(fileType)
                || "pdf".equalsIgnoreCase(fileType);
    }

    /**
     * 对应文件类型影像是否可调整正反面
     */
    public static boolean hasPageNum(String fileType){
        // Checks the same five extensions as isClassifiable, so the two always give the same
        // answer for the same input.
        return "jpg".equalsIgnoreCase(fileType)
                || "jpeg".equalsIgnoreCase(fileType)
                || "png".equalsIgnoreCase(fileType)
                || "ofd".equalsIgnoreCase(fileType)
                || "pdf".equalsIgnoreCase(fileType);
    }

    /**
     * 文件类型描述获取
     * 1:封面
     * 2:(正常)电子影像
     * 3:纸质影像
     * 4:附件
     * 5:发票
     */
    public static String getFileTypeDes(String type){
        // Only 1 and 4 get their own text; 2, 3, 5, null and any other value all read as invoice.
        if("1".equals(type)){
            return "封面";
        }else if("4".equals(type)){
            return "附件";
        }
        return "发票";
    }


    /**
     * 文件类型判断
     */
    public static boolean isInvoice(String type){
        // Mirrors getFileTypeDes: it returns true for everything except 1 and 4, including null
        // and unknown codes, because equals on a literal is simply false for them.
        if("1".equals(type)|| "4".equals(type) ){
            return false;
        }
        return true;
    }


    /**
     * Null gives false without calling StringUtils. Otherwise a path counts as an icon when it
     * contains icons/pc or pc/icons, which every icon path constant above does.
     */
    public static boolean isIconPicture(String typepicture){
        boolean flag=false;
        if (typepicture != null){
            flag=StringUtils.contains(typepicture, "icons/pc") ||  StringUtils.contains(typepicture, "pc/icons");
        }
        return flag;
    }


    public static final String FILE_RESOURCE_COLLECT = "collect";
}
