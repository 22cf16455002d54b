/*
 * Checks image export through IImageExportService, whose getFileZip returns a string array read
 * here as download URL, error message and status message. With close_download_center set to "1",
 * getInstance returns ImageExportService, which builds the zip at once; otherwise it returns
 * DownloadTaskService, which records a download task and a download-centre row. unzip fetches the
 * archive from the returned URL and reads it into an ordered map of entry names to bytes.
 */
package kd.imc.bds.common.expense;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.expense.bean.FileDownBean;
import kd.imc.bds.common.export.DownloadTaskService;
import kd.imc.bds.common.utils.FileUtils;

/** 单据影像打包下载（同步与下载中心）。 */
public class ImageExportServiceTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    private static Map<String, byte[]> unzip(String url) throws IOException {
        // Keeps entries in archive order so the list assert below checks ordering too.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (InputStream in = new URL(url).openStream(); ZipInputStream zip = new ZipInputStream(in)) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                entries.put(e.getName(), FileUtils.getByte(zip));
            }
        }
        return entries;
    }

    @Test
    public void getFileZipPacksCoverInvoicesAndAttachments() throws Exception {
        // Must be saved before getInstance, which picks the implementation from this flag.
        TestHost.saveConfig("bds_config", "close_download_center", "1");
        long billId = RimFixture.pushedBill("E60", "FM060", "S1");
        IImageExportService service = IImageExportService.getInstance();
        assertTrue(service instanceof ImageExportService);

        String[] ret = service.getFileZip(Collections.singletonList(new FileDownBean(billId)), null);
        // An empty error slot means success; with a null file name the zip is named after the
        // image number.
        assertEquals("", ret[1]);
        assertTrue(ret[0].endsWith("FM060.zip"), ret[0]);
        Map<String, byte[]> entries = unzip(ret[0]);
        // Entries are named image number, position and source name: cover first, then invoice S1,
        // then the attachment.
        assertEquals(Arrays.asList("FM060_1_FM060.pdf", "FM060_2_S1.pdf", "FM060_3_receipt.png"), Arrays.asList(entries.keySet().toArray()));
        // The invoice entry must match the stored file byte for byte.
        assertArrayEquals(FileUtils.getByte(FileUtils.getAttachStream("/rim/invoice/S1.pdf")), entries.get("FM060_2_S1.pdf"));

        // 按影像号、单据类型与来源定位单据
        ret = service.getFileZip(Collections.singletonList(new FileDownBean("FM060", "er_daily", "rim")), "mine");
        assertEquals(entries.keySet(), unzip(ret[0]).keySet());
        // A given name ("mine") replaces the image number in the zip name.
        assertTrue(ret[0].endsWith("mine.zip"), ret[0]);
        // 多张单据：按影像号分目录，找不到的单据略过
        long other = RimFixture.pushedBill("E61", "FM061", "S2");
        // Bill 404 does not exist and is skipped rather than failing the whole export.
        ret = service.getFileZip(Arrays.asList(new FileDownBean(billId), new FileDownBean(other), new FileDownBean(404L)), null);
        assertTrue(unzip(ret[0]).keySet().containsAll(Arrays.asList("FM060/FM060_1_FM060.pdf", "FM061/FM061_1_FM061.pdf")));
    }

    @Test
    public void downloadCentreRecordsATaskAndMissingBillsAreRefused() throws Exception {
        long billId = RimFixture.pushedBill("E62", "FM062", "S1");
        IImageExportService service = IImageExportService.getInstance();
        assertTrue(service instanceof DownloadTaskService);
        String[] ret = service.getFileZip(Collections.singletonList(new FileDownBean(billId)), null);
        // No URL yet; the third slot carries the in-progress message.
        assertEquals("", ret[0]);
        assertTrue(ret[2].startsWith("下载处理中"));
        DynamicObject task = QueryServiceHelper.queryOne("bds_download_task", "filename,down_task_type,task_param_tag,downloadcenterid", null);
        assertEquals("FM062.zip", task.getString("filename"));
        assertEquals("3", task.getString("down_task_type"));
        // The task parameters carry the bill id, and the task points at a saved download-centre
        // row.
        assertTrue(task.getString("task_param_tag").contains(String.valueOf(billId)));
        assertTrue(QueryServiceHelper.exists("bdm_download_center", task.getLong("downloadcenterid")));

        assertEquals("导出失败,单据不存在", service.getFileZip(Collections.singletonList(new FileDownBean(404L)), null)[1]);
        assertEquals("导出失败,单据不存在",
                service.getFileZip(Collections.singletonList(new FileDownBean("NOPE", "er_daily", "rim")), null)[1]);
        // An empty list and a null list are refused with different messages.
        assertEquals("下载失败，请求参数不能为空", service.getFileZip(Collections.emptyList(), null)[1]);
        assertEquals("导出失败,请求参数为空", IImageExportService.syncIImageExportService(true).getFileZip(null, null)[1]);
    }
}
