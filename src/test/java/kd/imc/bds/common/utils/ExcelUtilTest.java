/*
 * Builds a workbook with ExcelUtil.createExcel from lists of strings and reads it back with POI:
 * one sheet, one row per inner list and one text cell per item, with a null item stored as an
 * empty cell.
 */
package kd.imc.bds.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/** A workbook built from rows of text. */
public class ExcelUtilTest {

    @Test
    public void workbookFromRows() throws Exception {
        // Rows of different lengths are not padded, so the one-item row has one cell. The trailing
        // null becomes an empty-string cell rather than no cell.
        byte[] bytes = ExcelUtil.createExcel(Arrays.asList(
            Arrays.asList("单据编号", "金额"),
            Collections.singletonList("BX-1"),
            Arrays.asList("BX-2", "12.50", null)));
        try (XSSFWorkbook book = new XSSFWorkbook(new ByteArrayInputStream(bytes))) {
            Sheet sheet = book.getSheetAt(0);
            // getLastRowNum is zero-based, so 2 means three rows; getLastCellNum is one past the
            // last cell, so 1 means one cell.
            assertEquals(2, sheet.getLastRowNum());
            assertEquals("金额", sheet.getRow(0).getCell(1).getStringCellValue());
            assertEquals(1, sheet.getRow(1).getLastCellNum());
            assertEquals("12.50", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals("", sheet.getRow(2).getCell(2).getStringCellValue());
        }
        // An empty row list still produces a readable sheet, just with no row 0.
        try (XSSFWorkbook empty = new XSSFWorkbook(new ByteArrayInputStream(ExcelUtil.createExcel(Collections.emptyList())))) {
            assertNull(empty.getSheetAt(0).getRow(0));
        }
    }
}
