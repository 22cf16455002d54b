/*
 * Drives the image migration from an old image server end to end. setUp points the bds_config
 * base_url at an OldImageServer serving a temporary directory laid out as image number, then
 * folder, then file, and seeds IMG001 with a one-page JPEG invoice and a two-page PDF attachment.
 * Each test writes source rows (billimagemaintain rows or uploaded Excel imports) and runs the
 * scheduler task, a single DownFileDKWSTask or a QueryScanNoService call. It then reads back
 * migration logs, bds_bill and bds_file rows. assertBill holds the expectations every migrated
 * bill here shares.
 */
package kd.imc.bds.common.migration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.migration.bean.MigrationImageLogItemBean;
import kd.imc.bds.common.migration.down.DownFileDKWSTask;
import kd.imc.bds.common.migration.service.CreateMigLogService;
import kd.imc.bds.common.migration.service.ExcelMigrationImageDKWSService;
import kd.imc.bds.common.migration.service.QueryScanNoService;
import kd.imc.bds.common.utils.DateUtils;
import kd.imc.bds.common.utils.FileUploadUtils;
import standin.OldImageServer;

public class MigrationImageTaskTest {

    /**
     * JUnit creates a fresh directory for each test, so the file tree built in setUp never carries
     * over between tests.
     */
    @TempDir
    Path images;

    @BeforeEach
    void setUp() throws Exception {
        // Stored data and config are cleared first, since every later step and assertion counts
        // rows or reads config keys.
        TestHost.reset();
        // Login stays off by default; only migratesWithLoginCookie turns it on, after setting
        // cookie to 1.
        OldImageServer.requireLogin(false);
        // The value returned by start becomes base_url, so every download in these tests is served
        // from the temporary directory.
        TestHost.saveConfig("bds_config", "base_url", OldImageServer.start(images));
        TestHost.saveConfig("bds_config", "other_image", "DKWS");
        TestHost.saveConfig("bds_config", "migration_sleep_seconds", "1");
        // IMG001: one single-page invoice image and a two-page attachment PDF
        image(images.resolve("IMG001/报销单_发票/inv1.jpg"));
        // IMG001 is the only number with files on disk; IMG404 has no folder, which is what makes
        // its downloads fail.
        pdf(images.resolve("IMG001/报销单_附件/att.pdf"), 2);
    }

    /** The scheduler runs the migration of one day's image numbers from the old image server. */
    @Test
    void migratesDayFromOldImageServer() {
        // Start and end on the same day limit the task to one day's log, whose uuid is that day
        // written as yyyyMMdd.
        TestHost.saveConfig("bds_config", "migration_start_date", "2026-03-02");
        TestHost.saveConfig("bds_config", "migration_end_date", "2026-03-02");
        // Three rows on that day, two with image state 2 and IMG002 with state 1, so two items are
        // expected in the log.
        maintain("IMG001", "2026-03-02 10:00:00", "2");
        maintain("IMG404", "2026-03-02 11:00:00", "2");
        maintain("IMG002", "2026-03-02 12:00:00", "1");

        // The empty parameter map leaves the task to read everything from the bds_config keys
        // saved above.
        new MigrationImageTask().execute(RequestContext.get(), new HashMap<>());

        DynamicObject log = BusinessDataServiceHelper.loadSingle("bds_file_migration_log", new QFilter("uuid", "=", "20260302").toArray());
        // toMap throws on a repeated scan_bill_no, so this also checks that no number is logged
        // twice.
        Map<String, DynamicObject> items = log.getDynamicObjectCollection("bds_file_mig_log_item").stream()
                .collect(Collectors.toMap(v -> v.getString("scan_bill_no"), v -> v));
        assertEquals(2, items.size(), "only image state 2 is taken");
        assertEquals("1", items.get("IMG001").getString("scan_bill_type"));
        assertEquals("2", items.get("IMG001").getString("down_file_count"));
        // the unknown number fails on every attempt up to down_amount_max (3)
        assertEquals("2", items.get("IMG404").getString("scan_bill_type"));
        assertEquals(3, items.get("IMG404").getInt("down_amount"));
        assertTrue(items.get("IMG404").getString("error_msg").contains("未获取到当前影像编码的文件信息"));
        // Type 3 is what the log is expected to hold after a day with one success and one
        // exhausted failure.
        assertEquals("3", log.getString("type"));
        // The item's bdsbillid links the log row to the bds_bill row built from the downloaded
        // files.
        assertBill("IMG001", items.get("IMG001").getLong("bdsbillid"));
    }

    /** With cookie = 1: token and document info through the login cookie. */
    @Test
    void migratesWithLoginCookie() {
        TestHost.saveConfig("bds_config", "cookie", "1");
        OldImageServer.requireLogin(true);
        // The row is never saved; the bean only wraps it so the download task can run directly
        // without the scheduler.
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bds_file_mig_log_item");
        row.set("scan_bill_no", "IMG001");
        MigrationImageLogItemBean item = MigrationImageLogItemBean.get(row);
        // run is called directly on this thread, so the item is complete when it returns.
        new DownFileDKWSTask(item, MigrationImageUtils.getUrlConfig()).run();
        // The item's error message is the assertion text, so a failed login or download reports
        // its reason.
        assertEquals("1", item.getScanBillType(), item.getErrorMsg());
        assertBill("IMG001", Long.parseLong(item.getBdsBillId()));
        // a second run replaces the bill's files instead of adding to them
        new DownFileDKWSTask(item, MigrationImageUtils.getUrlConfig()).run();
        // The first run stored two files; adding instead of replacing would leave four.
        assertEquals(2, BusinessDataServiceHelper.load("bds_file", "id", new QFilter("billno", "=", "IMG001").toArray()).length);
    }

    /** Logs for a date range, one batch per day, an empty day included. */
    @Test
    void refreshFilterDateWritesLogPerDay() {
        // A1 and A2 fall on the first day at its start and its last second, and B1 at the first
        // moment after the range, so only the two first-day rows belong to the range.
        maintain("A1", "2026-01-01 09:00:00", "2");
        maintain("A2", "2026-01-01 23:59:59", "2");
        maintain("B1", "2026-01-03 00:00:00", "2");
        // Both bounds are whole days and inclusive: the range yields two logs, the second for a
        // day with no rows.
        QueryScanNoService.getInstance().refreshFilterDate("2026-01-01", "2026-01-02");
        // Ordering by uuid puts the logs in day order, so the indexes below line up with the days.
        DynamicObject[] logs = BusinessDataServiceHelper.load("bds_file_migration_log", "uuid,add_type,image_count", null, "uuid", 0);
        assertEquals(Arrays.asList("20260101", "20260102"), Arrays.stream(logs).map(v -> v.getString("uuid")).collect(Collectors.toList()));
        assertEquals(2, logs[0].getInt("image_count"));
        assertEquals(0, logs[1].getInt("image_count"));
        assertEquals("2", logs[0].getString("add_type"));
    }

    /** After an Excel import (its log has no scan date) the scheduler still adds the start day's log. */
    @Test
    void refreshImageLogResumesAfterExcelImport() {
        TestHost.saveConfig("bds_config", "migration_start_date", "2026-03-02");
        TestHost.saveConfig("bds_config", "migration_end_date", "2026-03-02");
        maintain("IMG001", "2026-03-02 10:00:00", "2");
        Map<String, String> row = new HashMap<>();
        row.put("imageNo", "IMG009");
        // One row carrying only imageNo is enough to create an Excel log ahead of the date-based
        // one.
        QueryScanNoService.getInstance().createExcelLog("nos", Collections.singletonList(row), 1L);
        QueryScanNoService.getInstance().refreshImageLog();
        assertNotNull(BusinessDataServiceHelper.loadSingle("bds_file_migration_log", new QFilter("uuid", "=", "20260302").toArray()));
    }

    /** An imported Excel of image numbers (org numbers in numeric cells) is parsed into logs, then migrated by the scheduler. */
    @Test
    void excelImportIsParsedAndMigrated() throws Exception {
        // With erp set to OTHER the migrated bill is expected to take its org from bos_org by
        // number, as the org_id check below asserts.
        TestHost.saveConfig("bds_config", "erp", "OTHER");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "3301");
        SaveServiceHelper.save(new DynamicObject[]{org});
        // The org number is written as a numeric cell, so the parser must turn the stored 3301.0
        // double back into "3301".
        String path = excel("FIMAGENUMBER", "FORGNUMBER", new String[]{"IMG001", "3301"});
        DynamicObject xlsx = importFile("nos.xlsx", "xlsx", path);
        // The same xlsx bytes are registered again with a txt extension, so only the extension
        // makes this import fail.
        DynamicObject txt = importFile("nos.txt", "txt", path);

        // One map per data row, keyed by header name; the label row written under the header must
        // not appear among them.
        assertEquals(Collections.singletonList("IMG001"), CreateMigLogService.getInstance().readExcelFirstSheet(path, "FIMAGENUMBER")
                .stream().map(m -> m.get("FIMAGENUMBER")).collect(Collectors.toList()));
        // Both imports go through one call, so the txt failure must not stop the xlsx from being
        // parsed.
        ExcelMigrationImageDKWSService.getInstance().analysis(Arrays.asList(xlsx.getPkValue(), txt.getPkValue()));
        txt = BusinessDataServiceHelper.loadSingle(txt.getPkValue(), "bds_migration_import");
        assertEquals("0", txt.getString("execute_type"));
        assertEquals("非excel文件暂不支持解析。", txt.getString("msg"));
        // The log is tied to its import row through import_file and its uuid is expected to begin
        // with the file's base name and an underscore.
        DynamicObject log = BusinessDataServiceHelper.loadSingle("bds_file_migration_log", new QFilter("import_file", "=", xlsx.getPkValue()).toArray());
        assertTrue(log.getString("uuid").startsWith("nos_"));
        assertEquals("3301", log.getDynamicObjectCollection("bds_file_mig_log_item").get(0).getString("org_no"));

        // The same scheduler task that handles daily logs also migrates the numbers of the Excel
        // log.
        new MigrationImageTask().execute(RequestContext.get(), new HashMap<>());

        // Execute type 4 follows the finished migration of the import's log; importFile starts
        // every import at 0.
        assertEquals("4", BusinessDataServiceHelper.loadSingle(xlsx.getPkValue(), "bds_migration_import").getString("execute_type"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("bds_bill", new QFilter("image_no", "=", "IMG001").toArray());
        assertEquals(org.getLong("id"), bill.getLong("org_id"));

        // a blank row between data rows loses none after it
        DynamicObject gap = importFile("gap.xlsx", "xlsx", excel("FIMAGENUMBER", "FORGNUMBER", new String[]{"IMG002", "3301"}, null, new String[]{"IMG003", "3301"}));
        ExcelMigrationImageDKWSService.getInstance().analysis(Collections.singletonList(gap.getPkValue()));
        // The rows sit at indexes 2 and 4 with index 3 never created, and both must become items.
        assertEquals(2, BusinessDataServiceHelper.loadSingle("bds_file_migration_log", new QFilter("import_file", "=", gap.getPkValue()).toArray())
                .getDynamicObjectCollection("bds_file_mig_log_item").size());
        // a header without FORGNUMBER fails the import instead of importing no rows
        DynamicObject noOrg = importFile("no_org.xlsx", "xlsx", excel("FIMAGENUMBER", "ORG", new String[]{"IMG004", "3301"}));
        ExcelMigrationImageDKWSService.getInstance().analysis(Collections.singletonList(noOrg.getPkValue()));
        assertEquals("5", BusinessDataServiceHelper.loadSingle(noOrg.getPkValue(), "bds_migration_import").getString("execute_type"));
    }

    /**
     * Loads the bill by id and checks what every migrated bill here shares: resource 7 and two
     * files, the invoice before the attachment.
     */
    private static void assertBill(String imageNo, long billId) {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(billId, "bds_bill");
        assertEquals(imageNo, bill.getString("image_no"));
        assertEquals("7", bill.getString("resource"));
        // Ordering by file_seq lets files[0] and files[1] be matched to the invoice folder and the
        // attachment folder.
        DynamicObject[] files = BusinessDataServiceHelper.load("bds_file", "file_type,file_suffix,file_url,pdf_url,snapshot_url,pagenum,file_hash",
                new QFilter("billid", "=", billId).toArray(), "file_seq", 0);
        assertEquals(2, files.length);
        assertEquals("invoice", files[0].getString("file_type"));
        assertEquals("Jpeg", files[0].getString("file_suffix"));
        assertEquals("attach", files[1].getString("file_type"));
        assertEquals("pdf", files[1].getString("file_suffix"));
        // A PDF serves as its own pdf_url.
        assertEquals(files[1].getString("file_url"), files[1].getString("pdf_url"));
        // The page count must match the two-page PDF written in setUp.
        assertEquals(2, files[1].getInt("pagenum"));
        for (DynamicObject f : files) {
            assertTrue(FileServiceFactory.getAttachmentFileService().exists(f.getString("file_url")));
            // The snapshot must exist for the PDF too, although the server held no separate
            // snapshot for it.
            assertTrue(FileServiceFactory.getAttachmentFileService().exists(f.getString("snapshot_url")));
            // The hash is checked only by its length of 64 characters, not by its value.
            assertEquals(64, f.getString("file_hash").length());
        }
    }

    /**
     * Saves one billimagemaintain row; the tests choose createtime and imagestate to decide which
     * numbers a day's query takes.
     */
    private static void maintain(String imageNo, String time, String state) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("billimagemaintain");
        row.set("imagenumber", imageNo);
        row.set("createtime", DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", time));
        row.set("imagestate", state);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Registers an uploaded file as a bds_migration_import row in execute type 0, the starting
     * state.
     */
    private static DynamicObject importFile(String name, String ext, String path) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bds_migration_import");
        row.set("file_name", name);
        row.set("file_ext", ext);
        row.set("resource_path", path);
        row.set("execute_type", "0");
        return SaveServiceHelper.save(new DynamicObject[]{row})[0];
    }

    /**
     * Builds an xlsx with the two header names in row 0, a label in row 1 and data from row 2, and
     * returns the uploaded path. Column 1 goes through Double.parseDouble, so it must be numeric
     * text, and a null row entry is left out.
     */
    static String excel(String h1, String h2, String[]... rows) throws Exception {
        try (XSSFWorkbook wb = new XSSFWorkbook(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            Sheet sheet = wb.createSheet();
            Row head = sheet.createRow(0);
            head.createCell(0).setCellValue(h1);
            head.createCell(1).setCellValue(h2);
            sheet.createRow(1).createCell(0).setCellValue("影像编号");
            for (int i = 0; i < rows.length; i++) {
                if (rows[i] == null) {
                    continue;
                }
                // The row index follows the argument index, so a null entry leaves a gap instead
                // of moving later rows up.
                Row r = sheet.createRow(i + 2);
                r.createCell(0).setCellValue(rows[i][0]);
                r.createCell(1).setCellValue(Double.parseDouble(rows[i][1]));
            }
            wb.write(out);
            // Every call uploads under the name nos.xlsx in the import directory; the import row's
            // own file_name is set separately by importFile.
            return FileUploadUtils.uploadBytes(FileUploadUtils.getBdsFileDir("import") + "nos.xlsx", "nos.xlsx", out.toByteArray());
        }
    }

    /**
     * Writes a 120 by 80 JPEG with one filled rectangle, creating parent folders so any number and
     * folder layout can be built.
     */
    static void image(Path p) throws Exception {
        Files.createDirectories(p.getParent());
        BufferedImage img = new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB);
        img.createGraphics().fillRect(10, 10, 50, 30);
        ImageIO.write(img, "jpg", p.toFile());
    }

    /**
     * Writes a PDF of blank pages; the page count is what the pagenum check in assertBill compares
     * against.
     */
    static void pdf(Path p, int pages) throws Exception {
        Files.createDirectories(p.getParent());
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(p.toFile());
        }
    }
}
