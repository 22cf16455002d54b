/*
 * Runs RecognitionService over bds_file rows saved as pending uploads. The asynchronous batch call
 * stores each file's type, bill number and deal status and keeps a per-batch count with a one-time
 * error message. With checkFlag on, the synchronous call also verifies invoices. analysis parses a
 * PDF straight from its path. A detail tag with recognitionType "1" sends a file through document
 * analysis and saves it as an overseas invoice. An OFD that can't be converted raises KDException.
 */
package kd.imc.bds.common.recognition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.collect.service.CollectFixtures;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 识别（recognitionCheckAsync -> recognitionCheck0）、计数、rim analysis 与 checkNew、海外文件的文档解析。
 */
class RecognitionJobsTest {

    @BeforeEach
    void setUp() {
        TestHost.reset();
        CollectFixtures.outside();
    }

    /**
     * QR codes are drawn 420 by 320 and other formats 420 by 120, and each image is stored as
     * f.png.
     */
    static String png(String text, BarcodeFormat format) throws Exception {
        int h = format == BarcodeFormat.QR_CODE ? 320 : 120;
        return CollectFixtures.store(CollectFixtures.png(CollectFixtures.code(text, format, 420, h)), "f.png");
    }

    /**
     * Saves a file row that looks like a pending invoice upload: deal_status "2", not deleted,
     * page 1, snapshot fields pointing at the same file, a hash built from the URL and an optional
     * detail tag. Returns the new id.
     */
    private long file(String url, String suffix, String detailTag) {
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject("bds_file");
        f.set("file_url", url);
        f.set("file_name", "f." + suffix);
        f.set("snapshot_url", url);
        f.set("snapshot_name", "f." + suffix);
        f.set("file_suffix", suffix);
        f.set("file_type", "invoice");
        f.set("deal_status", "2");
        f.set("delete_status", "0");
        f.set("pageno", 1);
        f.set("file_hash", "hash-" + url);
        f.set("file_detail_tag", detailTag);
        SaveServiceHelper.save(new DynamicObject[]{f});
        return f.getLong("id");
    }

    /**
     * Reads the whole row back so the assertions see what the job wrote.
     */
    private DynamicObject row(long id) {
        return QueryServiceHelper.queryOne("bds_file", "*", new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void asyncRecognitionSortsFilesAndCounts() throws Exception {
        // Five files: an invoice QR, a cover barcode, a blank image, a docx at a missing path and
        // a png at a missing path.
        long invoice = file(png(CollectFixtures.INVOICE_QR, BarcodeFormat.QR_CODE), "png", null);
        long cover = file(png("FM-0001", BarcodeFormat.CODE_128), "png", null);
        long blank = file(CollectFixtures.store(CollectFixtures.png(new BufferedImage(120, 80, BufferedImage.TYPE_INT_RGB)), "b.png"), "png", null);
        long word = file("/nowhere/f.docx", "docx", null);
        long missing = file("/nowhere/gone.png", "png", null);
        RecognitionService.recognitionCheckAsync(Arrays.asList(invoice, cover, blank, word, missing), "b-rec", false);
        // Waits up to 60 seconds for the pool to go idle; without this wait the asynchronous job
        // would race the assertions.
        ThreadPools.awaitIdle(60000);

        assertEquals("5", row(invoice).getString("deal_status"));
        assertEquals("invoice", row(invoice).getString("file_type"));
        // The recognized invoice gets a bds_invoice row linked by fileid, holding the number read
        // from the QR.
        assertEquals("24442000000012345678", QueryServiceHelper.queryOne("bds_invoice", "invoice_no",
                new QFilter[]{new QFilter("fileid", "=", invoice)}).getString("invoice_no"));
        assertEquals("cover", row(cover).getString("file_type"));
        assertEquals("FM-0001", row(cover).getString("billno"));
        assertEquals("attach", row(blank).getString("file_type"));
        // The docx is classified attach without being read and also ends at "5", while the missing
        // png ends at "4".
        assertEquals("attach", row(word).getString("file_type"));
        assertEquals("5", row(word).getString("deal_status"));
        assertEquals("4", row(missing).getString("deal_status"));
        JSONObject count = RecognitionService.getRecogCount("b-rec");
        // The count includes every submitted file, failures too, and the error message from the
        // failed file starts with the recognition prefix.
        assertEquals(5, count.getIntValue("count"));
        assertTrue(count.getString("errMsg").startsWith("[影像识别]"), count.toJSONString());
        // errMsg 只交给一个调用方
        assertNull(RecognitionService.getRecogCount("b-rec").getString("errMsg"));
    }

    @Test
    void checkFlagAnalysisAndCheck() throws Exception {
        // With checkFlag on, the synchronous call also verifies the invoice, and checkStatus "1"
        // is written into its invoice_json_tag.
        TestHost.saveConfig("bds_config", "checkFlag", "1");
        long invoice = file(png(CollectFixtures.INVOICE_QR, BarcodeFormat.QR_CODE), "png", null);
        RecognitionService.recognitionCheck(Arrays.asList(invoice), "b-chk");
        JSONObject json = JSONObject.parseObject(QueryServiceHelper.queryOne("bds_invoice", "invoice_json_tag",
                new QFilter[]{new QFilter("fileid", "=", invoice)}).getString("invoice_json_tag"));
        assertEquals("1", json.getString("checkStatus"));

        // PDF 发票解析（及查验）
        byte[] pdf = CollectFixtures.pdf(CollectFixtures.code(CollectFixtures.INVOICE_QR, BarcodeFormat.QR_CODE, 300, 300));
        // analysis returns an array of parsed invoices for a PDF that holds an invoice QR, each
        // already verified.
        JSONArray parsed = RecognitionService.analysis(CollectFixtures.store(pdf, "e.pdf"));
        assertEquals("24442000000012345678", parsed.getJSONObject(0).getString("invoiceNo"));
        assertEquals("1", parsed.getJSONObject(0).getString("checkStatus"));
        byte[] notInvoice = CollectFixtures.pdf(CollectFixtures.code("FM-1", BarcodeFormat.CODE_128, 300, 100));
        // A PDF holding only a cover barcode gives null, not an empty array.
        assertNull(RecognitionService.analysis(CollectFixtures.store(notInvoice, "c.pdf")));
        // 查验要素不全：无数据
        JSONObject other = new JSONObject();
        other.put("invoiceType", InputInvoiceTypeEnum.OTHER_INVOICE.getCode());
        assertNull(RecognitionService.check(other));
    }

    @Test
    void overseasFilesGoThroughDocumentAnalyze() throws Exception {
        JSONObject doc = new JSONObject();
        doc.put("docType", "invoice");
        doc.put("invoiceNumber", "INV-2024-77");
        doc.put("invoiceDate", "2024-03-01");
        doc.put("totalAmount", "330");
        doc.put("currency", "JPY");
        doc.put("sellerName", "Sample Shop");
        // The detail tag sends this file to document analysis, which reads the document JSON
        // carried in the QR.
        long overseas = file(png(doc.toJSONString(), BarcodeFormat.QR_CODE), "png", "{\"recognitionType\":\"1\"}");
        RecognitionService.recognitionCheck(Arrays.asList(overseas), "b-os");
        DynamicObject inv = QueryServiceHelper.queryOne("bds_invoice", "invoice_no,invoice_type,saler_name",
                new QFilter[]{new QFilter("fileid", "=", overseas)});
        assertEquals("INV-2024-77", inv.getString("invoice_no"));
        // The result is saved with the overseas invoice type and the seller name from the
        // document.
        assertEquals(InputInvoiceTypeEnum.OVERSEA_INVOICE.getCode().longValue(), inv.getLong("invoice_type"));
        assertEquals("Sample Shop", inv.getString("saler_name"));
    }

    @Test
    void ofdConversionFailureIsReported() {
        String notOfd = CollectFixtures.store("plain".getBytes(), "x.ofd");
        // Bytes that aren't OFD make ofdConvert throw KDException rather than return.
        assertThrows(KDException.class, () -> RecognitionService.ofdConvert(notOfd, "/tmp/x", "x.ofd", "h"));
    }
}
