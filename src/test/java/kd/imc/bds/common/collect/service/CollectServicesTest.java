/*
 * Exercises the collect services against stored files: scanner control data and scanner uploads,
 * deduction-copy batches and their repeat marks, saving recognised invoices, bill logs, and image
 * compression. setUp resets the host, sets the client path the scanner upload URL is built from,
 * and configures the recognition service. Recognition runs on thread pools, so tests wait with
 * ThreadPools.awaitIdle before reading rows.
 */
package kd.imc.bds.common.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;

import java.awt.image.BufferedImage;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.recognition.impl.RimRecognitionServiceImpl;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 扫描仪控制、抵扣联批次、识别结果入库与单据日志、图片压缩。
 */
class CollectServicesTest {

    private RequestContext ctx;

    @BeforeEach
    void setUp() {
        ctx = TestHost.reset();
        ctx.setClientFullContextPath("http://host/ierp/");
        CollectFixtures.outside();
    }

    /**
     * Stores a 300x300 QR code PNG for the given text and returns its file service path.
     */
    private String invoicePng(String qr) throws Exception {
        return CollectFixtures.store(CollectFixtures.png(CollectFixtures.code(qr, BarcodeFormat.QR_CODE, 300, 300)), "inv.png");
    }

    @Test
    void scannerControlDataReachesTheViewAndScansAreCollected() throws Exception {
        FormView view = new FormView("bds_scan");
        CustomControl control = view.addControl(new CustomControl("scanner"));
        TestHost.saveConfig("bds_config", "scanner_config", "{\"resolution\":\"300\"}");
        // init builds its upload URL by appending attachment/upload.do to the client path set in
        // setUp. It also copies the resolution from the saved scanner_config into the control
        // data.
        ScannerService.init(control, view.getPageId(), false);
        JSONObject init = (JSONObject) control.getData();
        assertEquals("init", init.getString("init"));
        assertEquals("http://host/ierp/attachment/upload.do", init.getString("uploadUrl"));
        assertEquals("300", init.getString("resolution"));
        assertEquals("rq", init.getString("scannerType"));
        // A scan call replaces the control data with the operation name and the duplex flag.
        ScannerService.scanner(control, view.getPageId(), "scan", true);
        JSONObject scan = (JSONObject) control.getData();
        assertEquals("scan", scan.getString("operate"));
        assertEquals(Boolean.TRUE, scan.getBoolean("ifDuplexEnabled"));

        AbstractFormPlugin plugin = new AbstractFormPlugin();
        plugin.setView(view);
        // scannerFail is expected to show the description from its JSON argument as a notice on
        // the view.
        ScannerService.scannerFail(plugin, "{\"description\":\"卡纸\"}");
        assertTrue(view.getNotices().toString().contains("卡纸"));

        // 扫描仪上传成功：文件进入页面并识别
        JSONObject event = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("url", invoicePng(CollectFixtures.INVOICE_QR));
        data.put("name", "scan_1.png");
        data.put("index", 1);
        data.put("uploadTimeStamp", "1700000000000");
        event.put("data", data);
        FileCollectService service = new FileCollectService(view.getPageId());
        // The upload event carries the stored URL, the name and index 1. Once recognition
        // finishes, the page holds one row with page number 1 and the invoice number from the QR
        // text.
        ScannerService.scannerSuccess(plugin, event.toJSONString(), "b-scan", 0L, 0L, false, false, "1", service,
                "collect", null, false, false);
        // Recognition runs on a pool thread. Waiting up to 60 seconds for idle pools keeps the row
        // queries below from racing it.
        ThreadPools.awaitIdle(60000);
        List<DynamicObject> rows = CollectFixtures.pageFiles(view.getPageId());
        assertEquals(1, rows.size());
        assertEquals(1, rows.get(0).getInt("pageno"));
        assertEquals("24442000000012345678", CollectFixtures.invoiceOf(rows.get(0).getLong("id")).getString("invoice_no"));
    }

    @Test
    void deductionCopyBatchesAreRecognisedAndRepeatsMarked() throws Exception {
        DklCollectService dkl = new DklCollectService(new PageCache("p-dkl"));
        String url = invoicePng(CollectFixtures.INVOICE_QR);
        for (int i = 0; i < 2; i++) {
            // Batch numbers come out as "1" and then "2", which the assertions below read back.
            String batch = dkl.getBatchNoIncr();
            JSONObject bill = new JSONObject();
            bill.put(DklCollectService.BATCH_RECOG_STATUS, DklCollectService.RECOG_STATUS_1);
            dkl.putDklBill(batch, bill);
            JSONObject file = new JSONObject();
            file.put("url", url);
            // Both batches get the same file, so their invoices are identical and the later repeat
            // check finds them.
            dkl.syncRecognitionThread("p-dkl", batch, Collections.singletonList(file));
        }
        ThreadPools.awaitIdle(60000);
        JSONArray first = dkl.getDklInvoice("1");
        assertEquals(1, first.size());
        assertEquals(DklCollectService.RECOG_STATUS_2, first.getJSONObject(0).getString(DklCollectService.INVOICE_REC_ST));
        assertEquals(DklCollectService.RECOG_STATUS_2, dkl.getDklBill("1").getString(DklCollectService.BATCH_RECOG_STATUS));

        // After the refresh, batch 1 is marked as repeated and its invoice carries " 2-1", meaning
        // batch 2, invoice 1. analyseRepeatPosition renders that position as a readable message.
        dkl.refreshRepeatStatus();
        assertEquals(DklCollectService.REPEAT_STATUS_1, dkl.getDklBill("1").getString(DklCollectService.BATCH_REPEAT_STATUS));
        assertEquals(" 2-1", dkl.getDklInvoice("1").getJSONObject(0).getString(DklCollectService.INVOICE_RP));
        assertEquals("与第2批次的第1张发票重复；", DklCollectService.analyseRepeatPosition(" 2-1"));

        // 没有发票二维码的文件：识别为其他票，记为识别失败
        JSONObject other = new JSONObject();
        // A blank image has no code to read, so recognitionByRim is expected to give its single
        // result status 3.
        other.put("url", CollectFixtures.store(CollectFixtures.png(new BufferedImage(100, 60, BufferedImage.TYPE_INT_RGB)), "blank.png"));
        List<kd.imc.bds.common.model.dklscanner.DklInvoice> none = DklCollectService.recognitionByRim(DklCollectService.getFileInfo(other));
        assertEquals(DklCollectService.RECOG_STATUS_3, none.get(0).getRecSt());
    }

    @Test
    void recognisedInvoicesAreSavedAndBillLogsWritten() throws Exception {
        JSONObject rec = RimRecognitionServiceImpl.recognitionCheck(invoicePng(CollectFixtures.INVOICE_QR), "inv.png", "h", 1, "1");
        JSONArray invoices = rec.getJSONArray("data");
        // 没有日期的火车票不影响同批其他发票入库
        JSONObject train = new JSONObject();
        train.put("invoiceType", InputInvoiceTypeEnum.TRAIN_INVOICE.getCode());
        train.put("sequenceNo", "E123");
        train.put("trainNum", "G1");
        invoices.add(train);
        Map<Long, JSONArray> saves = new HashMap<>();
        saves.put(11L, invoices);
        // Key 11 is the file id, and both invoices are saved against it. Ids return in input
        // order, so index 0 is the QR invoice and index 1 the train ticket.
        List<Long> ids = new InvoiceSaveService().saves(saves);
        assertEquals(2, ids.size());
        DynamicObject inv = QueryServiceHelper.queryOne("bds_invoice", "*", new QFilter[]{new QFilter("id", "=", ids.get(0))});
        assertEquals("24442000000012345678", inv.getString("invoice_no"));
        assertEquals(0, new BigDecimal("100.00").compareTo(inv.getBigDecimal("total_amount")));
        assertEquals(11L, inv.getLong("fileid"));
        // The saved match_key is expected to contain the invoice number.
        assertTrue(inv.getString("match_key").contains("24442000000012345678"));
        DynamicObject trainRow = QueryServiceHelper.queryOne("bds_invoice", "*", new QFilter[]{new QFilter("id", "=", ids.get(1))});
        assertEquals("E123", trainRow.getString("invoice_no"));
        // For a train ticket, the sequence number lands in invoice_no and the train number in
        // invoice_code.
        assertEquals("G1", trainRow.getString("invoice_code"));
        // Two calls with the same input give different serial numbers, so the result does not
        // depend only on the invoice and the file id.
        assertNotEquals(InvoiceSaveService.getSerialNo(train, 11L), InvoiceSaveService.getSerialNo(train, 11L));

        JSONObject global = new JSONObject();
        JSONObject basic = new JSONObject();
        basic.put("docType", "receipt");
        basic.put("invoiceNumber", "R-7");
        JSONObject header = new JSONObject();
        header.put("basic", basic);
        JSONObject item = new JSONObject();
        item.put("header", header);
        global.put("data", new JSONArray(Collections.singletonList(item)));
        // A global result whose basic docType is receipt converts to the oversea receipt type,
        // with invoiceNumber copied into invoiceNo.
        JSONObject converted = InvoiceSaveService.globalCovertToInvoiceData(global).getJSONArray("data").getJSONObject(0);
        assertEquals(InputInvoiceTypeEnum.OVERSEA_RECEIPT.getCode(), converted.getLong("invoiceType"));
        assertEquals("R-7", converted.getString("invoiceNo"));

        BillLogService logs = new BillLogService();
        DynamicObject bill = kd.bos.servicehelper.BusinessDataServiceHelper.newDynamicObject("bds_bill");
        bill.set("id", 5L);
        bill.set("image_status", "2");
        logs.insertOprateLog(bill, "submit", "1");
        // A null bill writes no log, which the single-row count below confirms.
        logs.insertOprateLog(null, "submit", "1");
        DynamicObject log = QueryServiceHelper.queryOne("bds_bill_log", "*", new QFilter[]{new QFilter("billid", "=", 5L)});
        // current_status comes from the bill's image_status and prev_status from the argument.
        // creater is the user id set by TestHost.reset.
        assertEquals("2", log.getString("current_status"));
        assertEquals("1", log.getString("prev_status"));
        assertEquals("10001", log.getString("creater"));
        assertEquals(1, QueryServiceHelper.query("bds_bill_log", "id", new QFilter[0]).size());
    }

    @Test
    void compressStoresATenthSizedCopy() throws Exception {
        String path = CollectFixtures.store(CollectFixtures.png(new BufferedImage(1000, 600, BufferedImage.TYPE_INT_RGB)), "big.png");
        // The copy is scaled to a tenth on each side, so 1000x600 becomes 100x60. It is stored
        // under the original name with _compress before the suffix.
        String small = ImageCompressService.getInstance().compress(path, "big.png");
        assertTrue(small.endsWith("big_compress.png"), small);
        BufferedImage img = ImageIO.read(FileServiceFactory.getAttachmentFileService().getInputStream(small));
        assertEquals(100, img.getWidth());
        assertEquals(60, img.getHeight());
        // A path with no file behind it yields an empty string instead of an exception.
        assertEquals("", ImageCompressService.getInstance().compress("/no/such.png", "such.png"));
    }
}
