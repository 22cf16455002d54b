/*
 * Drives FileCollectService.addFile, both directly and through FileCollectTask.call, with PNG,
 * PDF, OFD and suffix-less uploads. Each test then reads the bds_file and bds_invoice rows and the
 * per-batch recognition count. Every test starts from TestHost.reset, and all but the first
 * configure the recognition service with CollectFixtures.outside. addFile hands recognition to
 * pool threads, so tests wait for idle pools before querying.
 */
package kd.imc.bds.common.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BarcodeFormat;

import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.recognition.RecognitionService;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * addFile（也经 FileCollectTask.call）——PDF 拆页、OFD 转换、分类、去重、bds_file 入库、启动识别。
 */
class FileCollectAddFileTest {

    @BeforeEach
    void setUp() {
        TestHost.reset();
    }

    @Test
    void addFileSplitsClassifiesAndRecognises() throws Exception {
        // The collect example returns one text line per page plus a count line. It is expected to
        // find a cover page with the fixture cover number, then an invoice page, and two
        // recognitions.
        List<String> lines = kd.imc.bds.common.Example.collectExample();
        assertEquals("第1页 type=cover, 封面编号=" + CollectFixtures.COVER_NO + ", 发票=无", lines.get(0));
        assertEquals("第2页 type=invoice, 封面编号=null, 发票=24442000000012345678 100.00", lines.get(1));
        assertEquals("识别计数=2", lines.get(2));
    }

    @Test
    void taskUploadDropsPagesAlreadyOnThePage() throws Exception {
        CollectFixtures.outside();
        // 不拆分的两页发票 PDF：按第一页判为发票，每页一行，hash 为整份文件的
        byte[] qr = CollectFixtures.png(CollectFixtures.code(CollectFixtures.INVOICE_QR, BarcodeFormat.QR_CODE, 300, 300));
        // Page two carries a different invoice number. The assertion on the second row therefore
        // shows that each page is recognised on its own, even though the file is classified by
        // page one.
        byte[] pdf = CollectFixtures.pdf(javax.imageio.ImageIO.read(new java.io.ByteArrayInputStream(qr)),
                CollectFixtures.code("01,32,,24442000000099990000,10.00,20240301,,1A", BarcodeFormat.QR_CODE, 300, 300));
        FileCollectService service = new FileCollectService("p-dup");
        // Among the arguments after the batch id is the page id "p-dup", which pageFiles reads
        // back.
        new FileCollectTask(Collections.singletonList(CollectFixtures.upload(CollectFixtures.store(pdf, "a.pdf"), "a.pdf", 1L)), "b1",
                service, 0L, 0L, false, false, "1", false, "p-dup", Boolean.FALSE, null).call();
        ThreadPools.awaitIdle(60000);
        DynamicObjectCollection rows = CollectFixtures.pageFiles("p-dup");
        assertEquals(2, rows.size());
        assertEquals("24442000000099990000", CollectFixtures.invoiceOf(rows.get(1).getLong("id")).getString("invoice_no"));
        // 同一内容再次上传（另存一份）：按 hash + 页码判重，不再入库
        new FileCollectTask(Collections.singletonList(CollectFixtures.upload(CollectFixtures.store(pdf, "a-copy.pdf"), "a-copy.pdf", 2L)), "b2",
                service, 0L, 0L, false, false, "1", false, "p-dup", Boolean.FALSE, null).call();
        ThreadPools.awaitIdle(60000);
        // The copy has a new path but the same bytes, so both pages match on hash and page number.
        // No rows are added, and the repeat count is 2, one per page.
        assertEquals(2, CollectFixtures.pageFiles("p-dup").size());
        assertEquals(2, service.getRepeatCount());
    }

    @Test
    void imagesAndOfdAreClassifiedAndRecognised() throws Exception {
        CollectFixtures.outside();
        String page = "p-img";
        String invoicePng = CollectFixtures.store(CollectFixtures.png(CollectFixtures.code(CollectFixtures.INVOICE_QR, BarcodeFormat.QR_CODE, 360, 360)), "inv.png");
        String blankPng = CollectFixtures.store(CollectFixtures.png(new java.awt.image.BufferedImage(200, 120, java.awt.image.BufferedImage.TYPE_INT_RGB)), "note.png");
        String ofd = CollectFixtures.store(CollectFixtures.ofd(CollectFixtures.code("01,32,,24442000000087654321,58.50,20240220,,77AA", BarcodeFormat.QR_CODE, 360, 360)), "e-invoice.ofd");
        // The files get sequences 1 to 3, so pageFiles returns them in this order.
        new FileCollectService(page).addFile(java.util.Arrays.asList(CollectFixtures.upload(invoicePng, "inv.png", 1L),
                CollectFixtures.upload(blankPng, "note.png", 2L), CollectFixtures.upload(ofd, "e-invoice.ofd", 3L)),
                "b-img", 0L, 0L, false, false, "1", page, Boolean.FALSE, null, "");
        ThreadPools.awaitIdle(60000);
        DynamicObjectCollection rows = CollectFixtures.pageFiles(page);
        assertEquals(3, rows.size());
        assertEquals("invoice", rows.get(0).getString("file_type"));
        assertEquals("24442000000012345678", CollectFixtures.invoiceOf(rows.get(0).getLong("id")).getString("invoice_no"));
        assertEquals("attach", rows.get(1).getString("file_type"));
        // The blank PNG has no code, so it becomes an attachment with deal status "5".
        assertEquals("5", rows.get(1).getString("deal_status"));
        DynamicObject ofdRow = rows.get(2);
        assertEquals("invoice", ofdRow.getString("file_type"));
        // The OFD row gets a jpg snapshot, and its QR code is recognised like an image's.
        assertTrue(ofdRow.getString("snapshot_url").endsWith(".jpg"));
        DynamicObject ofdInvoice = CollectFixtures.invoiceOf(ofdRow.getLong("id"));
        assertNotNull(ofdInvoice);
        assertEquals("24442000000087654321", ofdInvoice.getString("invoice_no"));
        // The recognition count is 3, one per uploaded file, including the attachment.
        assertEquals(3, RecognitionService.getRecogCount("b-img").getIntValue("count"));
    }

    @Test
    void fileWithoutSuffixIsRefusedAndNothingSaved() throws Exception {
        CollectFixtures.outside();
        // The file is stored under the name "scan", which has no suffix.
        String url = CollectFixtures.store(CollectFixtures.png(CollectFixtures.code(CollectFixtures.INVOICE_QR, BarcodeFormat.QR_CODE, 300, 300)), "scan");
        FileCollectService service = new FileCollectService("p-err");
        service.addFile(Collections.singletonList(CollectFixtures.upload(url, "scan", 1L)), "b-err", 0L, 0L, false, false,
                "1", "p-err", Boolean.FALSE, null, "");
        // The refusal is recorded in the upload fail cache and no row is saved. The file still
        // counts once toward the batch's recognition count.
        assertTrue(service.getUploadFailCache().length() > 0, service.getUploadFailCache());
        assertEquals(0, CollectFixtures.pageFiles("p-err").size());
        assertEquals(1, RecognitionService.getRecogCount("b-err").getIntValue("count"));
    }
}
