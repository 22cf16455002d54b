/*
 * Checks how the invoice, cover and attachment lists of a bill are assembled. The first test keeps
 * the default config, so a bill pushed by RimFixture is answered from rim data, including the
 * brief lists of RimQueryService. The second turns on sync_rim_invoice_json and
 * openBillInvoiceDedup before pushing the bill. Its invoices then carry type, download URL and
 * items, a dedup row flags S1, and covers gain a download URL and a fileid. A scanned train
 * invoice linked to S2 then shows ImageQueryService converting rows and hiding the rim invoice the
 * scan replaces.
 */
package kd.imc.bds.common.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.expense.RimFixture;

/** 单据的发票、封面附件清单（收票或本地票据）与行转换。 */
public class ExpenseQueryServiceTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    /**
     * Indexes results by serialNo so the assertions don't depend on array order; if two objects
     * share a serial, the later one wins.
     */
    private static Map<String, JSONObject> bySerial(JSONArray arr) {
        Map<String, JSONObject> map = new HashMap<>();
        for (int i = 0; i < arr.size(); i++) {
            map.put(arr.getJSONObject(i).getString("serialNo"), arr.getJSONObject(i));
        }
        return map;
    }

    @Test
    public void listsOfARimBillComeFromRim() throws Exception {
        // Pushes bill E50 with cover FM050 and invoices S1 and S2, and returns the bill id used by
        // every query below.
        long billId = RimFixture.pushedBill("E50", "FM050", "S1", "S2");
        Map<String, JSONObject> invoices = bySerial(ExpenseQueryService.getExpenseInvoice(billId));
        // The two invoices get different match statuses. S2 is tagged resource_rim and has
        // dedupFlag "0" because dedup is not switched on in this test.
        assertEquals("4", invoices.get("S1").getString("matchStatus"));
        assertEquals("2", invoices.get("S2").getString("matchStatus"));
        assertEquals("resource_rim", invoices.get("S2").getString("resource"));
        assertEquals("0", invoices.get("S2").getString("dedupFlag"));

        // 简表：非电票在前，电票在后；附件的签收状态转为匹配状态
        JSONArray brief = RimQueryService.queryInvoices(billId);
        assertEquals("S2", brief.getJSONObject(0).getString("serialNo"));
        assertEquals(InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode(), brief.getJSONObject(1).getLong("invoiceType"));
        JSONArray attachs = RimQueryService.queryAttachs(billId);
        assertEquals("receipt.png", attachs.getJSONObject(0).getString("fileName"));
        assertEquals("4", attachs.getJSONObject(0).getString("matchStatus"));

        // 调用方已有的封面不重复；收票附件带上本地文件的旋转角度
        JSONArray cover = new JSONArray();
        cover.add(new JSONObject().fluentPut("coverNo", "FM050"));
        JSONArray attachment = new JSONArray();
        ExpenseQueryService.queryCoverAndAttachFromExpense("E50", billId, cover, attachment);
        assertEquals(1, cover.size());
        assertEquals("AT-E50", attachment.getJSONObject(0).getString("serialNo"));
        assertEquals("0", attachment.getJSONObject(0).getString("rotationAngle"));
        assertEquals("4", attachment.getJSONObject(0).getString("type"));
        JSONArray none = new JSONArray();
        // An unknown bill number adds nothing to the cover array, even though billId points at a
        // real bill.
        ExpenseQueryService.queryCoverAndAttachFromExpense("E404", billId, none, new JSONArray());
        assertTrue(none.isEmpty());
    }

    @Test
    public void listsOfABdsBillDedupAndScannedInvoiceConversion() throws Exception {
        // Both switches are saved before the bill is pushed and queried.
        TestHost.saveConfig("bds_config", "sync_rim_invoice_json", "1");
        TestHost.saveConfig("bds_config", "openBillInvoiceDedup", "1");
        long billId = RimFixture.pushedBill("E51", "FM051", "S1", "S2");
        // A dedup row naming S1 on this bill turns S1's dedupFlag to "1", while S2 stays "0".
        RimFixture.save("bds_bill_inv_dedup", "billid", billId, "serial_no", "S1");
        Map<String, JSONObject> invoices = bySerial(ExpenseQueryService.getExpenseInvoice(billId));
        assertEquals("5", invoices.get("S2").getString("type"));
        assertEquals("/rim/invoice/S2.pdf", invoices.get("S2").getString("downloadUrl"));
        assertEquals("0.06", invoices.get("S2").getJSONArray("items").getJSONObject(0).getString("taxRate"));
        assertEquals("1", invoices.get("S1").getString("dedupFlag"));
        assertEquals("0", invoices.get("S2").getString("dedupFlag"));

        JSONArray cover = new JSONArray();
        JSONArray attachment = new JSONArray();
        ExpenseQueryService.queryCoverAndAttachFromExpense("E51", billId, cover, attachment);
        assertEquals("/rim/cover/FM051.pdf", cover.getJSONObject(0).getString("downloadUrl"));
        // On this path a cover's serialNo is the same value as its fileid.
        assertEquals(cover.getJSONObject(0).getString("fileid"), cover.getJSONObject(0).getString("serialNo"));
        assertEquals("receipt.png", attachment.getJSONObject(0).getString("attachName"));

        // 扫描的火车票：行转换补上别名与文件字段；与之关联的收票发票不再重复展示
        long fileId = RimFixture.save("bds_file", "billid", billId, "file_type", "invoice", "delete_status", "0",
                "file_url", "/scan/t1.jpg", "file_suffix", "jpg").getLong("id");
        // rim_serial_no S2 ties the scanned train invoice to rim invoice S2, and invoice_json_tag
        // supplies its type and seatGrade.
        RimFixture.save("bds_invoice", "fileid", fileId, "delete_status", "0", "serial_no", "T1", "rim_serial_no", "S2",
                "invoice_json_tag", "{\"invoiceType\":" + InputInvoiceTypeEnum.TRAIN_INVOICE.getCode() + ",\"seatGrade\":\"二等座\"}");
        // Conversion copies seatGrade into seat, the file's file_url into downloadUrl, and the
        // file id, as a string, into fileid.
        JSONObject train = ImageQueryService.getScanInvoice(billId).getJSONObject(0);
        assertEquals("二等座", train.getString("seat"));
        assertEquals("/scan/t1.jpg", train.getString("downloadUrl"));
        assertEquals(String.valueOf(fileId), train.getString("fileid"));
        // T1 replaces the rim invoice it is linked to, so S2 is hidden, while S1, which has no
        // scanned counterpart, is still listed.
        Map<String, JSONObject> shown = bySerial(ImageQueryService.queryInvoice(billId));
        assertTrue(shown.containsKey("T1") && shown.containsKey("S1"));
        assertTrue(!shown.containsKey("S2"));
        // After these calls exactly one bds_bill row has data_source "1".
        assertEquals(1, QueryServiceHelper.query("bds_bill", "id", new QFilter[]{new QFilter("data_source", "=", "1")}).size());
    }
}
