/*
 * Holds the field names of the image-file entity, two enums that turn stored codes into display
 * labels, and static helpers that read or copy those fields on a DynamicObject. None of the
 * helpers keeps state. getRescanStatusDes turns a rescan code into a small JSON label. copy moves
 * a fixed set of fields from one record to another. getRecognitionType pulls one key out of the
 * JSON text kept in file_detail_tag. The enum lookups compare with commons-lang3
 * StringUtils.equals, so a null key falls through to the empty-string default rather than
 * throwing.
 */
package kd.imc.bds.common.constant;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;

/**
 * 影像文件常量
 */
public class BdsFileConstant {
    /**
     * 基础字段
     */
    public static final String FILE_NAME = "file_name"; // 文件名称
    public static final String FILE_URL = "file_url"; // 文件地址
    public static final String SNAPSHOT_URL = "snapshot_url"; // 快照文件
    public static final String COMPRESS_URL = "compress_url"; // 压缩文件
    public static final String STATUS = "status"; // 状态
    public static final String CREATE_TIME = "create_time"; // 创建时间
    public static final String FILE_TYPE = "file_type"; // 文件类型
    public static final String BILLID = "billid"; // 影像管理ID
    public static final String BILLNO = "billno"; // 影像管理编号
    public static final String DEAL_STATUS = "deal_status"; // 处理状态
    public static final String PAGEID = "pageid"; // 页面id
    public static final String UPDATE_TIME = "update_time"; // 更新时间
    public static final String FILE_SEQ = "file_seq"; // 文件序号
    public static final String CREATER = "creater"; // 创建人
    public static final String MODIFIER = "modifier"; // 修改人
    public static final String PAGENO = "pageno"; // 页码
    public static final String SNAPSHOT_NAME = "snapshot_name";// 快照名称
    public static final String FILE_SUFFIX = "file_suffix";// 文件后缀
    public static final String PIXEL = "pixel";// 像素
    public static final String ROTATION_ANGLE = "rotation_angle";// 旋转角度
    public static final String FILE_HASH = "file_hash";// 文件hash值
    public static final String UPLOAD_SEQ = "upload_seq";// 上传时的序号
    public static final String PDF_URL = "pdf_url";// pdf文件地址
    public static final String DELETE_STATUS = "delete_status"; // 删除状态
    public static final String FILE_COLLECT_NODE = "file_collect_node"; // 影像采集节点
    public static final String FILE_COLLECT_TYPE = "file_collect_type"; // 影像采集方式
    public static final String IMAGE_STATUS = "image_status"; // 影像状态
    public static final String FILE_NUM = "file_num";
    public static final String FILE_SHOW_NAME = "file_show_name";// 文件显示名称
    public static final String RESOURCE = "resource";// 来源
    public static final String FILE_PARENTID = "file_parentid";// 父文档id
    public static final String BILL_FILE_ID = "bill_file_id";// 业务附件id
    public static final String RIM_ATTACHID = "rim_attachid";// 星瀚文件id
    /**
     * The values stored here are RESCAN_STATUS_1 and RESCAN_STATUS_2, declared further down;
     * getRescanStatusDes turns them into labels.
     */
    public static final String RESCAN_STATUS = "rescan_status";// 重新扫描状态 1=需退扫 2=已退扫
    /**
     * Holds JSON text; getRecognitionType parses it and reads its recognitionType key.
     */
    public static final String FILE_DETAIL_TAG = "file_detail_tag";// 文件属性


    /**
     * 文件类型
     */
    public enum FileType {
        /**
         * Each constant pairs the code stored in file_type with its Chinese label.
         */
        INVOICE("invoice", "发票"),
        ATTACH("attach", "附件"),
        COVER("cover", "封面");

        String key;
        String displayName;

        FileType(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }

        public String getKey() {
            return key;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Compares the key against the three literal codes one by one instead of walking values().
         * An unmatched or null key returns an empty string, never null.
         */
        public static String getDisplayName(String key) {
            if (org.apache.commons.lang3.StringUtils.equals(key, "invoice")) {
                return INVOICE.getDisplayName();
            } else if (org.apache.commons.lang3.StringUtils.equals(key, "attach")) {
                return ATTACH.getDisplayName();
            } else if (org.apache.commons.lang3.StringUtils.equals(key, "cover")) {
                return COVER.getDisplayName();
            }
            return "";
        }
    }


    /**
     * 文件采集方式
     */
    public enum FileCollectType {
        SCAN("1", "扫描上传"),
        LOCAL("2", "本地导入"),
        API("3", "接口上传"),
        DATA_MIGRATION("4", "数据迁移"),
        ATTACH_PANEL("5", "单据附件面板同步"),
        AWS("6", "aws收票同步"),
        RIM("7", "星瀚收票同步");

        String key;
        String displayName;

        FileCollectType(String key, String displayName) {
            this.key = key;
            this.displayName = displayName;
        }

        public String getKey() {
            return key;
        }

        public String getDisplayName() {
            return displayName;
        }

        /**
         * Only "1", "2" and "3" are tested here. Any other key, including null, returns an empty
         * string.
         */
        public static String getDisplayName(String key) {
            if (org.apache.commons.lang3.StringUtils.equals(key, "1")) {
                return SCAN.getDisplayName();
            } else if (org.apache.commons.lang3.StringUtils.equals(key, "2")) {
                return LOCAL.getDisplayName();
            } else if (org.apache.commons.lang3.StringUtils.equals(key, "3")) {
                return API.getDisplayName();
            }
            return "";
        }

        /**
         * Only "resource_attach_panel" maps to ATTACH_PANEL. Every other input gives RIM, whether
         * it is "resource_rim", an unknown string or null, so the result is never null. The
         * literal is the receiver of equals, which keeps a null resource from throwing.
         */
        public static FileCollectType getFileCollectType(String resource) {
            if ("resource_attach_panel".equals(resource)) {
                return ATTACH_PANEL;
            }
            if ("resource_rim".equals(resource)) {
                return RIM;
            }
            return RIM;
        }
    }


    /**
     * For "2" the result is {"text":"已退扫","value":"2"}, and "1" gives the 需退扫 pair. Any other
     * code, including null, leaves the object empty, and the method then returns null instead of
     * an empty object, so callers must check for null.
     */
    public static JSONObject getRescanStatusDes(String rescanStatus) {
        JSONObject rescanJson = new JSONObject();
        if (RESCAN_STATUS_1.equals(rescanStatus)) {
            rescanJson.put("text", "需退扫");
            rescanJson.put("value", "1");
        } else if (RESCAN_STATUS_2.equals(rescanStatus)) {
            rescanJson.put("text", "已退扫");
            rescanJson.put("value", "2");
        }
        return rescanJson.isEmpty() ? null : rescanJson;
    }


    /**
     * These are compile-time constants, which is why getRescanStatusDes can use them above their
     * declaration.
     */
    public static final String RESCAN_STATUS_1 = "1";
    public static final String RESCAN_STATUS_2 = "2";


    /**
     * 复制
     *
     * @param fileSrc  原始资源
     * @param fileDest 目标资源
     */
    public static void copy(DynamicObject fileSrc, DynamicObject fileDest) {
        // Each field is read from fileSrc and passed straight to set on fileDest. Fields not
        // listed here keep whatever fileDest already holds, because nothing is cleared first. A
        // field constant added to this class is carried over only once it gets its own line here.
        // A null argument throws NullPointerException on the first call.
        fileDest.set(FILE_NAME, fileSrc.get(FILE_NAME));
        fileDest.set(FILE_URL, fileSrc.get(FILE_URL));
        fileDest.set(SNAPSHOT_URL, fileSrc.get(SNAPSHOT_URL));
        fileDest.set(STATUS, fileSrc.get(STATUS));
        fileDest.set(CREATE_TIME, fileSrc.get(CREATE_TIME));
        fileDest.set(FILE_TYPE, fileSrc.get(FILE_TYPE));
        fileDest.set(BILLID, fileSrc.get(BILLID));
        fileDest.set(BILLNO, fileSrc.get(BILLNO));
        fileDest.set(DEAL_STATUS, fileSrc.get(DEAL_STATUS));
        fileDest.set(PAGEID, fileSrc.get(PAGEID));
        fileDest.set(UPDATE_TIME, fileSrc.get(UPDATE_TIME));
        fileDest.set(FILE_SEQ, fileSrc.get(FILE_SEQ));
        fileDest.set(CREATER, fileSrc.get(CREATER));
        fileDest.set(MODIFIER, fileSrc.get(MODIFIER));
        fileDest.set(PAGENO, fileSrc.get(PAGENO));
        fileDest.set(SNAPSHOT_NAME, fileSrc.get(SNAPSHOT_NAME));
        fileDest.set(FILE_SUFFIX, fileSrc.get(FILE_SUFFIX));
        fileDest.set(PIXEL, fileSrc.get(PIXEL));
        fileDest.set(ROTATION_ANGLE, fileSrc.get(ROTATION_ANGLE));
        fileDest.set(FILE_HASH, fileSrc.get(FILE_HASH));
        fileDest.set(UPLOAD_SEQ, fileSrc.get(UPLOAD_SEQ));
        fileDest.set(PDF_URL, fileSrc.get(PDF_URL));
        fileDest.set(DELETE_STATUS, fileSrc.get(DELETE_STATUS));
        fileDest.set(FILE_COLLECT_NODE, fileSrc.get(FILE_COLLECT_NODE));
        fileDest.set(FILE_COLLECT_TYPE, fileSrc.get(FILE_COLLECT_TYPE));
        fileDest.set(IMAGE_STATUS, fileSrc.get(IMAGE_STATUS));
        fileDest.set(FILE_NUM, fileSrc.get(FILE_NUM));
        fileDest.set(FILE_SHOW_NAME, fileSrc.get(FILE_SHOW_NAME));
        fileDest.set(COMPRESS_URL, fileSrc.get(COMPRESS_URL));
        // Keys written as literals from here on have no constant in this class. Renaming such a
        // field means editing the literal itself.
        fileDest.set("billtype", fileSrc.get("billtype"));
        fileDest.set("migration", fileSrc.get("migration"));
        fileDest.set(RESOURCE, fileSrc.get(RESOURCE));
        fileDest.set("other_attach", fileSrc.get("other_attach"));
        fileDest.set("other_attach_id", fileSrc.get("other_attach_id"));
        fileDest.set("pagenum", fileSrc.get("pagenum"));
        fileDest.set(FILE_PARENTID, fileSrc.get(FILE_PARENTID));
        fileDest.set(BdsFileConstant.BILL_FILE_ID, fileSrc.get(BdsFileConstant.BILL_FILE_ID));
        fileDest.set("attach_type", fileSrc.get("attach_type"));
        fileDest.set("sign_batch_no", fileSrc.get("sign_batch_no"));
        fileDest.set("sign_time", fileSrc.get("sign_time"));
        fileDest.set("label", fileSrc.get("label"));
        fileDest.set("file_size", fileSrc.get("file_size"));
        fileDest.set("manual_create", fileSrc.get("manual_create"));
        fileDest.set(RIM_ATTACHID, fileSrc.get(RIM_ATTACHID));
        fileDest.set(RESCAN_STATUS, fileSrc.get(RESCAN_STATUS));
        fileDest.set(FILE_DETAIL_TAG, fileSrc.get(FILE_DETAIL_TAG));
    }


    /**
     * A null, empty or whitespace-only tag returns "". Any other tag is parsed with fastjson, so
     * malformed text throws. A parsed object without a recognitionType key yields null rather than
     * "". Example: {"recognitionType":"1"} gives "1".
     */
    public static String getRecognitionType(String fileDetailTag) {
        String recognitionType = "";
        if (StringUtils.isNotBlank(fileDetailTag)) {
            JSONObject fileDetailJson = JSONObject.parseObject(fileDetailTag);
            recognitionType = fileDetailJson.getString("recognitionType");
        }
        return recognitionType;
    }
}
