/*
 * Defines platform ErrorCode values, each pairing a four-digit code string with a Chinese message.
 * The 4100 to 4105 codes cover upload and file conversion failures, and 4130 onward covers bill
 * state and cover checks.
 */
package kd.imc.bds.common.constant;

import kd.bos.exception.ErrorCode;

/**
 * The fields are static, so every caller reporting a given failure refers to the same shared
 * ErrorCode instance.
 */
public class ErrorCodeContant {

    public static ErrorCode UPLOAD_ERROR = new ErrorCode("4100", "上传失败");

    public static ErrorCode PDF_SPLIT_ERROR = new ErrorCode("4101", "PDF文件切割失败");

    public static ErrorCode EMPTY_FILE_ERROR = new ErrorCode("4102", "空文件");
    
    public static ErrorCode UNKNOW_FILE_TYPE = new ErrorCode("4103", "未知文件类型");
 
    public static ErrorCode OFD_TOIMAGE = new ErrorCode("4104", "OFD生成快照失败");
 
    public static ErrorCode DOWNLOAD_ERROR = new ErrorCode("4105", "获取文件内容失败");

    public static ErrorCode EMPTY_BILLNO = new ErrorCode("4130", "单据编码为空");

    public static ErrorCode BILL_SUBMITED = new ErrorCode("4131", "单据已经提交");

    public static ErrorCode BILL_NOTEXISTS = new ErrorCode("4132", "单据不存在");

    public static ErrorCode FILE_FAIL = new ErrorCode("4133", "影像文件处理失败");

    public static ErrorCode BILL_CANCEL = new ErrorCode("4134", "单据已废弃");

    public static ErrorCode PLATFORM_EMPTY = new ErrorCode("4135", "没有配置收票系统平台");

    public static ErrorCode BILL_SCAN_NOT_ALLOW = new ErrorCode("4136", "当前单据不在扫面点范围内");
    
    /**
     * The sequence jumps from 4136 to 4138, so 4137 does not clash with any code shown here.
     */
    public static ErrorCode SUPPLEMENT_FORBID_UPLOAD_COVER = new ErrorCode("4138", "补改页面不允许新增封面，如需进行封面替换请通过替换封面操作");

    public static ErrorCode EXT_CANT_SET_INVOICE = new ErrorCode("4139", "仅支持图片、pdf文件，设置为发票");

    public static ErrorCode EXT_CANT_SET_COVER = new ErrorCode("4140", "仅支持图片、pdf文件，设置为封面");

    public static ErrorCode EMPTY_COVER_NO = new ErrorCode("4141", "封面不存在或封面编码为空");
}
