/*
 * Covers the bill-side matching flow: automatic matching of a bill's expected invoices against its
 * scanned ones, and the sign-off of the bill and of the rim_invoice rows that follows. It also
 * covers binding and unbinding by hand with their error codes, and matching scans to bills by
 * match key on upload. The static builders save rows in the shape the ERP push and recognition
 * leave them, and MatchRulesTest shares them. Every test starts from TestHost.reset() with
 * closeMatchRuleByFileTypeConfig and signNotifyRim switched on, so signing writes to rim unless a
 * test turns that off.
 */
package kd.imc.bds.common.match;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;
import kd.imc.bds.common.service.match.MatchResultService;

/** 自动匹配、按票签收、手工绑定解绑、一票多单、签收数与 rim 签收。 */
public class MatchServiceTest {

    private static final Long PAPER = InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();

    @BeforeEach
    public void setUp() {
        TestHost.reset();
        TestHost.saveConfig("bds_config", "closeMatchRuleByFileTypeConfig", "1");
        // With signNotifyRim at 1, signing writes sign_status to the rim_invoice row, which
        // rimSign reads back.
        TestHost.saveConfig("bds_config", "signNotifyRim", "1");
    }

    /**
     * Returns the same object, so builders can save and hand it back in one step; callers read its
     * id after this save.
     */
    static DynamicObject save(DynamicObject o) {
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    /**
     * Creates a bill at image_status 2 and handle_status 5 with sign_flag and image_mode 1; the
     * matching tests start from this state.
     */
    static DynamicObject bill(String imageNo) {
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        b.set("image_no", imageNo);
        b.set("image_status", "2");
        b.set("handle_status", "5");
        b.set("data_source", "1");
        b.set("sign_flag", "1");
        b.set("image_mode", "1");
        b.set("org_id", 100000L);
        b.set("createtime", new Date());
        return save(b);
    }

    /**
     * Builds invoice JSON with the keys the rules compare. type is an Object because expected
     * invoices pass the string 4 and scans pass the PAPER code.
     */
    static JSONObject invoice(String code, String no, String amount, Object type) {
        JSONObject j = new JSONObject();
        j.put("invoiceCode", code);
        j.put("invoiceNo", no);
        j.put("totalAmount", amount);
        j.put("invoiceType", type);
        return j;
    }

    /** A bill invoice as the ERP push leaves it, plus rim's own row of that invoice. */
    static DynamicObject billInvoice(DynamicObject bill, String serialNo, JSONObject inv) {
        DynamicObject rim = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        rim.set("serial_no", serialNo);
        save(rim);
        DynamicObject i = BusinessDataServiceHelper.newDynamicObject("bds_bill_invoice");
        i.set("billid", bill.getPkValue());
        i.set("serial_no", serialNo);
        i.set("invoice_type", PAPER);
        // match_status 2 is also the value an unbind restores. match_key is the code followed by
        // the number, the key autoMatchForScan looks up.
        i.set("match_status", "2");
        i.set("can_invoice_sign", "1");
        i.set("match_key", inv.getString("invoiceCode") + inv.getString("invoiceNo"));
        i.set("invoice_json_tag", inv.toJSONString());
        return save(i);
    }

    /** A recognised invoice file of the bill with its invoice row, as submit and recognition leave them. */
    static DynamicObject scanInvoice(DynamicObject bill, String serialNo, JSONObject inv) {
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject("bds_file");
        f.set("billid", bill.getPkValue());
        f.set("billno", bill.getString("image_no"));
        f.set("file_type", "invoice");
        f.set("delete_status", "0");
        // file_parentid 0 makes this file a top-level page, and the invoice row gets the same
        // code-plus-number match key as billInvoice.
        f.set("file_parentid", 0L);
        save(f);
        DynamicObject i = BusinessDataServiceHelper.newDynamicObject("bds_invoice");
        i.set("fileid", f.getPkValue());
        i.set("billid", bill.getPkValue());
        i.set("serial_no", serialNo);
        i.set("delete_status", "0");
        i.set("invoice_code", inv.getString("invoiceCode"));
        i.set("invoice_no", inv.getString("invoiceNo"));
        i.set("match_key", inv.getString("invoiceCode") + inv.getString("invoiceNo"));
        i.set("invoice_json_tag", inv.toJSONString());
        return save(i);
    }

    /**
     * Loads a fresh copy by primary key and entity name, so assertions see what the service saved
     * rather than the caller's object.
     */
    static DynamicObject reload(DynamicObject o) {
        return BusinessDataServiceHelper.loadSingle(o.getPkValue(), o.getDataEntityType().getName());
    }

    /**
     * Reads the sign_status of the first rim_invoice with that serial number; indexing the empty
     * result throws when no row exists.
     */
    static String rimSign(String serialNo) {
        return BusinessDataServiceHelper.load("rim_invoice", "sign_status",
                new QFilter[]{new QFilter("serial_no", "=", serialNo)})[0].getString("sign_status");
    }

    @Test
    public void autoMatchSignsBillAndNotifiesRim() {
        DynamicObject bill = bill("MA1");
        DynamicObject exp = billInvoice(bill, "R1", invoice("044001", "1001", "100.00", "4"));
        // Code and number agree, and 100 equals 100.00 as an amount, so the pair matches.
        DynamicObject scan = scanInvoice(bill, "B1", invoice("044001", "1001", "100", PAPER));

        MatchService.autoMatchByRule(bill.getLong("id"), false);

        // A match links both sides: the expected row records the scan's serial number and the scan
        // records rim's.
        assertEquals("3", reload(exp).getString("match_status"));
        assertEquals("B1", reload(exp).getString("bds_serial_no"));
        assertEquals("R1", reload(scan).getString("rim_serial_no"));
        DynamicObject b = reload(bill);
        // With its only invoice signed, the bill moves to handle_status 7 and image_status 9.
        assertEquals("7", b.getString("handle_status"));
        assertEquals("9", b.getString("image_status"));
        assertEquals("1", rimSign("R1"));
        // The sign counts are 1, 1, 0 for this bill and all zeros for an image number with no
        // bill.
        assertArrayEquals(new int[]{1, 1, 0}, MatchService.getSignCount("MA1"));
        assertArrayEquals(new int[]{0, 0, 0}, MatchService.getSignCount("NONE"));
        // The match result the viewer reads
        JSONObject counts = MatchResultService.getScanInvoiceAndAttachCount(bill.getLong("id"));
        assertEquals(1, counts.getIntValue("invoiceCount"));
        assertEquals(0, counts.getIntValue("attachCount"));
        JSONArray result = new MatchResultService().queryMatchInvoiceResult(bill.getLong("id"));
        assertEquals(1, result.size());
        assertEquals("3", result.getJSONObject(0).getString("matchStatus"));
        assertEquals("B1", result.getJSONObject(0).getString("bdsSerialNo"));
        assertEquals("1001", result.getJSONObject(0).getString("invoiceNo"));
    }

    @Test
    public void autoMatchFailsOnDifferentInvoiceOrMissingScans() {
        DynamicObject bill = bill("MA2");
        DynamicObject exp = billInvoice(bill, "R2", invoice("044001", "2002", "100.00", "4"));
        // The scan differs in number and amount, so nothing matches. The bill goes to handle 6 and
        // image 5 with a reason, and the expected row moves from 2 to 1.
        scanInvoice(bill, "B2", invoice("044001", "9999", "300", PAPER));
        MatchService.autoMatchByRule(bill.getLong("id"), false);
        assertEquals("6", reload(bill).getString("handle_status"));
        assertEquals("5", reload(bill).getString("image_status"));
        assertEquals("存在发票未签收", reload(bill).getString("sign_fail_detail"));
        assertEquals("1", reload(exp).getString("match_status"));

        DynamicObject empty = bill("MA3");
        // A bill with an expected invoice but no scans fails with a reason of its own.
        billInvoice(empty, "R3", invoice("044001", "3003", "1", "4"));
        MatchService.autoMatchByRule(empty.getLong("id"), false);
        assertEquals("影像发票数据为空", reload(empty).getString("sign_fail_detail"));

        // with no invoices and no count check a bill is ready at once
        DynamicObject none = bill("MA4");
        // The no-invoice bill ends at image_status 18 and handle_status 8.
        MatchService.batchAutoMatch(Collections.singletonList(none.getLong("id")), false);
        assertEquals("18", reload(none).getString("image_status"));
        assertEquals("8", reload(none).getString("handle_status"));
    }

    @Test
    public void bindAndUnbindByHand() {
        DynamicObject bill = bill("MB1");
        long billId = bill.getLong("id");
        DynamicObject exp = billInvoice(bill, "R5", invoice("044001", "5005", "50", "4"));
        DynamicObject scan = scanInvoice(bill, "B5", invoice("044001", "5006", "51", PAPER));

        // Binding R5 to B5 by hand succeeds although number and amount differ. The reply carries
        // 0000 and handleStatus 7, and rim is signed.
        JSONObject ret = MatchService.updateMatchStatus(billId, "R5", "B5", "3", "1", "1", false);
        assertEquals("0000", ret.getString("errcode"));
        assertEquals("7", ret.getJSONObject("data").getString("handleStatus"));
        assertEquals("B5", reload(exp).getString("bds_serial_no"));
        assertEquals("3", reload(scan).getString("match_status"));
        assertEquals("1", rimSign("R5"));

        // Unbinding with a scan serial that was never bound gives 0004.
        assertEquals("0004", MatchService.updateMatchStatus(billId, "R5", "BX", "2", "1", "0", false).getString("errcode"));
        // This overload takes one more flag; with it false the reply carries no handleStatus. The
        // unbind also resets the expected row to 2, clears the scan's rim serial and unsigns rim.
        ret = MatchService.updateMatchStatus(billId, "R5", "B5", "2", "1", "0", false, false);
        assertEquals("0000", ret.getString("errcode"));
        assertFalse(ret.getJSONObject("data").containsKey("handleStatus"));
        assertEquals("2", reload(exp).getString("match_status"));
        assertEquals(null, reload(scan).getString("rim_serial_no"));
        assertEquals("0", rimSign("R5"));
        // Unbinding the same pair a second time gives 0004. An empty expected serial gives 0001,
        // an unknown expected serial 0002, and an unknown scan serial 0003.
        assertEquals("0004", MatchService.updateMatchStatus(billId, "R5", "B5", "2", "1", "0", false).getString("errcode"));
        assertEquals("0001", MatchService.updateMatchStatus(billId, "", "B5", "3", "1", "1", false).getString("errcode"));
        assertEquals("0002", MatchService.updateMatchStatus(billId, "RX", "B5", "3", "1", "1", false).getString("errcode"));
        assertEquals("0003", MatchService.updateMatchStatus(billId, "R5", "BX", "3", "1", "1", false).getString("errcode"));

        // After the unbind, recomputing finds the invoice unsigned, returns handle status 6 and
        // records the reason.
        assertEquals("6", MatchService.updateImageHandleStatus(billId, false));
        assertEquals("存在发票未签收", reload(bill).getString("sign_fail_detail"));
    }

    @Test
    public void scanUploadSignsByMatchKey() {
        TestHost.saveConfig("bds_config", "scan_upload_match", "1");
        DynamicObject bill = bill("MC1");
        DynamicObject exp = billInvoice(bill, "R7", invoice("044001", "7007", "70", "4"));
        DynamicObject scan = scanInvoice(bill, "B7", invoice("044001", "7007", "70", PAPER));
        // The stray scan's key 0440018008 matches no expected invoice of the bill.
        DynamicObject stray = scanInvoice(bill, "B8", invoice("044001", "8008", "80", PAPER));
        long fileId = scan.getLong("fileid");

        JSONArray ret = MatchService.autoMatchForScan(Arrays.asList(fileId, stray.getLong("fileid")),
                Arrays.asList(scan.getLong("id"), stray.getLong("id")), true, true);
        // Only the matched scan is returned, with its bill's image number and rim serial. The
        // stray stays at 2 and loses its bill id.
        assertEquals(1, ret.size());
        assertEquals("MC1", ret.getJSONObject(0).getString("imageNo"));
        assertEquals("R7", ret.getJSONObject(0).getString("rimSerialNo"));
        assertEquals("3", reload(exp).getString("match_status"));
        assertEquals("B7", reload(exp).getString("bds_serial_no"));
        assertEquals("2", reload(stray).getString("match_status"));
        assertEquals(0L, reload(stray).getLong("billid"));
        assertEquals("1", rimSign("R7"));
        assertFalse(MatchService.checkFileIsMultiReport(ret));

        // Once scan_upload_match is off, the same scan gives an empty result.
        TestHost.saveConfig("bds_config", "scan_upload_match", "0");
        assertTrue(MatchService.autoMatchForScan(Collections.singletonList(fileId),
                Collections.singletonList(scan.getLong("id")), true, true).isEmpty());
        TestHost.saveConfig("bds_config", "signNotifyRim", "0");
        // With notify off, signToRim returns true even for a serial with no rim row. With it on,
        // that serial or an empty list gives false.
        assertTrue(MatchService.signToRim(Collections.singletonList("RX")));
        TestHost.saveConfig("bds_config", "signNotifyRim", "1");
        assertFalse(MatchService.signToRim(Collections.singletonList("RX")));
        assertFalse(MatchService.signToRim(Collections.emptyList()));
    }
}
