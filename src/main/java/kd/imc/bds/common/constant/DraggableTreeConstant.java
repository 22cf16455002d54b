/*
 * Holds the display data of one image node in a draggable tree. That data covers titles, status
 * texts, URLs and a token, file type, rotation angle, label layout and error count, plus fastjson
 * structures for multi-status detail and rescan status. Nodes nest through the children list, so
 * one instance can stand for a group with image nodes below it. Apart from the two add methods,
 * every member is a plain getter or setter with no checks. Setters store the reference they are
 * given, so callers share the lists and JSON objects they pass in.
 */
package kd.imc.bds.common.constant;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * This is a mutable bean rather than a holder of constants: every field is an instance field with
 * a setter, and the ints angle, labelNum, errorCount and index stay 0 until set.
 */
public class DraggableTreeConstant {

    //影像标题
    private String title;
    //影像标题Des
    private String titleDes;
    //影像唯一ID
    private String id;
    //影像压缩唯一ID
    private String compressUrl;
    //影像压缩缩略图ID
    private String imgUrl;
    //影像唯一ID
    private String docUrl;
    //影像是否显示(正常\重复暂存)
    private String displayFlag;
    //影像状态
    private String status;
    //影像状态Des
    private String statusDes;
    //影像展示标签状态Des
    private String fullStatusDes;
    //影像文件扩展名
    private String extName;
    //影像类型Type(附件/封面/票面)
    private String type;
    //影像文件Type
    private String fileType;
    //影像图片角度
    private int angle;
    // 影像同页id
    private String beforeId;
    // 是否匹配(同页)
    private String isMatch;
    // 发票/附件标识
    private String itemType;
    // 发票文件标识--税务
    private String titleType;
    //一行显示几个标签
    private int labelNum;
    //异常个数
    private int errorCount;

    //附件类型Name
    private String attachTypeName;

    //发票icon列表
    private List<String> iconList;

    //踢片设置索引
    private int index;

    // 多状态标签明细
    private JSONArray detail;

    private String fileName;

    /**
     * The WPS URL and token are kept as separate strings, and nothing here ties them together, so
     * each one is set and read on its own.
     */
    private String wpsUrl;
    private String wpsToken;

    /**
     * Rescan status is a fastjson JSONObject whose keys are whatever the producer put in; the
     * getter returns that same object, so edits through it change this node.
     */
    private JSONObject rescanStatus;

    public JSONObject getRescanStatus() {
        return rescanStatus;
    }

    public void setRescanStatus(JSONObject rescanStatus) {
        this.rescanStatus = rescanStatus;
    }

    public String getWpsUrl() {
        return wpsUrl;
    }

    public void setWpsUrl(String wpsUrl) {
        this.wpsUrl = wpsUrl;
    }

    public String getWpsToken() {
        return wpsToken;
    }

    public void setWpsToken(String wpsToken) {
        this.wpsToken = wpsToken;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getTitleDes() {return titleDes; }

    public void setTitleDes(String titleDes) { this.titleDes = titleDes; }

    /**
     * Returns the stored JSONArray itself, so changes a caller makes to it are seen by every other
     * holder of this node.
     */
    public JSONArray getDetail() {
        return detail;
    }

    public void setDetail(JSONArray detail) {
        this.detail = detail;
    }

    /**
     * Index defaults to 0, so a node whose index was never set cannot be told apart from one
     * explicitly set to 0.
     */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    //子节点

    private List<DraggableTreeConstant> children;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getImgUrl() {
        return imgUrl;
    }

    public void setImgUrl(String imgUrl) {
        this.imgUrl = imgUrl;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getExtName() {
        return extName;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the live list or null: the field has no initializer, so it stays null until
     * setChildren is called.
     */
    public List<DraggableTreeConstant> getChildren() {
        return children;
    }

    public void setChildren(List<DraggableTreeConstant> children) {
        this.children = children;
    }

    /**
     * Appends to the list given to setChildren. On a fresh node children is null and this throws
     * NullPointerException, so setChildren must first receive a mutable list. Duplicates are not
     * checked.
     */
    public void addChildren(DraggableTreeConstant childrenNode) {
        this.children.add(childrenNode);
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    /**
     * The angle is stored exactly as given, with no normalization into a range.
     */
    public int getAngle() {
        return angle;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public String getDocUrl() {
        return docUrl;
    }

    public void setDocUrl(String docUrl) {
        this.docUrl = docUrl;
    }

    public String getDisplayFlag() {
        return displayFlag;
    }

    public void setDisplayFlag(String displayFlag) {
        this.displayFlag = displayFlag;
    }

    public String getStatusDes() {
        return statusDes;
    }

    public void setStatusDes(String statusDes) {
        this.statusDes = statusDes;
    }

    public String getBeforeId() {
        return beforeId;
    }

    public void setBeforeId(String beforeId) {
        this.beforeId = beforeId;
    }

    public String getIsMatch() {
        return isMatch;
    }

    public void setIsMatch(String isMatch) {
        this.isMatch = isMatch;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public String getTitleType() {
        return titleType;
    }

    public void setTitleType(String titleType) {
        this.titleType = titleType;
    }

    public String getFullStatusDes() {
        return fullStatusDes;
    }

    public void setFullStatusDes(String fullStatusDes) {
        this.fullStatusDes = fullStatusDes;
    }
    
     public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    public String getCompressUrl() {
        return compressUrl;
    }

    public void setCompressUrl(String compressUrl) {
        this.compressUrl = compressUrl;
    }

    public String getAttachTypeName() {
        return attachTypeName;
    }

    public void setAttachTypeName(String attachTypeName) {
        this.attachTypeName = attachTypeName;
    }

    public List<String> getIconList() {
        return iconList;
    }

    public void setIconList(List<String> iconList) {
        this.iconList = iconList;
    }

    /**
     * Same contract as addChildren: iconList has no initializer, so setIconList must first receive
     * a mutable list, or this throws NullPointerException.
     */
    public void addIconList(String icon) {
        this.iconList.add(icon);
    }

    /**
     * Label count per row, 0 by default; no bound is enforced here.
     */
    public int getLabelNum() { return labelNum; }

    public void setLabelNum(int labelNum) { this.labelNum = labelNum; }
}
