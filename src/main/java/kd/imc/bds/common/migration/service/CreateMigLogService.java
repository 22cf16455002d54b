/*
 * Reads the first sheet of a workbook fetched from the attachment file service, finds columns by
 * matching header text in row 0, and turns each row from index 2 onward into a map of strings.
 * createMigLogOfExcel requires the FIMAGENUMBER and FORGNUMBER headers, builds imageNo/orgNo maps
 * and hands them, with the file name and record id, to QueryScanNoService.createExcelLog.
 * readExcelFirstSheet instead returns maps keyed by whatever header names the caller asks for.
 * Both use getCellIndex for the header lookup and change2String for cell text, never read row
 * index 1, and drop a row that throws rather than abandon the sheet.
 */
package kd.imc.bds.common.migration.service;

import com.google.common.collect.Lists;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.open.exception.MsgException;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;

/**
 * 将其他系统的excel文件解析，存放到影像编码数据库表。
 *
 */
public class CreateMigLogService {

    /**
     * Shared by all instances and by both readers.
     */
    private static Log logger = LogFactory.getLog(CreateMigLogService.class);


    /**
     * 影像编码
     */
    private static final String IMAGE_NO = "FIMAGENUMBER";

    /**
     * 组织编码
     */
    private static final String ORG_NO = "FORGNUMBER";


    /**
     * Each call returns a new object; the class keeps no instance state, so any instance behaves
     * the same.
     */
    public static CreateMigLogService getInstance(){
        return new CreateMigLogService();
    }


    /**
     * 读取excel文件，把影像编码和组织编码存放到数据库表。
     * @param path url
     * @param fileName 文件名称
     * @param fileRecordId 导入文件记录id
     * @throws Exception 报错
     */
    public void createMigLogOfExcel(String path, String fileName, Long fileRecordId) throws Exception {
        // Declared before the try so the finally block can close whatever was opened; either stays
        // null if opening fails.
        InputStream inputStream = null;
        Workbook excel = null;
        try {
            inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(path);
            excel = WorkbookFactory.create(inputStream);

            //获取第一个sheet页
            Sheet firSheet = excel.getSheetAt(0);
            Row firstRow = firSheet.getRow(0);
            // Row 0 must exist and hold the headers; this count bounds the search done by
            // getCellIndex.
            int cellCount = firstRow.getPhysicalNumberOfCells();
            //影像编码索引
            int imageNumIndex = getCellIndex(cellCount, firstRow, IMAGE_NO);
            //组织编码索引
            int orgNoIndex = getCellIndex(cellCount,firstRow,ORG_NO);
            // Both columns are required; the MsgException is caught by the outer catch, logged and
            // rethrown, so the caller still receives it.
            if (imageNumIndex < 0 || orgNoIndex < 0) {
                throw new MsgException("9999", "首行缺少" + IMAGE_NO + "或" + ORG_NO + "列");
            }

            // getLastRowNum is zero-based, so adding 1 gives a row count; a sheet whose last row
            // index is 1 gives 2 and returns without calling createExcelLog.
            int rowCount = firSheet.getLastRowNum() + 1;
            if(rowCount <= 2){
                logger.info("没有数据。");
                return;
            }

            //从第三行（索引2）开始读取影像编码数据
            List<Map<String, String>> imageNoList = Lists.newArrayListWithExpectedSize(rowCount);
            // Reused on each pass; every map gets the values read in that pass.
            String imageNo, orgNo;
            // Rows are read by index up to the last row, so an absent row makes getRow return null,
            // and that row is logged and skipped.
            for(int i = 2; i < rowCount; i++){
                try {
                    //影像编码
                    imageNo = change2String(firSheet.getRow(i).getCell(imageNumIndex));
                    //组织编码
                    orgNo = change2String(firSheet.getRow(i).getCell(orgNoIndex));

                    // The keys imageNo and orgNo are what createExcelLog receives for each row.
                    Map<String,String> map = new HashMap<String,String>(4);
                    map.put("imageNo", imageNo);
                    map.put("orgNo", orgNo);
                    imageNoList.add(map);
                }catch (Exception e){
                    // A failure affects only this row; the loop continues with the next index.
                    logger.info("获取第{}行影像编码报错：{}", i, e);
                }
            }

            // 执行创建日志功能
            QueryScanNoService queryScanNoService = new QueryScanNoService();
            // Runs even if every row failed, in which case the list passed is empty.
            queryScanNoService.createExcelLog(fileName, imageNoList, fileRecordId);
        }catch (Exception e){
            logger.info("解析Excel报错：{}", e);
            // Rethrowing lets analysis mark the import record as failed with the message.
            throw e;
        }finally {
            try {
                if(excel != null){
                    excel.close();
                }
                if(inputStream != null){
                    inputStream.close();
                }
            } catch (IOException e) {
                logger.info("文件流关闭报错：{}", e);
            }
        }
    }

    /**
     * 批量读取excel文件，按字段读取。
     * @param url url
     * @param cellNames 列名称
     * @return 读取到的数据
     */
    public List<Map<String, String>> readExcelFirstSheet(String url, String ...cellNames) {
        // Stays null when no names are given, when there are fewer than three rows, or when an
        // IOException occurs before rows are read, so callers must check for null.
        List<Map<String, String>> excelData = null;
        try(InputStream inputStream = FileServiceFactory.getAttachmentFileService().getInputStream(url);
                Workbook excel = WorkbookFactory.create(inputStream)) {

            //获取第一个sheet页
            Sheet firSheet = excel.getSheetAt(0);
            Row firstRow = firSheet.getRow(0);
            int cellCount = firstRow.getPhysicalNumberOfCells();
            // Checked only after the workbook is opened and row 0 read.
            if(cellNames == null || cellNames.length == 0){
                logger.info("没有数据。");
                return excelData;
            }
            HashMap<String, Integer> cellNameIndexMap = new HashMap<>(cellNames.length);
            for(String cellName : cellNames){
                // A header that is not found is stored as -1 and still used for every row.
                cellNameIndexMap.put(cellName, getCellIndex(cellCount, firstRow, cellName));
            }

            int rowCount = firSheet.getLastRowNum() + 1;
            if(rowCount <= 2){
                logger.info("没有数据。");
                return excelData;
            }

            //从第三行（索引2）开始读取数据
            excelData = new ArrayList<>(rowCount);
            for(int i = 2; i < rowCount; i++){
                try {
                    // Keys are the requested header names, so duplicates in cellNames collapse
                    // into one key.
                    Map<String,String> map = new HashMap<>(cellNameIndexMap.size());
                    for (Map.Entry<String, Integer> entry : cellNameIndexMap.entrySet()) {
                        map.put(entry.getKey(), change2String(firSheet.getRow(i).getCell(entry.getValue())));
                    }

                    excelData.add(map);
                }catch (Exception e){
                    logger.info("获取第{}行影像编码报错：{}", i, e);
                }
            }
        }catch (IOException e) {
            logger.info("读取excel报错{} {}", url, cellNames);
            logger.error(e);
        }

        return excelData;
    }

    /**
     * 获取列的索引
     * @param cellCount 列数
     * @param firstRow 首行
     * @param name 列名称索引
     * @return 列的索引，找不到时返回-1
     */
    public int getCellIndex(int cellCount, Row firstRow, String name){
        // 此处找cell的位置信息
        for (int i = 0; i < cellCount; i++) {
            // Every header cell up to cellCount is expected to exist and hold text, because
            // getStringCellValue is called on it directly.
            Cell cell = firstRow.getCell(i);
            String value = cell.getStringCellValue();
            // The first match wins, so with a repeated header the leftmost column is used.
            if (StringUtils.equals(value, name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * 把单元格内容转换成字符串
     * @param cell 单元格
     * @return 字符串
     */
    public String change2String(Cell cell) {
        // A null cell, such as one absent from a row, becomes an empty string.
        if (cell != null) {
            switch (cell.getCellType()) {
                case STRING:
                    return cell.getStringCellValue();
                case NUMERIC:
                    // A NUMERIC cell gives the text the sheet shows: 123 gives "123", and a date
                    // cell its formatted date. Formula, blank and error cells all give "".
                    return new DataFormatter().formatCellValue(cell);
                // Gives "true" or "false".
                case BOOLEAN:
                    return String.valueOf(cell.getBooleanCellValue());
                default:
                    return "";
            }
        }
        return "";
    }
}
