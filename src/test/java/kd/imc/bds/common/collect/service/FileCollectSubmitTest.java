/*
 * Drives FileCollectService through a first submit, a submit refused for a missing cover, a
 * scan-spot refusal, a supplement to a submitted bill, a customer-number submit, a by-invoice
 * submit and an add-scan submit, and also calls ScanSpotService directly. The helpers save bills
 * and page files shaped as the service expects, and each test then calls the service and reloads
 * rows by id to check what it persisted. Submit leaves matching and pushing to the thread pool, so
 * tests wait on ThreadPools.awaitIdle before reading matched state. Config flags are always saved
 * before the call they are meant to govern.
 */
package kd.imc.bds.common.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.constant.ErrorCodeContant;
import kd.imc.bds.common.service.ScanSpotService;
import standin.task.ImageService;

/** 提交、补改、通知第三方、扫描点。 */
public class FileCollectSubmitTest {

    /**
     * Page id of the page under test; files saved with any other page id stand for an earlier page
     * of the same bill.
     */
    private static final String PAGE = "page-submit";

    @BeforeEach
    public void setUp() {
        // Runs before every test so rows and config flags saved by one test, such as
        // scan_spot_limit, do not change the next one.
        TestHost.reset();
    }

    @AfterEach
    public void waitForMatching() throws InterruptedException {
        // Waits up to 10000 ms for pool work left by submit, so a late match cannot write into the
        // next test's fresh state.
        ThreadPools.awaitIdle(10000);
    }

    /** A bill as the ERP push leaves it: waiting for images. */
    static DynamicObject bill(String imageNo, String status) {
        // Saved at once so submit can find the bill by image_no; the caller picks the starting
        // image_status, e.g. "1" for a new bill, "2" for the supplement case and "19" for the
        // add-scan case.
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        bill.set("image_no", imageNo);
        // With this helper billno and image_no always differ, e.g. IMG001 gives BX-IMG001, while
        // files carry the image number in their own billno field.
        bill.set("billno", "BX-" + imageNo);
        bill.set("image_status", status);
        bill.set("handle_status", "1");
        bill.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{bill});
        return bill;
    }

    /** A collected page file as FileCollectService.saveNewFile leaves it. */
    public static DynamicObject file(String pageId, String type, String billNo, long seq) {
        // Each call gets a freshly generated id; name, url and hash come from type and seq, so
        // file(PAGE, "cover", "IMG001", 1) yields cover1.jpg, /bds/cover1.jpg and hash1.
        DynamicObject f = BusinessDataServiceHelper.newDynamicObject("bds_file");
        f.set("id", ID.genLongId());
        f.set("file_name", type + seq + ".jpg");
        f.set("file_url", "/bds/" + type + seq + ".jpg");
        f.set("status", "waiting");
        f.set("create_time", new Date());
        f.set("file_type", type);
        // A null billNo marks a file that carries no number of its own and must take one from a
        // cover before it in the page.
        f.set("billno", billNo);
        f.set("file_collect_type", "1");
        f.set("deal_status", "5");
        f.set("delete_status", "0");
        f.set("file_collect_node", "1");
        f.set("pageid", pageId);
        // Position within the page; submit and supSubmit overwrite it, which is why later asserts
        // see values such as 130, 160 and 161.
        f.set("file_seq", seq);
        f.set("file_hash", "hash" + seq);
        f.set("pageno", 1);
        f.set("file_suffix", "jpg");
        f.set("resource", "collect");
        SaveServiceHelper.save(new DynamicObject[]{f});
        return f;
    }

    public static DynamicObject ref(String entity, long id) {
        // Saves a row that has only the given id, enough for base-data references such as bill
        // types and orgs to resolve by id.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        SaveServiceHelper.save(new DynamicObject[]{o});
        return o;
    }

    static DynamicObject load(String entity, long id) {
        // Reloads by primary key so asserts see what the service stored, not the fields set on the
        // test's own object.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void submitBindsPageToBillMatchesPushesAndNotifies() throws Exception {
        // Registers the third-party notification target; without it no third_notify_log row is
        // written for the check at the end of this test.
        TestHost.saveConfig("bds_config", "submit_notify_third", "svc|third|ScanNotifyService|notify");
        DynamicObject bill = bill("IMG001", "1");
        // The numbered cover comes first (seq 1), so the unnumbered attachment after it is bound
        // to bill IMG001.
        DynamicObject cover = file(PAGE, "cover", "IMG001", 1);
        DynamicObject attach = file(PAGE, "attach", null, 2);
        // A file of another page already tied to the bill by billid below; the submit must drop
        // it.
        DynamicObject other = file("page-old", "attach", "IMG001", 3);
        other.set("billid", bill.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{other});

        List<Long> submitted = new ArrayList<>();
        // The out-list receives the ids of the bills submitted; the third argument is the scan
        // spot id (spotId in the spot test) and the fourth a customer image number, null here so
        // numbers come from covers.
        new FileCollectService(PAGE).submit(0L, true, 0L, null, submitted, new ArrayList<>(), false);
        // The bill's status, its ImageService state and its logs are written by pool work, so this
        // wait must come before the asserts below.
        ThreadPools.awaitIdle(10000);

        long billId = bill.getLong("id");
        assertEquals(Collections.singletonList(billId), submitted);
        DynamicObject a = load("bds_file", attach.getLong("id"));
        assertEquals(billId, a.getLong("billid"));
        assertEquals("IMG001", a.getString("billno"));
        assertEquals("submit", a.getString("status"));
        // Created with seq 2, the attachment ends at 160, the same seq the supplement test gives
        // an attachment already under a bill, whose cover sits at 130.
        assertEquals(160L, a.getLong("file_seq"));
        // Only checks that some status was written to the cover, not which one.
        assertTrue(load("bds_file", cover.getLong("id")).getString("image_status").length() > 0);
        // the old page's file of the bill is dropped on a new submit
        assertEquals(null, BusinessDataServiceHelper.loadSingle("bds_file", "id",
                new QFilter[]{new QFilter("id", "=", other.getLong("id"))}));
        // auto match with no invoices signs the bill and the default scheme pushes it to the ssc
        DynamicObject b = load("bds_bill", billId);
        assertEquals("10", b.getString("image_status"));
        assertEquals("10001", b.getString("scan_user_id"));
        // Reads the state recorded for IMG001 through ImageService, showing the push reached it.
        assertEquals("1", ImageService.stateOf("IMG001"));
        // Only a lower bound is checked, so adding log steps to submit will not break the test.
        assertTrue(BusinessDataServiceHelper.load("bds_bill_log", "operate_type",
                new QFilter[]{new QFilter("billid", "=", billId)}).length >= 2);
        DynamicObject[] notices = BusinessDataServiceHelper.load("third_notify_log", "bill_ids", new QFilter[0]);
        // The notice lists exactly the one submitted bill in brackets, e.g. "[42]" for bill id 42.
        assertEquals("[" + billId + "]", notices[0].getString("bill_ids"));
    }

    @Test
    public void firstFileWithoutNumberedCoverSavesNothing() {
        bill("IMG002", "1");
        // The unnumbered attachment is put first and the numbered cover second, which submit
        // rejects.
        DynamicObject attach = file(PAGE, "attach", null, 1);
        file(PAGE, "cover", "IMG002", 2);
        KDException e = assertThrows(KDException.class, () -> new FileCollectService(PAGE)
                .submit(0L, true, 0L, null, new ArrayList<>(), new ArrayList<>(), false));
        assertEquals(ErrorCodeContant.EMPTY_COVER_NO, e.getErrorCode());
        // The failure saved nothing: the attachment stays unbound (billid 0) and the bill keeps
        // status "1".
        assertEquals(0L, load("bds_file", attach.getLong("id")).getLong("billid"));
        assertEquals("1", BusinessDataServiceHelper.load("bds_bill", "image_status", new QFilter[0])[0].getString("image_status"));
    }

    @Test
    public void scanSpotLimitRefusesUnlistedBillType() {
        // Turns on the spot limit; the spot allows only bill type 11 in org 100000.
        TestHost.saveConfig("bds_config", "scan_spot_limit", "1");
        DynamicObject spot = BusinessDataServiceHelper.newDynamicObject("bds_scan_spot_config");
        spot.set("enable", "1");
        spot.getDynamicObjectCollection("bill_types").addNew().set("fbasedataid", ref("bos_billtype", 11L));
        spot.getDynamicObjectCollection("cost_orgs").addNew().set("fbasedataid", ref("bos_org", 100000L));
        SaveServiceHelper.save(new DynamicObject[]{spot});
        long spotId = spot.getLong("id");
        DynamicObject bill = bill("IMG003", "1");
        // Bill type 12 is not on the spot's list, so the submit below is refused though the org
        // matches.
        bill.set("bill_type", 12L);
        bill.set("org", 100000L);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        file(PAGE, "cover", "IMG003", 1);

        KDException e = assertThrows(KDException.class, () -> new FileCollectService(PAGE)
                .submit(0L, true, spotId, null, new ArrayList<>(), new ArrayList<>(), false));
        assertEquals(ErrorCodeContant.BILL_SCAN_NOT_ALLOW, e.getErrorCode());
        // allowScan passes only when both bill type and org are listed on the given spot; an
        // unlisted org or a null spot fails while the limit is on.
        assertTrue(ScanSpotService.allowScan(11L, 100000L, spotId));
        assertFalse(ScanSpotService.allowScan(11L, 200000L, spotId));
        assertFalse(ScanSpotService.allowScan(11L, 100000L, null));
        TestHost.saveConfig("bds_config", "scan_spot_limit", "0");
        // With the limit off, even all-null arguments pass.
        assertTrue(ScanSpotService.allowScan(null, null, null));

        bill.set("bill_type", 11L);
        SaveServiceHelper.save(new DynamicObject[]{bill});
        TestHost.saveConfig("bds_config", "scan_spot_limit", "1");
        // After moving the bill to the listed type and turning the limit back on, submit succeeds
        // and records the spot on the bill.
        new FileCollectService(PAGE).submit(0L, false, spotId, null, new ArrayList<>(), new ArrayList<>(), false);
        assertEquals(spotId, load("bds_bill", bill.getLong("id")).getLong("scan_spot"));
    }

    @Test
    public void supplementAddsFilesToSubmittedBillAndLogs() {
        DynamicObject bill = bill("IMG004", "2");
        long billId = bill.getLong("id");
        DynamicObject oldCover = file("page-old", "cover", "IMG004", 130);
        // The bill's existing files sit at 130 and 160, so the new files must be numbered after
        // them.
        DynamicObject oldAttach = file("page-old", "attach", "IMG004", 160);
        for (DynamicObject f : new DynamicObject[]{oldCover, oldAttach}) {
            f.set("billid", billId);
        }
        SaveServiceHelper.save(new DynamicObject[]{oldCover, oldAttach});
        DynamicObject newCover = file(PAGE, "cover", "IMG004", 1);
        DynamicObject newInvoice = file(PAGE, "invoice", null, 2);
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("bds_invoice");
        // Ties an invoice row to the new invoice file so that retyping the file later can be seen
        // to mark the invoice deleted.
        inv.set("fileid", newInvoice.getPkValue());
        inv.set("delete_status", "0");
        SaveServiceHelper.save(new DynamicObject[]{inv});

        List<Long> counts = new ArrayList<>();
        FileCollectService service = new FileCollectService(PAGE);
        // supplement takes a map from image number to the ids of the page files to add; counts
        // receives the ids of the bills changed.
        service.supplement(Collections.singletonMap("IMG004",
                java.util.Arrays.asList(newCover.getLong("id"), newInvoice.getLong("id"))), counts, false);
        assertEquals(Collections.singletonList(billId), counts);
        DynamicObject added = load("bds_file", newInvoice.getLong("id"));
        assertEquals(billId, added.getLong("billid"));
        // Appended right after the existing 160, so it gets 161.
        assertEquals(161L, added.getLong("file_seq"));
        assertEquals("2", added.getString("image_status"));
        // the bill keeps its own cover
        assertEquals(0L, load("bds_file", newCover.getLong("id")).getLong("billid"));

        // Retyping the invoice file to attach marks its bds_invoice row deleted ("1").
        service.supUpdateFileType(Collections.singletonList(newInvoice.getLong("id")), "attach", "IMG004");
        assertEquals("1", load("bds_invoice", inv.getLong("id")).getString("delete_status"));
        // The old attachment is marked deleted rather than removed, so it still loads.
        service.supplementDelete(Collections.singletonList(oldAttach.getLong("id")), "IMG004");
        assertEquals("1", load("bds_file", oldAttach.getLong("id")).getString("delete_status"));
        // Each step above writes supplement logs; only a lower bound of five is checked.
        assertTrue(BusinessDataServiceHelper.load("bds_supplement_log", "supplement_type",
                new QFilter[]{new QFilter("image_no", "=", "IMG004")}).length >= 5);

        // supplement submit: the page and the bill's files are renumbered under the bill
        service.supSubmit(billId);
        DynamicObject cover = load("bds_file", newCover.getLong("id"));
        assertEquals(billId, cover.getLong("billid"));
        // The new cover takes 130, the seq the bill's old cover held.
        assertEquals(130L, cover.getLong("file_seq"));
        // The first bill log is read, and it is expected to be the submit entry.
        assertEquals("submit", BusinessDataServiceHelper.load("bds_bill_log", "operate_type",
                new QFilter[]{new QFilter("billid", "=", billId)})[0].getString("operate_type"));
    }

    @Test
    public void submitByCustomerNumberInvoiceGroupsAndAddScan() throws Exception {
        // a customer image number takes every file, and without a cover nothing is saved
        bill("CUS1", "1");
        // Only an attachment, no cover, on the page.
        DynamicObject a = file(PAGE, "attach", null, 1);
        KDException e = assertThrows(KDException.class, () -> new FileCollectService(PAGE)
                .submit(0L, false, 0L, "CUS1", new ArrayList<>(), new ArrayList<>(), false));
        assertEquals(ErrorCodeContant.EMPTY_COVER_NO, e.getErrorCode());
        // no_cover_save "1" lets the same customer-number submit save, and the file takes CUS1 as
        // its number.
        TestHost.saveConfig("bds_config", "no_cover_save", "1");
        List<Long> ids = new ArrayList<>();
        new FileCollectService(PAGE).submit(0L, false, 0L, "CUS1", ids, new ArrayList<>(), false);
        assertEquals("CUS1", load("bds_file", a.getLong("id")).getString("billno"));
        ThreadPools.awaitIdle(10000);

        // by invoice: files without a number go to the day's temporary bill, which is not matched
        TestHost.saveConfig("bds_config", "scan_upload_match", "1");
        DynamicObject loose = file("page-2", "invoice", null, 1);
        new FileCollectService("page-2").submit(0L, false, 0L, null, new ArrayList<>(), new ArrayList<>(), false);
        DynamicObject temp = load("bds_bill", load("bds_file", loose.getLong("id")).getLong("billid"));
        // getTempBillNo is called at assert time, so the day's temporary number matches the one
        // the service used.
        assertEquals(kd.imc.bds.common.utils.BillNoUtils.getTempBillNo(), temp.getString("image_no"));
        assertEquals("5", temp.getString("image_status"));

        // add scan: the new files keep the bill's old cover and the bill is pushed straight to ERP
        TestHost.saveConfig("bds_config", "scan_upload_match", "0");
        DynamicObject added = bill("ADD1", "19");
        DynamicObject oldCover = file("page-old", "cover", "ADD1", 130);
        oldCover.set("billid", added.getPkValue());
        SaveServiceHelper.save(new DynamicObject[]{oldCover});
        // The new page has its own numbered cover followed by an unnumbered extra attachment.
        DynamicObject newCover = file("page-3", "cover", "ADD1", 1);
        DynamicObject extra = file("page-3", "attach", null, 2);
        new FileCollectService("page-3").submit(0L, true, 0L, null, new ArrayList<>(), new ArrayList<>(), false);
        ThreadPools.awaitIdle(10000);
        assertEquals("6", load("bds_file", extra.getLong("id")).getString("file_collect_node"));
        // The new cover is removed, while the old cover is moved onto page-3 in its place.
        assertEquals(null, BusinessDataServiceHelper.loadSingle("bds_file", "id",
                new QFilter[]{new QFilter("id", "=", newCover.getLong("id"))}));
        assertEquals("page-3", load("bds_file", oldCover.getLong("id")).getString("pageid"));
        assertEquals("20", load("bds_bill", added.getLong("id")).getString("image_status"));
    }
}
