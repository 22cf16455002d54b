/*
 * Records supplement (补改) operations in the bds_supplement_log entity, one row per file. Each row
 * holds the image number, the file id, the operation's type code, the content text, the current
 * user id and the current time. The single-file log overload wraps its id in a list and delegates
 * to the list overload. Each call writes all its rows in one SaveServiceHelper.save.
 */
package kd.imc.bds.common.collect.service;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class SupplementLogService {

    /**
     * Only the type code is stored in the log row. The name is a readable label for the operation.
     */
    enum SupplementType {

        SUP_UPDATE_FILE_TYPE("0", "补改更新文件类型"),
        SUP_DELETE("1", "补改删除"),
        SUP_ADD_NEW("2", "补改新增"),
        SUP_SAVE("3", "补改保存"),
        SUP_DELETE_COVER("4", "补改删除封面"),
        SUP_SAVE_COVER("5", "补改保存封面");


        String type;
        String name;

        SupplementType(String type, String name) {
            this.type = type;
            this.name = name;
        }

        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Holds one pending row and carries its own image number, so one batch can cover files from
     * different images.
     */
    static class SupplementLog {
        private String imageNo;
        private Long fileId;
        private SupplementType type;
        private String content;

        public SupplementLog(String imageNo, Long fileId, SupplementType type, String content) {
            this.imageNo = imageNo;
            this.fileId = fileId;
            this.type = type;
            this.content = content;
        }
    }

    public static void log(List<SupplementLog> logInfoList){
        List<DynamicObject> logList = Lists.newArrayListWithExpectedSize(logInfoList.size());
        for (SupplementLog supplementLog : logInfoList) {
            DynamicObject newLog = BusinessDataServiceHelper.newDynamicObject("bds_supplement_log");
            logList.add(newLog);
            newLog.set("image_no", supplementLog.imageNo);
            newLog.set("fileid", supplementLog.fileId);
            newLog.set("supplement_type", supplementLog.type.getType());
            newLog.set("content", supplementLog.content);
            // The request's user id is parsed as a long, so a non-numeric id throws before
            // anything is saved.
            newLog.set("operate_user", Long.parseLong(RequestContext.get().getUserId()));
            newLog.set("operate_date", new Date());
        }

        // All rows are saved together. An empty input list leads to a save of an empty array.
        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
    }

    public static void log(String imageNo, Long fileId, SupplementType type, String content){
        log(imageNo, Lists.newArrayList(fileId), type, content);
    }

    public static void log(String imageNo, List<Long> fileIds, SupplementType type, String content){
        List<DynamicObject> logList = Lists.newArrayListWithExpectedSize(fileIds.size());
        for (Long fileId : fileIds) {
            DynamicObject newLog = BusinessDataServiceHelper.newDynamicObject("bds_supplement_log");
            logList.add(newLog);
            newLog.set("image_no", imageNo);
            newLog.set("fileid", fileId);
            newLog.set("supplement_type", type.getType());
            newLog.set("content", content);
            newLog.set("operate_user", Long.parseLong(RequestContext.get().getUserId()));
            newLog.set("operate_date", new Date());
        }

        SaveServiceHelper.save(logList.toArray(new DynamicObject[0]));
    }


}
