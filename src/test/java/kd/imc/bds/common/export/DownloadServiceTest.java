/*
 * Tests three kinds of image export: merge into one PDF, merge per group and zip, or zip files as
 * they are. When close_download_center is 1 the results go straight into the temp file cache. By
 * default each call records a download task that DownloadCenterTask later completes. setUp stores
 * a JPEG, a two-page PDF and a Word document with a known sentence. temp reads synchronous results
 * and FileUtils.getAttachStream reads task results; pages and unzip turn the bytes into page
 * counts and ordered entries.
 */
package kd.imc.bds.common.export;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.expense.IImageExportService;
import kd.imc.bds.common.expense.RimFixture;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.FileUtils;

public class DownloadServiceTest {

    /**
     * File-service URLs of the three source files, stored afresh before each test.
     */
    private String jpg;
    private String pdf;
    private String docx;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.reset();
        // A 200x100 image with a filled rectangle, encoded as JPEG, so the merge has a real image
        // page.
        BufferedImage img = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        img.createGraphics().fillRect(20, 20, 60, 40);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        jpg = store("scan.jpg", out.toByteArray());
        // A new buffer for each file keeps the earlier file's bytes out of the next upload.
        out = new ByteArrayOutputStream();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.addPage(new PDPage());
            doc.save(out);
        }
        pdf = store("inv.pdf", out.toByteArray());
        out = new ByteArrayOutputStream();
        try (XWPFDocument doc = new XWPFDocument()) {
            // wordToPdf looks for this exact sentence in the converted PDF's text.
            doc.createParagraph().createRun().setText("Expense contract 2026");
            doc.write(out);
        }
        docx = store("contract.docx", out.toByteArray());
    }

    /** A Word file becomes a PDF through the file service preview; a missing one gives null. */
    @Test
    void wordToPdf() throws Exception {
        // covertWordToPdf0 returns a stream that PDFBox can load as a PDF, and the sentence must
        // survive the conversion.
        try (InputStream in = DownloadService.covertWordToPdf0(docx); PDDocument doc = PDDocument.load(in)) {
            assertTrue(new PDFTextStripper().getText(doc).contains("Expense contract 2026"));
        }
        assertNull(DownloadService.covertWordToPdf0("/nowhere/missing.docx"));
    }

    /** With close_download_center = 1: merge to one PDF, merge groups and zip, zip files. */
    @Test
    void synchronousExports() throws Exception {
        TestHost.saveConfig("bds_config", "close_download_center", "1");
        IDownloadService service = IDownloadService.newDownloadService();
        // The first element of the result is the merged file's key in the temp file cache, read
        // back through temp.
        String[] merged = service.mergeToPdfAndUpload(rows(), "all.pdf");
        FormView view = new FormView("bds_bill");
        // In synchronous mode openFileUrl opens that first element in the view.
        DownloadTaskService.openFileUrl(view, view, merged);
        assertEquals(Arrays.asList(merged[0]), view.getOpenedUrls());
        // Four pages: one for the image, two for the PDF (counted once although rows() lists it
        // twice) and one for the Word file.
        assertEquals(4, pages(temp(merged[0])), "image 1 + pdf 2 + word 1, the repeated pdf once");

        Map<String, JSONArray> groups = new LinkedHashMap<>();
        groups.put("A", rows());
        groups.put("B", JSONArray.parseArray("[{\"fileType\":\"2\",\"downloadUrl\":\"" + jpg + "\"}]"));
        // The LinkedHashMap keeps A before B. The zip entries follow that order and are named
        // 影像导出_ plus the group key plus .pdf.
        Map<String, byte[]> zip = unzip(temp(service.groupMergePdfAndZipAndUpload(groups, "groups.zip")[0]));
        assertEquals(Arrays.asList("影像导出_A.pdf", "影像导出_B.pdf"), new ArrayList<>(zip.keySet()));

        String[] scan = IImageFileDownloadService.getInstance().downloadScanFile(files(), "scan");
        // downloadScanFile names zip entries after each file's fileName field, not after the
        // stored source name.
        assertTrue(scan[0].contains("scan.zip"));
        assertEquals(Arrays.asList("a.jpg", "b.pdf"), new ArrayList<>(unzip(temp(scan[0])).keySet()));

        List<Map<String, String>> list = new ArrayList<>();
        list.add(entry(jpg, "IMG1", "p1.png"));
        // The missing file is left out instead of failing the download. Entries are foldered by
        // imageNo, and the JPEG given as p1.png is expected as p1.jpg.
        list.add(entry("/missing/file.jpg", "IMG1", "gone.jpg"));
        list.add(entry(pdf, "IMG2", "p2.pdf"));
        String url = IImageFileDownloadService.syncImageFileDownloadService(true).downloadTemp(list, "bills");
        assertEquals(Arrays.asList("IMG1/p1.jpg", "IMG2/p2.pdf"), new ArrayList<>(unzip(temp(url)).keySet()));
    }

    /** With the download centre (default): records, then DownloadCenterTask makes the files. */
    @Test
    void downloadCentreTaskMakesTheFiles() throws Exception {
        // No close_download_center row here, so each export call only records a task.
        FormView view = new FormView("bds_bill");
        String[] result = IDownloadService.newDownloadService().mergeToPdfAndUpload(rows(), "all.pdf");
        DownloadTaskService.openFileUrl(view, view, result);
        // With the download centre in use, openFileUrl opens nothing and shows a notice instead.
        assertTrue(view.getOpenedUrls().isEmpty());
        assertEquals("下载处理中，请稍后前往发票云-基础资料-发票数据下载页面获取结果", view.getNotices().get(0).getMessage());
        IImageFileDownloadService.getInstance().downloadScanFile(files(), "scan");
        Map<String, JSONArray> groups = new HashMap<>();
        groups.put("A", rows());
        // An empty file name fails at once: the URL slot is empty and the message is the second
        // element. No task is recorded, which keeps the total at five.
        String[] empty = new DownloadTaskService().groupMergePdfAndZipAndUpload(groups, "");
        assertArrayEquals(new String[]{"", "下载失败，文件名不能为空"}, empty);
        // openFileUrl shows that error message as the second notice.
        DownloadTaskService.openFileUrl(view, view, empty);
        assertEquals("下载失败，文件名不能为空", view.getNotices().get(1).getMessage());
        new DownloadTaskService().groupMergePdfAndZipAndUpload(groups, "groups.zip");
        // The type "6" row with an .xls URL records a task that is expected to end in handlestate
        // "3", while all.pdf ends in "2".
        new DownloadTaskService().mergeToPdfAndUpload(JSONArray.parseArray("[{\"fileType\":\"6\",\"downloadUrl\":\"/x.xls\"}]"), "bad.pdf");
        long billId = RimFixture.pushedBill("E70", "FM070", "S1");
        // getFileZip for the pushed bill records the fifth task, whose file name is the cover
        // number plus .zip.
        IImageExportService.getInstance().getFileZip(Collections.singletonList(new FileDownBean(billId)), null);

        // A single run of the task handles every recorded download.
        new DownloadCenterTask().execute(RequestContext.get(), new HashMap<>());

        Map<String, DynamicObject> tasks = new HashMap<>();
        for (DynamicObject t : BusinessDataServiceHelper.load("bds_download_task", "*", null)) {
            tasks.put(t.getString("filename"), t);
            // Each task points through downloadcenterid to a bdm_download_center row whose state
            // and URL must match its own.
            DynamicObject center = BusinessDataServiceHelper.loadSingle(t.getLong("downloadcenterid"), "bdm_download_center");
            assertEquals(t.getString("handlestate"), center.getString("handlestate"));
            assertEquals(t.getString("url"), center.getString("url"));
        }
        assertEquals(5, tasks.size());
        assertEquals(3, unzip(FileUtils.getAttachStream(tasks.get("FM070.zip").getString("url"))).size());
        assertEquals("2", tasks.get("all.pdf").getString("handlestate"));
        assertEquals(4, pages(FileUtils.getAttachStream(tasks.get("all.pdf").getString("url"))));
        assertEquals(Arrays.asList("a.jpg", "b.pdf"), new ArrayList<>(unzip(FileUtils.getAttachStream(tasks.get("scan.zip").getString("url"))).keySet()));
        assertTrue(tasks.get("scan.zip").getString("url").endsWith("/scan.zip"));
        // groups.zip holds one entry because only group A was given.
        assertEquals(1, unzip(FileUtils.getAttachStream(tasks.get("groups.zip").getString("url"))).size());
        assertEquals("3", tasks.get("bad.pdf").getString("handlestate"));
    }

    /**
     * The PDF is listed twice to show that a repeated file is merged once. Type "2" goes with the
     * JPEG, "1" with the PDF and "5" with the Word file.
     */
    private JSONArray rows() {
        JSONArray rows = new JSONArray();
        rows.add(row("2", jpg));
        rows.add(row("1", pdf));
        rows.add(row("1", pdf));
        rows.add(row("5", docx));
        return rows;
    }

    private JSONArray files() {
        JSONArray files = new JSONArray();
        files.add(new JSONObject().fluentPut("url", jpg).fluentPut("fileName", "a.jpg"));
        files.add(new JSONObject().fluentPut("url", pdf).fluentPut("fileName", "b.pdf"));
        return files;
    }

    private static JSONObject row(String fileType, String url) {
        return new JSONObject().fluentPut("fileType", fileType).fluentPut("downloadUrl", url);
    }

    private static Map<String, String> entry(String url, String imageNo, String fileName) {
        Map<String, String> m = new HashMap<>();
        m.put("url", url);
        m.put("imageNo", imageNo);
        m.put("fileName", fileName);
        return m;
    }

    /**
     * Uploads into the bds file directory for "test" and returns the stored URL the exports read
     * from.
     */
    private static String store(String name, byte[] bytes) {
        return FileUploadUtils.uploadBytes(FileUploadUtils.getBdsFileDir("test") + name, name, bytes);
    }

    /**
     * Synchronous exports return temp-cache keys, not file-service paths, so they are read from
     * the temp file cache.
     */
    private static InputStream temp(String url) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url);
    }

    private static int pages(InputStream in) throws Exception {
        try (PDDocument doc = PDDocument.load(in)) {
            return doc.getNumberOfPages();
        }
    }

    /**
     * Reads every entry fully into memory, keyed by entry name. The LinkedHashMap keeps zip order
     * so tests can compare key lists.
     */
    private static Map<String, byte[]> unzip(InputStream in) throws Exception {
        Map<String, byte[]> map = new LinkedHashMap<>();
        try (ZipInputStream zin = new ZipInputStream(in)) {
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; (n = zin.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                map.put(e.getName(), out.toByteArray());
            }
        }
        return map;
    }
}
