/*
 * Collects the string keys used by the scanning pages. They cover toolbar and operation keys,
 * draggable tree method names, page cache keys, confirm callback ids, progress bar keys and image
 * source codes. The fields are constants and hold no state. The one exception is IMG_EXT_LIST,
 * which the static block builds once at class load and makes read-only.
 */
package kd.imc.bds.common.constant;

import java.util.Collections;
import java.util.List;

import org.apache.commons.compress.utils.Lists;

public class ScannerConstant {
    /**
     * Key of the toolbar that the BAR_ items below belong to.
     */
    public static final String TOOLBARAP = "toolbarap";
    // 重新扫描
    public static final String BAR_RESCAN = "bar_rescan";
    public static final String BAR_ISINVOICE = "bar_isinvoice";
    public static final String BAR_ISATTACH = "bar_isattach";
    public static final String BAR_ISCOVER = "bar_iscover";
    public static final String BAR_OTHER_CLASSIFY = "bar_other_classify";
    public static final String DKL_SCANNER = "dkl_scanner";
    public static final String IMAGE_MERGE = "image_merge";
    public static final String IMAGE_DIVID = "image_divid";
    public static final String BAR_SETCHINA_INVOICE = "bar_setchina_invoice";
    public static final String BAR_SETGLOBLE_INVOICE = "bar_setgloble_invoice";
    public static final String MERGE_IMAGE_BUTTON = "merge_image_button";
    /**
     * The field name says supscan but the value is "bar_insertscan", so search by value when
     * tracing where it is used.
     */
    public static final String BAR_SUPSCAN = "bar_insertscan";
    public static final String BAR_INSERTUPLOAD = "bar_insertupload";
    public static final String BAR_REPLACESCAN = "bar_replacescan";
    public static final String DELETE = "delete";


    public static final String BAR_SCANNER = "bar_scanner";
    public static final String BAR_VIEWLIST = "bar_viewlist";

    /**
     * SAVE and OP_SAVE hold the same text "save", so a check against either one matches the same
     * key.
     */
    public static final String SAVE = "save";
    public static final String OP_SAVE = "save";
    public static final String OP_SUBMIT = "submit";
    public static final String BAR_LOCALIMPORT = "bar_localimport";

    public static final String SUPPLEMENT_UPLOAD = "supplement_upload";
    public static final String SUPPLEMENT_REPLACE_UPLOAD = "supplement_replace_upload";

    //弹性域容器
    public static final String FLEX_NO_DATA = "no_data_flex";
    /**
     * Key of the flex container that shows the tree and the image together; FLEX_NO_DATA above is
     * the one for the empty state.
     */
    public static final String FLEX_TREE_AND_IMG = "tree_and_img";
    //树形插件
    public static final String DRAGGABLE_TREE = "draggabletree";
    /**
     * From here to GET_EXPANDED_ID the values are method and event names of the draggable tree
     * control, in camel case, unlike the snake case item keys.
     */
    public static final String GET_NEWTREE_DATA = "getNewTreeData";
    public static final String GET_SELECTED_ID = "getSelectedId";
    public static final String GET_CHECKED_ID = "getCheckedId";
    public static final String HANDLE_CLICK = "handleClick";
    public static final String ON_ADD_LABEL = "onAddLabel";
    public static final String GET_EXPANDED_ID = "getExpandedId";

    /**
     * Values naming the scanner outcomes: failure, success and upload finished.
     */
    public static final String SCANNER_FAIL = "scanner_fail";
    public static final String SCANNER_SUCCESS = "scanner_success";
    public static final String SCANNER_UPLOADFINISH = "scanner_uploadFinish";

    // 缓存key，当前选择树节点的id集合
    public static final String CACHE_CHECKED_ID_KEY = "cacheCheckedIdKey";
    // 缓存key，当前树节点选中id
    public static final String CACHE_SELECTED_ID_KEY = "cacheSelectedIdKey";
    // 缓存key，记录判断重新扫描时删除的id
    public static final String CACHE_DELETE_IDS_KEY = "cacheDeleteIdsKey";
    // 缓存key，记录旋转图片id
    public static final String CACHE_ID_ROTATE_KEY = "cacheIdRotateKey";
    // 缓存key：删除时，不删除节点
    public static final String CACHE_DELETE_NOT_SHOW_IDS = "deleteNotShowIds";
    // 缓存key：记录分类被修改的UPDATEFILETYPE
    public static final String CACHE_UPDATE_FILE_TYPE = "updateFileType";
    // 缓存key：记录鼠标右键点击的节点id
    public static final String CACHE_LAST_CACHE_NODE = "last_cache_node";
    //缓存后的文件ID
    public static final String CACHE_ORDER_FILE_ID_KEY = "orderFileIdKey";
    //缓存后的文件类型
    public static final String CACHE_ORDER_FILE_TYPE_KEY = "orderFileTypeKey";
    //重排后的文件树节点
    public static final String CACHE_ORDER_NEW_NODE_TREE_KEY = "orderNewNodeTreeKey";
    //重排后的文件封面号
    public static final String CACHE_ORDER_NEW_COVER_NO_KEY = "orderNewCoverNoKey";
    //重排后的是否删除标志
    public static final String CACHE_IS_DELETE_KEY = "isDelete";
    //重排后的文件顺序
    public static final String CACHE_FILE_INDEX = "fileIndex";
    //文件上传匹配的临时缓存
    public static final String CACHE_ORDER_NEW_LIST_FOR_UPLOAD_MATCH = "orderNewListForUploadMatch";

    /**
     * Callback ids that mark which confirm dialog an answer belongs to. CONFIRM_BCKE_YES is the
     * text of the positive answer.
     */
    public static final String DELETE_CONFIRM_BCKE_KEY = "deleteConfirmBackKey";
    public static final String RESCAN_CONFIRM_BCKE_KEY = "rescanConfirmBackKey";
    public static final String CONFIRM_BCKE_YES = "Yes";
    public static final String CONFIRM_BCKE_CHANGE_ORDER = "confirmBckeChangeOrder";
    public static final String CONFIRM_BCKE_CHANGE_ORDER_FOR_UPLOAD_MATCH = "confirmBckeChangeOrderForUploadMatch";
    public static final String CONFIRM_BACK_MERGE_FILE = "confirmBackMergeFile";
    public static final String CONFIRM_BACK_DIVID_FILE = "confirmBackDividFile";
    public static final String CONFIRM_BACK_FORCE_OPEN = "confirmBackForceOpen";
    public static final String CONFIRM_BACK_CLOSE_PAGE = "confirmBackClosePage";
    /**
     * Unlike its neighbours, this value is the constant name itself in upper case.
     */
    public static final String CONFIRM_NOT_RESCAN_CLOSE = "CONFIRM_NOT_RESCAN_CLOSE";

    /**
     * Two separate progress bar keys; the second carries a "_freshlock" suffix.
     */
    public static final String KEY_PROGRESSBAR = "progressbarap";
    public static final String KEY_FRESHLOCK_PROGRESSBAR = "progressbarap_freshlock";

    /** 归集节点 **/
    //归集
    public static final String COLL_NODE_COLLECT = "0";
    //补录
    public static final String COLL_NODE_SUPPLEMENT = "1";
    //迁移
    public static final String COLL_NODE_MIGRATION = "2";
    //增补重扫
    public static final String COLL_NODE_ADDSCAN = "6";
    //标记重扫
    public static final String COLL_NODE_MARKRESCAN = "7";

    // 支持的图片类型
    public static final List<String> IMG_EXT_LIST;

    /**影像来源**/
    public static final String FILE_COLLECT_TYPE_SCAN = "1";//影像扫描
    /**
     * Local import is code "2" and API import is "3"; scanning, just above, is "1".
     */
    public static final String FILE_COLLECT_TYPE_LOCAL = "2";//本机导入
    public static final String FILE_COLLECT_TYPE_API = "3";//API导入

    // 文件夹转换的dragData类型
    public static final String ITEM_TYPE_FILE = "file";
    /**
     * Item types of the drag data built when folders are converted: file, title and coverNo.
     */
    public static final String ITEM_TYPE_TITLE = "title";
    public static final String ITEM_TYPE_COVER_NO = "coverNo";

    // 上传匹配过程中，最大超时时间（秒）
    public static final int UPLOAD_PROCESS_TIME_OUT = 20*60;

    static {
        // The list is built mutable first, because the final field can only be assigned once in
        // this block. The entries are lower case with no dot, and contains() matches exactly, so
        // "JPG" or ".jpg" would not be found.
        List<String> list = Lists.newArrayList();
        list.add("jpg");
        list.add("jpeg");
        list.add("png");
        // After wrapping, add or remove on IMG_EXT_LIST throws UnsupportedOperationException.
        IMG_EXT_LIST = Collections.unmodifiableList(list);
    }
}
