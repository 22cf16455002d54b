/*
 * Exercises the matching rules around bills and scanned invoices. It covers comparing an expected
 * invoice with a scanned one, one scan that fits invoices of two bills, keyword detection on
 * invoice fields and items, scheme and mode lookups, console operations, and the bill status and
 * image counts kept by RecognitionService. It borrows the fixture builders of MatchServiceTest, so
 * rows are saved into the TestHost store before the service reads them and are reloaded afterwards
 * to see what it wrote. Only TestHost.reset() runs before each test, so the file-type and
 * rim-notify settings that MatchServiceTest switches on stay at their defaults here.
 */
package kd.imc.bds.common.match;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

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
import kd.imc.bds.common.mode.AbstractScheme;
import kd.imc.bds.common.mode.ModeUtils;
import kd.imc.bds.common.mode.SchemeConfigUtils;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.service.scheme.BaseConfigService;

/** 规则、一票多单、关键字、方案与模式、运维台、单据状态与数量。 */
public class MatchRulesTest {

    /**
     * Scanned invoices carry this type code, while expected invoices carry the string 4 as their
     * type.
     */
    private static final Long PAPER = InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    @Test
    public void invoiceRulesCompareFieldsByType() {
        JSONObject exp = MatchServiceTest.invoice("044001", "1001", "100.00", "4");
        // Code and number agree, and 100 and 100.00 agree as amounts, so the result is 3. Across
        // these checks, 2 is the answer for no match.
        assertEquals("3", InvoiceRuleUtil.checkInvoiceDataIsSame(MatchServiceTest.invoice("044001", "1001", "100", PAPER), exp, false));
        // two of three fields are not enough, except in the C41 pass under the simple rule (on by default)
        JSONObject two = MatchServiceTest.invoice("044001", "1001", "99", PAPER);
        assertEquals("2", InvoiceRuleUtil.checkInvoiceDataIsSame(two, exp, false));
        assertEquals("3", InvoiceRuleUtil.checkInvoiceDataIsSame(two, exp, true));
        // Once invoice_match_rule is 1, the C41 pass with only two agreeing fields also gives 2.
        TestHost.saveConfig("bds_config", "invoice_match_rule", "1");
        assertEquals("2", InvoiceRuleUtil.checkInvoiceDataIsSame(two, exp, true));
        // configured fields: a threshold of matching fields and the same type
        List<String> fields = Arrays.asList("invoiceCode", "invoiceNo", "totalAmount");
        // The last argument is how many listed fields must agree. Code and number agree but the
        // amount differs (100.00 against 99), so a threshold of 2 gives 3 and a threshold of 3
        // gives 2.
        assertEquals("3", MatchServiceRuleConfigImp.checkMatchByConfig(exp, two, PAPER, fields, 2));
        assertEquals("2", MatchServiceRuleConfigImp.checkMatchByConfig(exp, two, PAPER, fields, 3));
        // Type 1 differs from the scan's PAPER type, so even a threshold of 1 fails; an empty
        // field list also gives 2.
        assertEquals("2", MatchServiceRuleConfigImp.checkMatchByConfig(exp, two, 1L, fields, 1));
        assertEquals("2", MatchServiceRuleConfigImp.checkMatchByConfig(exp, two, PAPER, Collections.emptyList(), 1));
    }

    @Test
    public void oneScanForSeveralBills() {
        // scan_upload_match on lets autoMatchForScan bind a scan to bills by match key.
        TestHost.saveConfig("bds_config", "scan_upload_match", "1");
        DynamicObject first = MatchServiceTest.bill("MD1");
        // The first bill is dated a minute back so the two bills have different creation times.
        first.set("createtime", new Date(System.currentTimeMillis() - 60000));
        MatchServiceTest.save(first);
        DynamicObject second = MatchServiceTest.bill("MD2");
        // Both expected invoices get match key 0440019009, code followed by number, which is the
        // key the scan carries.
        JSONObject inv = MatchServiceTest.invoice("044001", "9009", "90", "4");
        DynamicObject exp1 = MatchServiceTest.billInvoice(first, "R91", inv);
        DynamicObject exp2 = MatchServiceTest.billInvoice(second, "R92", inv);
        DynamicObject file = BusinessDataServiceHelper.newDynamicObject("bds_file");
        file.set("file_type", "invoice");
        file.set("delete_status", "0");
        MatchServiceTest.save(file);
        // The scan row has no billid, only its file, the shared match key and the PAPER type.
        DynamicObject scan = BusinessDataServiceHelper.newDynamicObject("bds_invoice");
        scan.set("fileid", file.getPkValue());
        scan.set("serial_no", "B9");
        scan.set("match_key", "0440019009");
        scan.set("invoice_type_id", PAPER);
        scan.set("invoice_json_tag", MatchServiceTest.invoice("044001", "9009", "90", PAPER).toJSONString());
        MatchServiceTest.save(scan);

        JSONArray ret = MatchService.autoMatchForScan(Collections.singletonList(file.getLong("id")),
                Collections.singletonList(scan.getLong("id")), false, false);
        // One entry per bill whose invoice fits, so two entries mark the file as reported under
        // several bills.
        assertEquals(2, ret.size());
        assertTrue(MatchService.checkFileIsMultiReport(ret));

        JSONArray selected = new JSONArray();
        // An empty id list is refused with a message. With both expected ids, the message is empty
        // and selected receives both results.
        String msg = MatchService.scanMultiReport(new ArrayList<>(), ret, selected);
        assertTrue(msg.contains("至少要绑定一条单据"), msg);
        msg = MatchService.scanMultiReport(Arrays.asList(exp1.getLong("id"), exp2.getLong("id")), ret, selected);
        assertEquals("", msg);
        assertEquals(2, selected.size());
        // Each bill gets its own copy of the scan. The bds_invoice row named by the expected row's
        // bds_serial_no carries that bill's id, and so does the file it points to.
        for (DynamicObject exp : new DynamicObject[]{exp1, exp2}) {
            DynamicObject e = MatchServiceTest.reload(exp);
            assertEquals("3", e.getString("match_status"));
            DynamicObject copy = BusinessDataServiceHelper.load("bds_invoice", "billid,fileid",
                    new QFilter[]{new QFilter("serial_no", "=", e.getString("bds_serial_no"))})[0];
            assertEquals(exp.getLong("billid"), copy.getLong("billid"));
            assertEquals(exp.getLong("billid"), MatchServiceTest.reload(
                    BusinessDataServiceHelper.loadSingle(copy.getLong("fileid"), "bds_file")).getLong("billid"));
        }
        // The original scan row no longer exists once the copies are made.
        assertNull(BusinessDataServiceHelper.loadSingle("bds_invoice", "id",
                new QFilter[]{new QFilter("id", "=", scan.getLong("id"))}));
    }

    @Test
    public void keywordsHitInvoiceFieldsAndItems() {
        // An active rule (billstatus A) for the PAPER type lists field and word pairs, and one
        // field may appear in several rows.
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bds_keyword_detec_config");
        rule.set("billstatus", "A");
        rule.set("level", 1);
        rule.getDynamicObjectCollection("invoicetype").addNew().set("fbasedataid", PAPER);
        String[][] rows = {{"remark", "礼品"}, {"remark", "购物卡"}, {"goodsName", "烟"}, {"salerName", "酒店"}};
        for (String[] r : rows) {
            DynamicObject e = rule.getDynamicObjectCollection("entryentity").addNew();
            e.set("invoicefield", r[0]);
            e.set("textvalues", r[1]);
        }
        MatchServiceTest.save(rule);
        JSONObject inv = new JSONObject();
        inv.put("invoice_type", PAPER);
        // Both remark words occur in the remark and the goods word occurs in both items, but
        // salerName holds none of its words. Two hits come back, one per field in rule order, and
        // the goods word is listed once although two items contain it.
        inv.put("remark", "礼品购物卡");
        inv.put("salerName", "某公司");
        inv.put("items", JSONArray.parseArray("[{\"goodsName\":\"香烟\"},{\"goodsName\":\"卷烟\"}]"));
        List<String> hits = KeyWordMatchService.getKeyWordMatchResult(inv);
        assertEquals(Arrays.asList("发票备注包含关键字：[\"礼品\",\"购物卡\"]", "商品名称包含关键字：[\"烟\"]"), hits);
        // A type the rule does not cover, or no type at all, gives null rather than an empty list.
        inv.put("invoice_type", 1L);
        assertNull(KeyWordMatchService.getKeyWordMatchResult(inv));
        inv.remove("invoice_type");
        assertNull(KeyWordMatchService.getKeyWordMatchResult(inv));
    }

    @Test
    public void schemeFromBillOrDefaultAndModeRules() {
        DynamicObject bill = MatchServiceTest.bill("MS1");
        // A bill without scheme_config_tag gets the default scheme, which auto-submits once
        // signing finishes and accepts sign status 7.
        AbstractScheme def = SchemeConfigUtils.getSchemeConfig(bill.getLong("id"));
        assertTrue(def.isDefScheme());
        assertTrue(def.signFinishAutoSubmit());
        assertTrue(def.submitSignStatus("7"));
        JSONObject basis = new JSONObject();
        basis.put("apply_rule", "basis");
        // apply_rule basis in the bill's scheme_config_tag selects BasisScheme, found here by
        // image number.
        bill.set("scheme_config_tag", basis.toJSONString());
        MatchServiceTest.save(bill);
        AbstractScheme scheme = SchemeConfigUtils.getSchemeConfigByImageNo("MS1");
        assertEquals("BasisScheme", scheme.getClass().getSimpleName());
        assertFalse(scheme.isDefScheme());
        // Empty arguments give a MatchScheme.
        assertEquals("MatchScheme", SchemeConfigUtils.findSchemeConfig("", "").getClass().getSimpleName());

        assertTrue(ModeUtils.electricNeedMatch("3"));
        assertFalse(ModeUtils.electricNeedMatch("1"));
        // getNeedSignBill with 1 as the second argument yields handleStatus 7 for 2 and signFlag 1
        // for 3.
        assertEquals("7", ModeUtils.getNeedSignBill(2, "1").getString("handleStatus"));
        assertEquals("1", ModeUtils.getNeedSignBill(3, "1").getString("signFlag"));
        assertTrue(ModeUtils.getSyncMode("0"));
        // For the image number NONE, the duplicate-submit setting reads 0.
        assertEquals("0", ModeUtils.getAllowDuplicateSubmit("NONE"));
    }

    @Test
    public void consoleResetsMigrationBatchAndCaches() {
        // A batch and one of its bills are saved at running status 3, and the bill has five
        // retries and syn_status 2.
        DynamicObject batch = BusinessDataServiceHelper.newDynamicObject("bds_migration_batch");
        batch.set("billno", "MB01");
        batch.set("running_status", "3");
        DynamicObject mig = BusinessDataServiceHelper.newDynamicObject("bds_migration_bill");
        mig.set("migration_batch_no", "MB01");
        mig.set("image_no", "I1");
        mig.set("retry_times", 5);
        mig.set("running_status", "3");
        mig.set("syn_status", "2");
        SaveServiceHelper.save(new DynamicObject[]{batch, mig});
        BaseConfigService console = new BaseConfigService();
        // opera takes an operation name and a JSON argument string; for this operation, batchNo
        // and imageNo pick the rows.
        console.opera("newMigrationBatchInit", "{\"batchNo\":\"MB01\",\"imageNo\":\"I1\"}");
        DynamicObject m = MatchServiceTest.reload(mig);
        // Retries go back to 0, the bill's status leaves 3, and the batch takes the same status as
        // its bill.
        assertEquals(0, m.getInt("retry_times"));
        assertFalse("3".equals(m.getString("running_status")));
        assertEquals(m.getString("running_status"), MatchServiceTest.reload(batch).getString("running_status"));

        // The cache operations address a key inside the region named by ly. getCache returns the
        // stored value, and null after removeCache.
        console.opera("putCache", "{\"ly\":\"imc_bds\",\"key\":\"k1\",\"val\":\"v1\"}");
        assertEquals("v1", console.opera("getCache", "{\"ly\":\"imc_bds\",\"key\":\"k1\"}"));
        console.opera("removeCache", "{\"ly\":\"imc_bds\",\"key\":\"k1\"}");
        assertNull(console.opera("getCache", "{\"ly\":\"imc_bds\",\"key\":\"k1\"}"));
        // An operation name opera does not know, with null arguments, returns an empty string
        // rather than throwing.
        assertEquals("", console.opera("unknown", null));
    }

    @Test
    public void billStatusAndImageCounts() {
        DynamicObject bill = MatchServiceTest.bill("MS2");
        long billId = bill.getLong("id");
        MatchServiceTest.billInvoice(bill, "R21", MatchServiceTest.invoice("1", "21", "1", "4"));
        DynamicObject scan = MatchServiceTest.scanInvoice(bill, "B21", MatchServiceTest.invoice("1", "21", "1", PAPER));
        // The scanned invoice is detached from the bill with billid 0, and its file gets
        // deal_status 4 and two pages.
        scan.set("billid", 0L);
        MatchServiceTest.save(scan);
        DynamicObject failed = BusinessDataServiceHelper.loadSingle(scan.getLong("fileid"), "bds_file");
        failed.set("deal_status", "4");
        failed.set("pagenum", 2);
        MatchServiceTest.save(failed);

        // Moves the bill to image status 4 at scan spot 7 and returns the one bill. It also sets
        // handle_status 2 and the rescan user, and puts the bill's id back on the detached invoice
        // row.
        List<DynamicObject> bills = RecognitionService.updateBillStatus(Collections.singletonList(billId), "4", 7L);
        assertEquals(1, bills.size());
        DynamicObject b = MatchServiceTest.reload(bill);
        assertEquals("4", b.getString("image_status"));
        assertEquals("2", b.getString("handle_status"));
        assertEquals(7L, b.getLong("scan_spot"));
        assertEquals("10001", b.getString("rescan_user_id"));
        assertEquals(billId, MatchServiceTest.reload(scan).getLong("billid"));

        // Recounting with true sets one invoice needing sign and one waiting, and puts
        // handle_status back to 5.
        RecognitionService.updateImageCount(billId, true);
        b = MatchServiceTest.reload(bill);
        assertEquals("1", b.getString("need_sign_count"));
        assertEquals("1", b.getString("wait_sign_count"));
        assertEquals("5", b.getString("handle_status"));
        assertTrue(b.getInt("image_count") >= 1);

        // The number is SCAN followed by eight and then seven digits, and two calls in a row give
        // different numbers.
        String num = RecognitionService.getBillFileNum();
        assertTrue(num.matches("SCAN\\d{8}\\d{7}"), num);
        assertFalse(num.equals(RecognitionService.getBillFileNum()));

        // pages of one invoice are merged under its first file
        DynamicObject invObj = BusinessDataServiceHelper.newDynamicObject("bds_invoice");
        invObj.set("invoice_code", "044001");
        invObj.set("invoice_no", "777");
        // invoice_type is set to a reference row built by FileCollectSubmitTest.ref. The invoice
        // is reloaded after save so the merge reads it as stored.
        invObj.set("invoice_type", kd.imc.bds.common.collect.service.FileCollectSubmitTest.ref("bd_invoicetype", PAPER));
        MatchServiceTest.save(invObj);
        invObj = BusinessDataServiceHelper.loadSingle(invObj.getPkValue(), "bds_invoice");
        JSONObject last = new JSONObject();
        DynamicObject p1 = BusinessDataServiceHelper.newDynamicObject("bds_file");
        DynamicObject p2 = BusinessDataServiceHelper.newDynamicObject("bds_file");
        DynamicObject p3 = BusinessDataServiceHelper.newDynamicObject("bds_file");
        MatchServiceTest.save(p1);
        MatchServiceTest.save(p2);
        MatchServiceTest.save(p3);
        // All three files are merged with the same invoice and the same last object, in order. The
        // first keeps file_parentid 0 and the other two take its id.
        for (DynamicObject p : new DynamicObject[]{p1, p2, p3}) {
            assertTrue(RecognitionService.mergeInvoice(invObj, last, p));
        }
        assertEquals(0L, p1.getLong("file_parentid"));
        assertEquals(p1.getLong("id"), p2.getLong("file_parentid"));
        assertEquals(p1.getLong("id"), p3.getLong("file_parentid"));
    }
}
