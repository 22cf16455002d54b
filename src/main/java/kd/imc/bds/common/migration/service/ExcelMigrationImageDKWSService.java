/*
 * Drives migration of images listed in imported spreadsheets and tracks each import record's
 * execute_type in bds_migration_import. analysis marks the records "1", parses each xls/xlsx file
 * through CreateMigLogService, then sets "2" on success, "5" on error or "0" for any other
 * extension. execute repeatedly takes a batch of image logs from MigrationImageDKWSService, marks
 * their import files "3", runs executeDown, then calls refreshAllSuccess and refreshExcelFile,
 * which derives each file's state again from its bds_file_migration_log rows. The loop stops on an
 * empty batch, when MigrationImageUtils.isClosed is true, or when isEndTime is true for
 * executeDate.
 */
package kd.imc.bds.common.migration.service;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.migration.MigrationErpEnum;
import kd.imc.bds.common.migration.MigrationImageUtils;
import kd.imc.bds.common.migration.bean.MigrationImageLogBean;
import kd.imc.bds.common.utils.ImcConfigUtil;

/**
 * 迁移其他系统影像
 */
public class ExcelMigrationImageDKWSService {

    /**
     * Shared by all instances of the service.
     */
    private static Log logger = LogFactory.getLog(ExcelMigrationImageDKWSService.class);
    //迁移开始时间，用于判断是否超过迁移指定时间
    private final Date executeDate = new Date();

    /**
     * executeDate is set on construction, so each instance measures its time limit from when
     * getInstance was called.
     */
    public static ExcelMigrationImageDKWSService getInstance(){
        return new ExcelMigrationImageDKWSService();
    }

    /**
     * 数据迁移
     */
    public void execute(){
        QueryScanNoService instance = QueryScanNoService.getInstance();
        MigrationImageDKWSService migrationImageDKWSService = MigrationImageDKWSService.getInstance();
        try{
            do{
                //读取待迁移的影像日志
                List<MigrationImageLogBean> logList = migrationImageDKWSService.executeMigrationImage();
                //文件准备执行迁移
                startExcelFile(logList);
                if(logList.size() == 0) {
                    logger.info("【数据迁移】无数据，不处理");
                    // 无数据停止
                    return;
                }
                //影像文件迁移到本系统
                migrationImageDKWSService.executeDown(logList);
                // The refresh steps run after each batch, so file states change while the loop
                // continues.
                instance.refreshAllSuccess();
                refreshExcelFile();
            }while (!MigrationImageUtils.isClosed() && !MigrationImageUtils.isEndTime(executeDate));

        }catch (Exception e){
            // Any exception ends the whole loop; it is logged and not rethrown.
            logger.info("【数据迁移】执行报错，最外层报错，日志信息：{}", e);
        }
    }

    /**
     * 文件准备执行迁移
     * @param logList 影像日志
     */
    private void startExcelFile(List<MigrationImageLogBean> logList) {

        // Several logs may name the same import file; the in-filter loads it once.
        List<Long> collect = logList.stream().map(i -> i.getImportFile()).collect(Collectors.toList());
        QFilter idQFilter = new QFilter("id", "in", collect);
        DynamicObject[] migrationFiles = BusinessDataServiceHelper.load("bds_migration_import",
                "execute_type", new QFilter[]{idQFilter});
        if (migrationFiles == null || migrationFiles.length < 1) {
            return;
        }
        //更新状态为执行中
        for (DynamicObject migrationFile : migrationFiles){
            migrationFile.set("execute_type", "3");
        }
        SaveServiceHelper.save(migrationFiles);
    }

    /**
     * 刷新文件状态
     */
    public void refreshExcelFile(){
        // Refreshing happens only when the configured erp equals the OTHER code.
        String erp = ImcConfigUtil.getValue("bds_config", "erp");
        if(!MigrationErpEnum.OTHER.getCode().equals(erp)) {
            return;
        }
        //查询执行中和失败的状态
        QFilter qfilter = new QFilter("execute_type", "in", Lists.newArrayList("3", "5"));
        DynamicObject[] migrationFiles = BusinessDataServiceHelper.load("bds_migration_import",
                "id,execute_type", new QFilter[]{qfilter});
        if (migrationFiles == null || migrationFiles.length < 1) {
            return;
        }

        String type;
        for (DynamicObject migrationFile : migrationFiles){
            Object id = migrationFile.get("id");
            QFilter qf = new QFilter("import_file", "=", id);
            // One query per import record, reading the type of every image log linked to it.
            DynamicObject[] file_log = BusinessDataServiceHelper.load("bds_file_migration_log",
                    "type", new QFilter[]{qf});
            // With no logs, or none of type 1 or 3, the file ends as "4".
            String executeType = "4";
            // 根据文件对应的所有影像日志状态确定文件状态
            for(int i = 0; i < file_log.length; i++) {
                type = file_log[i].getString("type");
                // Type "1" wins at once: types [3, 1] first give "5", then "1" and stop; [3, 2]
                // give "5"; [2, 2] stay "4".
                if("1".equals(type)) {
                    executeType = "1";
                    break;
                }else if("3".equals(type)) {
                    // 失败为5
                    executeType = "5";

                }else if("5".equals(executeType) == false && i == file_log.length - 1) {
                    executeType = "4";
                }
            }
            migrationFile.set("execute_type", executeType);
        }

        SaveServiceHelper.save(migrationFiles);
    }

    /**
     * 解析导入的excel文件
     * @param idList 导入文件id列表
     */
    public void analysis(List<Object> idList) {

        // Records are loaded once and the same objects are saved twice.
        QFilter idQF = new QFilter("id", "in", idList);
        String selectField = "resource_path,file_ext,erp,source_image_sys,execute_type,msg,file_name";
        DynamicObject[] importFiles = BusinessDataServiceHelper.load("bds_migration_import",
                selectField, new QFilter[]{idQF});
        //更新状态为执行中
        for (DynamicObject importFile : importFiles){
            // The first save makes "1" visible for every record before any file is parsed.
            importFile.set("execute_type", "1");
        }
        SaveServiceHelper.save(importFiles);

        for(DynamicObject importFile : importFiles){
            try {
                String fileExt = importFile.getString("file_ext");
                // The comparison is case-sensitive, so only lowercase extensions are parsed.
                if (!StringUtils.equals(fileExt, "xls") && !StringUtils.equals(fileExt, "xlsx")) {
                    logger.info("非excel文件暂不支持解析。");
                    importFile.set("execute_type", "0");
                    importFile.set("msg", "非excel文件暂不支持解析。");

                }else {
                    Long id = importFile.getLong("id");
                    String resourcePath = importFile.getString("resource_path");
                    String fileName = importFile.getString("file_name");
                    // replace removes every occurrence, e.g. "a.xlsx" with ext xlsx gives "a"; a
                    // null file_name throws here and the record gets "5".
                    fileName = fileName.replace("." + fileExt, "");

                    CreateMigLogService.getInstance().createMigLogOfExcel(resourcePath,fileName, id);
                    importFile.set("execute_type", "2");
                }
            }catch (Exception e){
                // The message stored is the exception's, such as the missing-header text from
                // createMigLogOfExcel.
                importFile.set("execute_type", "5");
                importFile.set("msg", "解析报错：" + e.getMessage());
                logger.info("文件解析报错：{}", e);
            }

        }
        // All results, including "0" and "5", are written in this one final save.
        SaveServiceHelper.save(importFiles);
    }

}
