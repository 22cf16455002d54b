/*
 * Mutable bean describing one collected file or page as it moves through collection: where it is
 * stored (original, snapshot, compressed and PDF URLs), how it is identified (ids, hash, sequence
 * numbers, page number), its status strings and its recognition results as JSON. Callers fill only
 * the fields their step needs; the example sets fileUrl, fileName, fileSeq and fileCollectNode
 * before calling addFile. Nesting is expressed both ways, with children holding sub-entries and
 * fileParentId pointing to a parent id. The getters and setters store and return references as
 * given, without copying or validation.
 */
package kd.imc.bds.common.collect.model;

import com.alibaba.fastjson.JSONArray;

import java.util.List;

public class FileInfo {
    /**
     * Primitive, so it reads 0 until set, unlike fileId, which stays null until assigned.
     */
    private long billid;
    private String fileUrl;
    private String fileName;
    private String snapshotUrl;
    private String compressUrl;
    private String pdfUrl;
    private String snapshotName;
    /**
     * Defaults to 1, so a single-page file needs no explicit page number; the five-argument
     * constructor overwrites it.
     */
    private int pageNo = 1;
    private String fileSuffix;
    /**
     * Boxed Long, so callers must check for null before unboxing.
     */
    private Long fileId;
    private String fileHash;
    private String fileType;
    private String status;
    private String dealStatus;
    private String pageId;
    /**
     * Ordering key; the example sets it to 1 and queries sort bds_file rows by file_seq.
     */
    private long fileSeq;
    private long uploadSeq;
    private String billNo;
    /**
     * Recognition results are held as a raw fastjson array; the getter returns the same instance,
     * so changes made by a caller are seen here.
     */
    private JSONArray invoice;
    private String pixel;
    /**
     * Primitive int defaulting to 0 when no rotation is set.
     */
    private int rotationAngle;
    private String uploadType;
    private String deleteStatus;
    private String fileCollectNode;
    private String otherAttach;
    /**
     * Defaults to false until set.
     */
    private boolean firstFlag;
    private int pageNum;
    private String fileShowName;
    private String fileNum;
    private String fileCollectType;
    private String resource;
    private int labelNum;
    /**
     * Null until setChildren is called, so callers must check before iterating.
     */
    private List<FileInfo> children;
    private Long fileParentId;

    /**
     * Returns the detail field declared further down the class; Java allows a member to be used
     * before its declaration.
     */
    public JSONArray getDetail() {
        return detail;
    }

    public void setDetail(JSONArray detail) {
        this.detail = detail;
    }

    public Long getFileParentId() {
        return fileParentId;
    }

    public void setFileParentId(Long fileParentId) {
        this.fileParentId = fileParentId;
    }

    public List<FileInfo> getChildren() {
        return children;
    }

    public void setChildren(List<FileInfo> children) {
        this.children = children;
    }
    /**
     * Another fastjson array, separate from invoice, holding its own JSON data.
     */
    private JSONArray detail;
    private String readOnly;
    private long fileSize;

    private String rescanStatus; // 重扫状态 0:未重扫，1:重扫中，2:重扫失败，3:重扫成功

    private String recognitionType; // 识别类型 0:单票识别 1:多票识别

    public String getRecognitionType() {
        return recognitionType;
    }

    public void setRecognitionType(String recognitionType) {
        this.recognitionType = recognitionType;
    }

    public String getRescanStatus() {
        return rescanStatus;
    }

    public void setRescanStatus(String rescanStatus) {
        this.rescanStatus = rescanStatus;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getReadOnly() {
        return readOnly;
    }

    public void setReadOnly(String readOnly) {
        this.readOnly = readOnly;
    }



    /**
     * Leaves every field at its default, so pageNo is 1 and every reference field is null.
     */
    public FileInfo() {
    }

    /**
     * The argument mapping is positional: localUrl and localName go to fileUrl and fileName, while
     * the fileUrl and fileName arguments go to snapshotUrl and snapshotName, so callers must pass
     * arguments in exactly this order.
     */
    public FileInfo(String localUrl, String localName, String fileUrl, String fileName, int pageNo) {
        // The first argument becomes the main fileUrl, which is the path the example hands to
        // collection.
        this.fileUrl = localUrl;
        this.fileName = localName;
        // The third argument, named fileUrl, is stored as the snapshot URL.
        this.snapshotUrl = fileUrl;
        this.snapshotName = fileName;
        this.pageNo = pageNo;
    }

    public String getFileUrl() {
        return fileUrl;
    }

    public void setFileUrl(String fileUrl) {
        this.fileUrl = fileUrl;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }

    public String getFileSuffix() {
        return fileSuffix;
    }

    public void setFileSuffix(String fileSuffix) {
        this.fileSuffix = fileSuffix;
    }

    public Long getFileId() {
        return fileId;
    }

    public void setFileId(Long fileId) {
        this.fileId = fileId;
    }

    public String getSnapshotUrl() {
        return snapshotUrl;
    }

    public void setSnapshotUrl(String snapshotUrl) {
        this.snapshotUrl = snapshotUrl;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public void setSnapshotName(String snapshotName) {
        this.snapshotName = snapshotName;
    }

    public String getFileHash() {
        return fileHash;
    }

    public void setFileHash(String fileHash) {
        this.fileHash = fileHash;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDealStatus() {
        return dealStatus;
    }

    public void setDealStatus(String dealStatus) {
        this.dealStatus = dealStatus;
    }

    public String getPageId() {
        return pageId;
    }

    public void setPageId(String pageId) {
        this.pageId = pageId;
    }

    public long getFileSeq() {
        return fileSeq;
    }

    public void setFileSeq(long fileSeq) {
        this.fileSeq = fileSeq;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public JSONArray getInvoice() {
        return invoice;
    }

    public void setInvoice(JSONArray invoice) {
        this.invoice = invoice;
    }

    public String getPixel() {
        return pixel;
    }

    public void setPixel(String pixel) {
        this.pixel = pixel;
    }

    public int getRotationAngle() {
        return rotationAngle;
    }

    public void setRotationAngle(int rotationAngle) {
        this.rotationAngle = rotationAngle;
    }

    public long getUploadSeq() {
        return uploadSeq;
    }

    public void setUploadSeq(long uploadSeq) {
        this.uploadSeq = uploadSeq;
    }

    public String getUploadType() {
        return uploadType;
    }

    public void setUploadType(String uploadType) {
        this.uploadType = uploadType;
    }

    public String getPdfUrl() {
        return pdfUrl;
    }

    public void setPdfUrl(String pdfUrl) {
        this.pdfUrl = pdfUrl;
    }

    public String getDeleteStatus() {
        return deleteStatus;
    }

    public void setDeleteStatus(String deleteStatus) {
        this.deleteStatus = deleteStatus;
    }

    public String getFileCollectNode() {
        return fileCollectNode;
    }

    public void setFileCollectNode(String fileCollectNode) {
        this.fileCollectNode = fileCollectNode;
    }

    /**
     * Returns 0 when no bill has been linked.
     */
    public long getBillid() {
        return billid;
    }

    public void setBillid(long billid) {
        this.billid = billid;
    }

    public String getCompressUrl() {
        return compressUrl;
    }

    public void setCompressUrl(String compressUrl) {
        this.compressUrl = compressUrl;
    }

    public String getOtherAttach() {
        return otherAttach;
    }

    public void setOtherAttach(String otherAttach) {
        this.otherAttach = otherAttach;
    }

    public boolean isFirstFlag() {
        return firstFlag;
    }

    public void setFirstFlag(boolean firstFlag) {
        this.firstFlag = firstFlag;
    }

    public int getPageNum() {
        return pageNum;
    }

    public void setPageNum(int pageNum) {
        this.pageNum = pageNum;
    }

    public String getFileShowName() {
        return fileShowName;
    }

    public void setFileShowName(String fileShowName) {
        this.fileShowName = fileShowName;
    }

    public String getFileNum() {
        return fileNum;
    }

    public void setFileNum(String fileNum) {
        this.fileNum = fileNum;
    }

    public String getFileCollectType() {
        return fileCollectType;
    }

    public void setFileCollectType(String fileCollectType) {
        this.fileCollectType = fileCollectType;
    }

    public String getResource() {
        return resource;
    }

    public void setResource(String resource) {
        this.resource = resource;
    }

    public int getLabelNum() {
        return labelNum;
    }

    public void setLabelNum(int labelNum) {
        this.labelNum = labelNum;
    }
}
