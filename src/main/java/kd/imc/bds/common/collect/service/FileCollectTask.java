/*
 * Runs one batch of collected files as a background task that can be handed to an executor. The
 * call sorts the batch by file sequence and, when files are being replaced, reads the stored file
 * type of the first matching replaced file. It then passes everything to either the invoice-change
 * path or the normal add path of the shared service. The call always returns an empty JSON object,
 * so callers learn of failures only through a thrown exception.
 */
package kd.imc.bds.common.collect.service;

import com.alibaba.fastjson.JSONObject;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.collect.model.FileInfo;

public class FileCollectTask implements Callable<JSONObject> {

    /**
     * Sorted in place by call, so the caller's own list is reordered too.
     */
    private List<FileInfo> fileInfoList;
    private String uploadBatch;
    private FileCollectService service;
    private Long startFileId;
    private Long billId;
    private String collectType;
    private String pageId;
    private boolean delStart;
    private boolean isSupplement;
    private boolean changeInvoice;
    private boolean isMulti;
    /**
     * Ids of existing bds_file records being replaced; a non-empty list makes call look up the
     * file type to reuse.
     */
    private List<Long> replaceUpload;
    /**
     * isMulti is a Boolean here but is stored in a primitive field, so passing null throws a
     * NullPointerException while the task is being built.
     */
    public FileCollectTask(List<FileInfo> fileInfoList, String uploadBatch, FileCollectService service, Long startFileId, Long billId, boolean delStart, boolean isSupplement, String collectType, boolean changeInvoice,String pageId,Boolean isMulti, List<Long> replaceUpload) {
        this.fileInfoList = fileInfoList;
        this.uploadBatch = uploadBatch;
        this.service = service;
        this.startFileId = startFileId;
        this.billId = billId;
        this.delStart = delStart;
        this.isSupplement = isSupplement;
        this.collectType = collectType;
        this.changeInvoice = changeInvoice;
        this.pageId=pageId;
        this.isMulti = isMulti;
        this.replaceUpload = replaceUpload;
    }


    /**
     * The sort must come before the add, because files are booked in list order; for example,
     * sequences 3, 1, 2 are added as 1, 2, 3.
     */
    @Override
    public JSONObject call() throws Exception {
        //先把文件按照文件顺序(fileSeq)进行排序，然后再入账
        Collections.sort(fileInfoList, (o1, o2) -> {
            // Explicit comparisons return -1, 0 or 1 without subtracting, and files with equal
            // sequence numbers keep their relative order.
            if (o1.getFileSeq() > o2.getFileSeq()) {
                return 1;
            }
            if (o1.getFileSeq() < o2.getFileSeq()) {
                return -1;
            }
            return 0;
        });

        // Stays empty unless there are replaced files, and it is passed to addFile only.
        String forceFileType = "";
        if(!CollectionUtils.isEmpty(replaceUpload)){
            DynamicObjectCollection bdsFileObjs = QueryServiceHelper.query("bds_file", "file_type", new QFilter("id", "in", replaceUpload).toArray());
            // Only the first returned row's file type is used, even when several ids are replaced.
            forceFileType = bdsFileObjs.get(0).getString("file_type");
        }

        if (changeInvoice) {
            // The invoice-change path does not use isSupplement, pageId, isMulti, replaceUpload or
            // the forced file type.
            service.addInvoiceFile(fileInfoList, uploadBatch, billId, startFileId, delStart, collectType);
        } else {
            service.addFile(fileInfoList, uploadBatch, billId, startFileId, delStart, isSupplement, collectType,pageId, isMulti, replaceUpload, forceFileType);
        }
        return new JSONObject();
    }

    public boolean isDelStart() {
        return delStart;
    }

    public void setDelStart(boolean delStart) {
        this.delStart = delStart;
    }

}
