/*
 * Tests pulling bills from a configurable HTTP source into bds_bill and the migration tables, then
 * downloading their files. setUp starts MigrationSource over a temporary directory with client
 * credentials, writes files for M001 and M002 but none for M003, and saves an expense type and
 * five source rows. It then creates batch MB001, whose data source maps source JSON fields onto
 * bill, image and file fields. AsynMigrationData fills bills and migration rows for a batch, and
 * DownMigrationFile downloads the files and updates batch, bill and statistics counters. The tests
 * check both and their reruns.
 */
package kd.imc.bds.common.migration.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.utils.DateUtils;
import standin.MigrationSource;

public class MigrationDataTest {

    @TempDir
    Path files;
    /**
     * Holds the source's base URL, from which dataSource builds every request URL.
     */
    private String base;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.reset();
        // The returned base URL is reused by dataSource; the two strings are the credentials the
        // token endpoint accepts.
        base = MigrationSource.start(files, "bds", "s3cret");
        image(files.resolve("M001/a.jpg"));
        // M001 gets a file and a separate snapshot, so its snapshot_url stays distinct from
        // file_url.
        image(files.resolve("M001/a_s.jpg"));
        // M002 has only a PDF and no snapshot entry; M003's file is not written, so its download
        // fails until the test writes c.jpg.
        Files.createDirectories(files.resolve("M002"));
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(files.resolve("M002/b.pdf").toFile());
        }
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("rim_expense_type");
        type.set("number", "TRAVEL");
        // The saved id goes into M001's JSON as typeId, which the bill_type mapping resolves back
        // to this type.
        long typeId = SaveServiceHelper.save(new DynamicObject[]{type})[0].getLong("id");
        // size sits on the image object, not on the nested file object, yet the level-3 file_size
        // mapping is expected to carry it over.
        source("M001", "2026-04-01 10:00:00", "2", "{\"imageNo\":\"M001\",\"billNo\":\"FY-001\",\"applicant\":\"张三\",\"scanTime\":\"2026-04-01 10:00:00\",\"typeId\":" + typeId + ",\"images\":[{\"fileName\":\"a.jpg\",\"size\":2048,\"kind\":\"INV\","
                + "\"file\":{\"fileId\":\"M001/a.jpg\"},\"snapshot\":{\"fileId\":\"M001/a_s.jpg\"}}]}");
        source("M002", "2026-04-02 09:00:00", "2", "{\"imageNo\":\"M002\",\"billNo\":\"FY-002\",\"images\":[{\"fileName\":\"b.pdf\",\"ext\":\"pdf\",\"kind\":\"ATT\","
                + "\"file\":{\"fileId\":\"M002/b.pdf\"}}]}");
        // M003 names the same file id for file and snapshot, which later makes its snapshot_url
        // equal to its file_url.
        source("M003", "2026-04-02 23:00:00", "2", "{\"imageNo\":\"M003\",\"billNo\":\"FY-003\",\"images\":[{\"fileName\":\"c.jpg\",\"kind\":\"ATT\","
                + "\"file\":{\"fileId\":\"M003/c.jpg\"},\"snapshot\":{\"fileId\":\"M003/c.jpg\"}}]}");
        // M009 has scan status 1 and M010 falls after the batch's end day, so only M001, M002 and
        // M003 are pulled.
        source("M009", "2026-04-01 10:00:00", "1", "{\"imageNo\":\"M009\"}");
        source("M010", "2026-04-03 00:00:00", "2", "{\"imageNo\":\"M010\"}");
        // This data source holds the correct credentials; batchFailsWithoutToken builds a second
        // one with wrong ones.
        batch("MB001", dataSource("s3cret"));
    }

    /** On an empty store a batch is pulled page by page (2 a page) from the source into bills, files and logs; a rerun adds nothing. */
    @Test
    void pullsBatchFromSource() {
        // At two bills a page, three bills take two pages: M001 and M002, then M003 alone.
        new AsynMigrationData("MB001").run();
        DynamicObject batch = batch("MB001");
        assertEquals(3, batch.getInt("total_bill_count"));
        assertEquals(3, batch.getInt("unsyned_bill_count"));
        DynamicObject bill = BusinessDataServiceHelper.loadSingle("bds_bill", new QFilter("image_no", "=", "M001").toArray());
        assertEquals("9", bill.getString("resource"));
        assertEquals("FY-001", bill.getString("billno"));
        assertEquals("TRAVEL", bill.getDynamicObject("bill_type").getString("number"));
        assertEquals("张三", bill.getString("submit_user_name"));
        assertEquals(DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", "2026-04-01 10:00:00"), bill.getDate("scan_time"));
        assertEquals(1, bill.getInt("image_count"));
        DynamicObject file = BusinessDataServiceHelper.loadSingle("bds_file", new QFilter("billid", "=", bill.getLong("id")).toArray());
        assertEquals("a.jpg", file.getString("file_name"));
        assertEquals("M001/a.jpg", file.getString("file_url"));
        assertEquals("M001/a_s.jpg", file.getString("snapshot_url"));
        assertEquals(2048, file.getLong("file_size"), "the nested file object lacks size and keeps it");
        assertEquals("invoice", file.getString("file_type"));
        // The total comes from the one image entry in M003's JSON, although its file is not on
        // disk yet.
        assertEquals(1, BusinessDataServiceHelper.loadSingle("bds_migration_bill", new QFilter("image_no", "=", "M003").toArray()).getInt("total_file_count"));
        assertEquals("2", BusinessDataServiceHelper.loadSingle("bds_migration_file", new QFilter("image_no", "=", "M002").toArray()).getString("download_status"));

        // The rerun must update the rows already stored for each image number; the counts below
        // would double otherwise.
        new AsynMigrationData("MB001").run();
        assertEquals(3, BusinessDataServiceHelper.load("bds_bill", "id", new QFilter("resource", "=", "9").toArray()).length);
        assertEquals(3, BusinessDataServiceHelper.load("bds_migration_file", "id", null).length);
        assertEquals(1, BusinessDataServiceHelper.load("bds_file", "id", new QFilter("billno", "=", "M001").toArray()).length);

        // a full last page is followed by an empty one, which ends the pull without failing the batch
        DynamicObject ds = batch.getDynamicObject("data_source");
        // With a page size of three, the first page is full with all three bills, so a second
        // request is made and comes back empty.
        ds.set("max_bill_count", 3);
        batch("MB004", SaveServiceHelper.save(new DynamicObject[]{ds})[0]);
        new AsynMigrationData("MB004").run();
        // Status 0, not the 3 that a failed batch gets in batchFailsWithoutToken.
        assertEquals("0", batch("MB004").getString("syn_status"));
        assertEquals(3, batch("MB004").getInt("total_bill_count"));
    }

    @Test
    void batchFailsWithoutToken() {
        // Same URLs and mappings but the wrong credentials, so the token request fails before any
        // page is read.
        batch("MB002", dataSource("wrong"));
        new AsynMigrationData("MB002").run();
        DynamicObject batch = batch("MB002");
        assertEquals("3", batch.getString("syn_status"));
        assertTrue(batch.getString("syn_log").contains("请求token信息报错"));
    }

    /** The scheduler downloads the batch's files; a missing file fails its bill, a later run retries it. */
    @Test
    void downloadsMigratedFilesAndRetries() throws Exception {
        new AsynMigrationData("MB001").run();
        // The scheduler downloads MB001's files in this call; M003 fails because c.jpg is absent.
        new DownMigrationFile().execute(RequestContext.get(), new HashMap<>());

        DynamicObject batch = batch("MB001");
        assertEquals("1", batch.getString("syn_status"));
        assertEquals("2", batch.getString("running_status"));
        assertEquals(2, batch.getInt("syned_bill_count"));
        Map<String, DynamicObject> bills = new HashMap<>();
        // Keyed by image number, which is unique among these bills, so each bill's status can be
        // checked.
        for (DynamicObject b : BusinessDataServiceHelper.load("bds_migration_bill", "*", null)) {
            bills.put(b.getString("image_no"), b);
        }
        assertEquals("2", bills.get("M001").getString("syn_status"));
        assertEquals("3", bills.get("M003").getString("syn_status"));
        assertEquals(1, bills.get("M003").getInt("retry_times"));
        DynamicObject file = BusinessDataServiceHelper.loadSingle("bds_file", new QFilter("billno", "=", "M002").toArray());
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(file.getString("file_url")));
        assertTrue(FileServiceFactory.getAttachmentFileService().exists(file.getString("snapshot_url")));
        assertEquals(file.getString("file_url"), file.getString("pdf_url"));
        assertEquals(64, file.getString("file_hash").length());
        // One downloaded file each for M001 and M002; the failed M003 is not counted.
        assertEquals(2, BusinessDataServiceHelper.loadSingle("bds_migration_statistics", (QFilter[]) null).getInt("file_count"));

        // An empty batch number is rejected with a message before any work is done.
        assertEquals("批次号为空", new DownMigrationFile().downloadFileByBatchNo(""));
        // Writing the missing file lets the retry of M003 succeed.
        image(files.resolve("M003/c.jpg"));
        // The call returns success while work goes on in pool threads, hence the wait of up to
        // 20000 ms before checking.
        assertEquals("success", new DownMigrationFile().downloadFileByBatchNo("MB001"));
        ThreadPools.awaitIdle(20000);
        assertEquals("2", batch("MB001").getString("syn_status"));
        DynamicObject m003 = BusinessDataServiceHelper.loadSingle("bds_file", new QFilter("billno", "=", "M003").toArray());
        assertEquals(m003.getString("file_url"), m003.getString("snapshot_url"), "a snapshot equal to the file reuses it");

        // re-pushing a finished bill keeps its downloaded files unless migration_file_all_down = 1, and the batch counts
        String before = BusinessDataServiceHelper.loadSingle("bds_file", new QFilter("billno", "=", "M001").toArray()).getString("file_url");
        DynamicObject ds = batch("MB001").getDynamicObject("data_source");
        // Pushes only M001 again, with the batch's own data source and null as the last argument.
        new DownMigrationFile().downloadFileByBatchNo("MB001", ds, Collections.singletonList("M001"), null);
        assertEquals(before, BusinessDataServiceHelper.loadSingle("bds_file", new QFilter("billno", "=", "M001").toArray()).getString("file_url"));
        TestHost.saveConfig("bds_config", "migration_file_all_down", "1");
        new DownMigrationFile().downloadFileByBatchNo("MB001", ds, Collections.singletonList("M001"), null);
        // A new URL shows the file was downloaded again once migration_file_all_down is 1.
        assertNotEquals(before, BusinessDataServiceHelper.loadSingle("bds_file", new QFilter("billno", "=", "M001").toArray()).getString("file_url"));
        // Repeated pushes of M001 must not count it again, so the total stays at three bills.
        assertEquals(3, batch("MB001").getInt("syned_bill_count"));
        assertEquals("2", batch("MB001").getString("syn_status"));

        // 无需同步影像的批次手动运行后不停在运行中，可再次运行
        batch("MB003", ds);
        assertEquals("success", new DownMigrationFile().downloadFileByBatchNo("MB003"));
        ThreadPools.awaitIdle(20000);
        assertEquals("success", new DownMigrationFile().downloadFileByBatchNo("MB003"));
        ThreadPools.awaitIdle(20000);
    }

    /**
     * Builds the source config: a token request with client credentials read back at
     * data.access_token, a page request with placeholders for token, page and date range, a file
     * request by file id, and the JSON paths to the bill list, its images and each image's file
     * and snapshot objects. It is saved so batches can reference it.
     */
    private DynamicObject dataSource(String secret) {
        DynamicObject ds = BusinessDataServiceHelper.newDynamicObject("bds_migration_source");
        ds.set("number", "SRC-" + secret);
        ds.set("token_request_url", base + "/token");
        ds.set("token_request_param", "{\"client_id\":\"bds\",\"client_secret\":\"" + secret + "\"}");
        ds.set("token_response_param", "data.access_token");
        ds.set("data_request_url", base + "/bill/page?access_token={token}");
        // The placeholders are filled for each request; scanStatusList asks the source for status
        // 2 only, which leaves out M009.
        ds.set("data_request_param", "{\"pageNo\":\"{pageNo}\",\"pageSize\":\"{pageSize}\",\"startTime\":\"{startDate}\",\"endTime\":\"{endDate}\",\"scanStatusList\":[\"2\"]}");
        ds.set("file_request_url", base + "/file?access_token={token}&fileid={fileid}");
        ds.set("bill_param", "data.records");
        ds.set("image_param", "images");
        ds.set("file_param", "file");
        ds.set("snapshot_param", "snapshot");
        ds.set("max_bill_count", 2);
        // Mapping levels: 1 reads the bill object, 2 an image entry, 3 the nested file or snapshot
        // object.
        DynamicObjectCollection mappings = ds.getDynamicObjectCollection("mapping_entity");
        mapping(mappings.addNew(), "1", "image_no", "imageNo", null, null);
        mapping(mappings.addNew(), "1", "billno", "billNo", null, null);
        mapping(mappings.addNew(), "1", "bill_type", "typeId", null, null);
        mapping(mappings.addNew(), "1", "submit_user_name", "applicant", null, null);
        mapping(mappings.addNew(), "1", "scan_time", "scanTime", null, null);
        mapping(mappings.addNew(), "2", "file_name", "fileName", null, null);
        // The value lists map by position: INV becomes invoice and ATT becomes attach.
        mapping(mappings.addNew(), "2", "file_type", "kind", "INV,ATT", "invoice,attach");
        mapping(mappings.addNew(), "2", "file_suffix", "ext", null, null);
        mapping(mappings.addNew(), "3", "file_url", "fileId", null, null);
        mapping(mappings.addNew(), "3", "file_size", "size", null, null);
        // snapshot_url also reads fileId, but from the snapshot object, so M001 keeps a_s.jpg.
        mapping(mappings.addNew(), "3", "snapshot_url", "fileId", null, null);
        return SaveServiceHelper.save(new DynamicObject[]{ds})[0];
    }

    /**
     * Fills one mapping row; both value lists are null where the source value is copied as it is,
     * as for billno.
     */
    private static void mapping(DynamicObject m, String level, String imageParam, String migrationParam, String migrationValues, String imageValues) {
        m.set("param_level", level);
        m.set("image_param_name", imageParam);
        m.set("migration_param_name", migrationParam);
        m.set("migration_param_value", migrationValues);
        m.set("image_param_value", imageValues);
    }

    /**
     * Saves a new batch in status 0 over a two-day range whose end day is inclusive, since M002
     * and M003 on that day are pulled.
     */
    private static void batch(String no, DynamicObject ds) {
        DynamicObject batch = BusinessDataServiceHelper.newDynamicObject("bds_migration_batch");
        batch.set("billno", no);
        batch.set("data_source", ds);
        batch.set("syn_status", "0");
        batch.set("running_status", "0");
        batch.set("syn_start", DateUtils.parseDate("yyyy-MM-dd", "2026-04-01"));
        batch.set("syn_end", DateUtils.parseDate("yyyy-MM-dd", "2026-04-02"));
        batch.set("modifytime", new java.util.Date());
        SaveServiceHelper.save(new DynamicObject[]{batch});
    }

    /**
     * Loads the batch fresh by number, so callers see values written by the tasks.
     */
    private static DynamicObject batch(String no) {
        return BusinessDataServiceHelper.loadSingle("bds_migration_batch", new QFilter("billno", "=", no).toArray());
    }

    /**
     * Saves one row in the source's bill table; scan_time and scan_status sit beside the JSON, and
     * M009 and M010 are left out only by these two columns.
     */
    private static void source(String imageNo, String scanTime, String status, String json) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(MigrationSource.BILLS);
        row.set("bill_json", json);
        row.set("scan_time", DateUtils.parseDate("yyyy-MM-dd HH:mm:ss", scanTime));
        row.set("scan_status", status);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    /**
     * Writes a 100 by 60 JPEG with one filled rectangle, creating its folder first.
     */
    private static void image(Path p) throws Exception {
        Files.createDirectories(p.getParent());
        BufferedImage img = new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB);
        img.createGraphics().fillRect(5, 5, 40, 20);
        ImageIO.write(img, "jpg", p.toFile());
    }
}
