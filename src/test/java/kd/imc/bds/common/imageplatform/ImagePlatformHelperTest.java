/*
 * Drives ImagePlatformHelper.pushStatusToImagePlatform through each target a bill can reach: no
 * call-back resource, an EAS system config, a config naming a custom class, and a K2 config with a
 * cover-number rule. For each push it checks the returned status string, the records left on the
 * receiving side and the rows in bds_commit_erp_log. Helpers save bills and configs into the
 * TestHost store before a push reads them, so each case saves its data first and pushes after. A
 * last test reads inner tax numbers either from EAS or from a config parameter row.
 */
package kd.imc.bds.common.imageplatform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.imageplatform.impl.ImagePlatformEASServiceImpl;
import kd.imc.bds.common.match.MatchService;
import kd.imc.bds.common.query.ImageQueryService;
import kd.imc.bds.common.utils.CacheHelper;
import standin.Eas;
import standin.K2;
import standin.task.ImageService;

/** 推送影像平台（共享、EAS、K2、自定义类）与推送日志，EAS 内部交易税号。 */
public class ImagePlatformHelperTest {

    /**
     * Besides the host data, this drops the cached EAS session and the cached inner-invoice
     * setting; without that, a session logged in by one test or a tax list read under one setting
     * would be reused by the next.
     */
    @BeforeEach
    public void setUp() {
        TestHost.reset();
        CacheHelper.remove("easSessionCache");
        CacheHelper.remove("bdsInnerInvoiceDealSetKey");
    }

    /**
     * Saves a bds_bill with the given image number, status and call_back_resource. billno is "BX-"
     * plus the image number, so E1 becomes BX-E1, the bill_no the EAS assertion expects. A null
     * callBack leaves the bill with no resource.
     */
    private static DynamicObject bill(String imageNo, String status, String callBack) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        bill.set("image_no", imageNo);
        bill.set("billno", "BX-" + imageNo);
        bill.set("image_status", status);
        bill.set("handle_status", "5");
        bill.set("image_count", 3);
        bill.set("image_page", 3L);
        bill.set("call_back_resource", callBack);
        bill.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /**
     * Saves an enabled bds_bill_sys_config. Its bill_sys picks the platform kind, and its
     * bill_sys_resource is the value a bill's call_back_resource names. The tests use 1 with
     * EAS_A, 3 with OTHER_A and 4 with K2.
     */
    private static DynamicObject sysConfig(String billSys, String resource) {
        DynamicObject c = BusinessDataServiceHelper.newDynamicObject("bds_bill_sys_config");
        c.set("enable", "1");
        c.set("bill_sys", billSys);
        c.set("bill_sys_resource", resource);
        SaveServiceHelper.save(new DynamicObject[]{c});
        return c;
    }

    /**
     * Adds connection settings to an EAS config and saves it a second time. The port is whatever
     * Eas.register() returns, on the local address.
     */
    private static void easConfig() {
        DynamicObject c = sysConfig("1", "EAS_A");
        c.set("ip", "http://127.0.0.1");
        c.set("port", String.valueOf(Eas.register().port()));
        c.set("username", "user");
        c.set("password", "secret");
        c.set("datacenterid", "dc01");
        c.set("language", "l2");
        c.set("dbtype", "0");
        SaveServiceHelper.save(new DynamicObject[]{c});
    }

    /**
     * The param map carries only imageNo. The second argument is the status the bill is leaving,
     * and the tests compare the status string the helper returns.
     */
    private static String push(String imageNo, String prevStatus) {
        Map<String, Object> param = new HashMap<>();
        param.put("imageNo", imageNo);
        return ImagePlatformHelper.pushStatusToImagePlatform(param, prevStatus);
    }

    /**
     * Loads the push log rows for one image number. manualPushAndNotReadyNotice counts these rows
     * at its end.
     */
    private static DynamicObject[] logs(String imageNo) {
        return BusinessDataServiceHelper.load("bds_commit_erp_log", "method,erp_name,push_result,result_tag",
                new QFilter[]{new QFilter("image_no", "=", imageNo)});
    }

    @Test
    public void pushRoutesBySourceAndLogsEachCall() {
        // no call-back resource: the shared-service centre, logged with its result
        bill("S1", "9", null);
        // From status 9 the push answers 10, ImageService holds state 1 for S1, and the log row
        // stores push_result 1.
        assertEquals("10", push("S1", "9"));
        assertEquals("1", ImageService.stateOf("S1"));
        assertEquals("1", logs("S1")[0].getString("push_result"));

        // EAS: login, then imageReady with the session
        easConfig();
        bill("E1", "4", "EAS_A");
        // A successful EAS push from status 4 answers 15 and leaves an eas_image row under the
        // bill number rather than the image number.
        assertEquals("15", push("E1", "4"));
        DynamicObject eas = BusinessDataServiceHelper.load("eas_image", "bill_no,state", new QFilter[0])[0];
        assertEquals("BX-E1", eas.getString("bill_no"));
        // One session row from the login plus one image row make two; a second login or a
        // duplicate image row would break the sum.
        assertEquals(2, BusinessDataServiceHelper.load("eas_session", "id", new QFilter[0]).length
                + BusinessDataServiceHelper.load("eas_image", "id", new QFilter[0]).length);

        // a rescan with push_erp_update updates the state; EAS refuses an image it never had
        TestHost.saveConfig("bds_config", "push_erp_update", "1");
        // With push_erp_update on, a push from status 3 for an image EAS already holds changes
        // that row's state to 2 instead of adding a row.
        assertEquals("15", push("E1", "3"));
        assertEquals("2", BusinessDataServiceHelper.load("eas_image", "state", new QFilter[0])[0].getString("state"));
        // E2 was never pushed to EAS, so the push answers 16 and its log row records push_result
        // 0.
        bill("E2", "3", "EAS_A");
        assertEquals("16", push("E2", "3"));
        assertEquals("0", logs("E2")[0].getString("push_result"));

        // a custom class from config: the project's default implementation answers failure
        DynamicObject other = sysConfig("3", "OTHER_A");
        // custom_class is read from the config row, so the push goes through that class rather
        // than a built-in platform.
        other.set("custom_class", "kd.imc.bds.common.service.impl.ImageCallBackErpServiceImpl");
        SaveServiceHelper.save(new DynamicObject[]{other});
        bill("O1", "22", "OTHER_A");
        // From status 22 the push answers 21.
        assertEquals("21", push("O1", "22"));

        // submit_erp_success short-cuts every platform
        TestHost.saveConfig("bds_config", "submit_erp_success", "1");
        // With submit_erp_success set, an image number that has no bill still answers 10 from
        // status 9.
        assertEquals("10", push("NONE", "9"));
        // A param map without imageNo gives back the previous status unchanged.
        assertEquals("9", ImagePlatformHelper.pushStatusToImagePlatform(new HashMap<>(), "9"));
    }

    @Test
    public void k2CoverNumbersGoToSharedCentreAndK2() {
        // The K2 config carries the URL returned by K2.register(), and its example value K2RULE
        // links it to the bds_cover_config rule saved with the same example.
        DynamicObject k2 = sysConfig("4", "K2");
        k2.set("sys_url", K2.register());
        k2.set("example", "K2RULE");
        SaveServiceHelper.save(new DynamicObject[]{k2});
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bds_cover_config");
        rule.set("example", "K2RULE");
        // The rule's entries are ordered by seq: type 1 with content K2, then type 2 with length
        // 4. The image number K20001 is the content K2 followed by four more characters.
        DynamicObject entry = rule.getDynamicObjectCollection("entryentity").addNew();
        entry.set("type", "1");
        entry.set("content", "K2");
        entry.set("seq", 1);
        DynamicObject entry2 = rule.getDynamicObjectCollection("entryentity").addNew();
        entry2.set("type", "2");
        entry2.set("length", 4);
        entry2.set("seq", 2);
        SaveServiceHelper.save(new DynamicObject[]{rule});
        // The k2_document row ties K20001 to a company name, and a bos_org with that same name is
        // saved for the push to find.
        DynamicObject doc = BusinessDataServiceHelper.newDynamicObject("k2_document");
        doc.set("document_number", "K20001");
        doc.set("company_name", "华东公司");
        SaveServiceHelper.save(new DynamicObject[]{doc});
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("name", "华东公司");
        SaveServiceHelper.save(new DynamicObject[]{org});
        // The bill has no call-back resource, yet the push below also writes a k2_notice for it.
        DynamicObject bill = bill("K20001", "2", null);

        // The same push also sets the shared centre's state for K20001 to 1.
        assertEquals("10", push("K20001", "2"));
        assertEquals("1", ImageService.stateOf("K20001"));
        DynamicObject notice = BusinessDataServiceHelper.load("k2_notice", "data_count,method",
                new QFilter[]{new QFilter("document_number", "=", "K20001")})[0];
        // data_count 3 matches the image_count that the bill helper sets.
        assertEquals("3", notice.getString("data_count"));
        DynamicObject b = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bds_bill");
        // The push writes the company name from k2_document back onto the bill, together with the
        // id of the bos_org of that name.
        assertEquals("华东公司", b.getString("company_name"));
        assertEquals(org.getLong("id"), b.getLong("org"));
    }

    @Test
    public void manualPushAndNotReadyNotice() {
        // submiterp_notify_third holds a pipe-separated target of four parts. manualPushErp
        // notifies that target with the pushed bill ids, and the log stores them as a bracketed
        // list.
        DynamicObject bill = bill("M1", "5", null);
        TestHost.saveConfig("bds_config", "submiterp_notify_third", "svc|third|ScanNotifyService|notify");
        MatchService.manualPushErp(Collections.singletonList(bill.getLong("id")));
        assertEquals("[" + bill.getLong("id") + "]", BusinessDataServiceHelper.load("third_notify_log", "bill_ids",
                new QFilter[0])[0].getString("bill_ids"));
        // a malformed notify target is logged and never stops the push
        TestHost.saveConfig("bds_config", "submiterp_notify_third", "svc|third");
        // The call passes id 0 together with the bill id under the two-part value, and no second
        // log row appears.
        kd.imc.bds.common.service.NotifyService.notifyWhenSubmitErp(java.util.Arrays.asList(0L, bill.getLong("id")));
        assertEquals(1, BusinessDataServiceHelper.load("third_notify_log", "id", new QFilter[0]).length);
        DynamicObject b = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bds_bill");
        // The manual push left the bill at image_status 10 and handle_status 7.
        assertEquals("10", b.getString("image_status"));
        assertEquals("7", b.getString("handle_status"));

        // Without push_erp_not_ready the not-ready push leaves the centre's state at 1. Once the
        // setting is on, the state becomes 0.
        ImagePlatformHelper.pushNotReadyToPlatform("M1");
        assertEquals("1", ImageService.stateOf("M1"));
        TestHost.saveConfig("bds_config", "push_erp_not_ready", "1");
        ImagePlatformHelper.pushNotReadyToPlatform("M1");
        assertEquals("0", ImageService.stateOf("M1"));
        // By the end, two log rows exist for M1.
        assertEquals(2, logs("M1").length);
    }

    @Test
    public void innerTaxNumbersFromEasOrParameterRow() {
        // The two eas_inner_tax rows are what EAS answers with. With inner_invoice_deal_set at 1,
        // getInnerTaxS returns the EAS reply, in which the numbers are joined by commas in save
        // order.
        easConfig();
        for (String taxNo : new String[]{"91110000A", "91310000B"}) {
            DynamicObject t = BusinessDataServiceHelper.newDynamicObject("eas_inner_tax");
            t.set("tax_no", taxNo);
            SaveServiceHelper.save(new DynamicObject[]{t});
        }
        TestHost.saveConfig("bds_config", "inner_invoice_deal_set", "1");
        String reply = ImageQueryService.getInnerTaxS();
        assertTrue(reply.contains("<queryTaxNoReturn>91110000A,91310000B</queryTaxNoReturn>"), reply);

        // The parameter row holds tax numbers directly, and queryInnerTaxNoByDb returns that
        // value. Once the setting is 2, getInnerTaxS returns the same value instead of the EAS
        // reply.
        TestHost.saveConfig("bds_config", "bds_config_inner_invoice_deal_set_value", "91440000C");
        assertEquals("91440000C", ImagePlatformEASServiceImpl.queryInnerTaxNoByDb());
        TestHost.saveConfig("bds_config", "inner_invoice_deal_set", "2");
        assertEquals("91440000C", ImageQueryService.getInnerTaxS());
    }
}
