/*
 * Builds an in-memory xlsx workbook from rows of strings and returns its bytes.
 */
package kd.imc.bds.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.poi.xssf.usermodel.XSSFCell;
import org.apache.poi.xssf.usermodel.XSSFRow;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class ExcelUtil {
	private static final Log log = LogFactory.getLog(ExcelUtil.class);


	/**
	 * 创建excel，注意list大小
	 * @param sheetData
	 * @return
	 * @throws IOException
	 */
	public static byte[] createExcel(List<List<String>> sheetData) throws IOException {
		XSSFWorkbook xwb = null;
		ByteArrayOutputStream out = null;
		try {
			out = new ByteArrayOutputStream();
			xwb = new XSSFWorkbook();
			XSSFSheet sheet = xwb.createSheet();
			// Row i, cell j of the single sheet takes sheetData[i][j]; rows may differ in length
			// and an empty row leaves a blank line.
			for (int rowNum = 0; rowNum < sheetData.size(); rowNum++) {
				List<String> rowData = sheetData.get(rowNum);
				XSSFRow row = sheet.createRow(rowNum);
				for (int cellNum = 0; cellNum < rowData.size(); cellNum++) {
					XSSFCell cell = row.createCell(cellNum);
					cell.setCellValue(rowData.get(cellNum));
				}
			}
			xwb.write(out);
			return out.toByteArray();
		} catch (Exception e) {
			// Errors are logged with the whole input and rethrown, and the finally block closes
			// the workbook and stream on both paths.
			log.error("excel生成失败" + sheetData, e);
			throw e;
		} finally {
			if (xwb != null) {
				xwb.close();
			}
			if (out != null) {
				out.close();
			}
		}
	}

}
