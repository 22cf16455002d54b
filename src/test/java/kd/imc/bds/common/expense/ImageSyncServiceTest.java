/*
 * Tests the older sync path, which reads a bill's cover, attachment and invoices from the rim side
 * and stores them as an image bill. syncParam builds the request, and syncImage4Aws or sync runs
 * the work on pool threads. The tests therefore await idle before reading bds_bill,
 * bds_bill_invoice and bds_bill_file. pushLog reads the bds_erppush_log row keyed by scan number.
 */
package kd.imc.bds.common.expense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.TestHost;

/** 旧版影像同步：收票 ImageFileService.invoiceHisDataSyncBill / queryCover 后入库。 */
public class ImageSyncServiceTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    /**
     * resource "AWS" is the value that leads to storage; the last test shows that "XH" is only
     * logged. orgId is passed as a long here.
     */
    public static JSONObject syncParam(String expenseId, String scanNo) {
        JSONObject p = new JSONObject();
        p.put("fbillId", expenseId);
        p.put("fbillTypeCode", "er_daily");
        p.put("billNo", "BX-" + expenseId);
        p.put("fscanBillNo", scanNo);
        p.put("resource", "AWS");
        p.put("orgId", 100000L);
        return p;
    }

    private static DynamicObject pushLog(String scanNo) {
        return QueryServiceHelper.queryOne("bds_erppush_log", "execute_type,bdsbillid,content_tag",
                new QFilter[]{new QFilter("image_no", "=", scanNo)});
    }

    @Test
    public void syncImage4AwsSavesTheBillFromRim() throws Exception {
        RimFixture.expense("E8", "er_daily", "FM008", "S1", "S2");
        new ImageSyncService().syncImage4Aws(syncParam("E8", "FM008"));
        assertTrue(ThreadPools.awaitIdle(30000));

        DynamicObject bill = ImagePushServiceTest.bill("E8");
        assertEquals("FM008", bill.getString("image_no"));
        long billId = bill.getLong("id");
        assertEquals(2, ImagePushServiceTest.column("bds_bill_invoice", "serial_no", "match_status", billId).size());
        Map<String, String> files = ImagePushServiceTest.column("bds_bill_file", "file_url", "file_type", billId);
        // The file URLs kept are the ones RimFixture.expense uploaded: the cover PDF and the
        // receipt attachment.
        assertEquals("cover", files.get("/rim/cover/FM008.pdf"));
        assertEquals("attach", files.get("/rim/attach/E8/receipt.png"));
        // 日志先记为执行中，入库后同一行改为完成
        assertEquals(1, QueryServiceHelper.query("bds_erppush_log", "id", null).size());
        assertEquals("2", pushLog("FM008").getString("execute_type"));
        // 收票侧记下了同步历史数据的请求
        DynamicObject rim = QueryServiceHelper.queryOne("rim_expense", "his_sync_count", new QFilter[]{new QFilter("expense_id", "=", "E8")});
        // his_sync_count 1 shows that the rim side recorded one history-data request for E8.
        assertEquals(1, rim.getInt("his_sync_count"));
    }

    @Test
    public void awsSerialNosNarrowInvoicesAndNoCoverUsesScanNo() throws Exception {
        RimFixture.expense("E9", "er_daily", "FM009", "S1", "S2");
        JSONObject param = syncParam("E9", "FM009");
        // awsSerialNos keeps only S2 of the two invoices stored for E9.
        param.put("awsSerialNos", new JSONArray().fluentAdd("S2"));
        new ImageSyncService().sync(param);
        ThreadPools.awaitIdle(30000);
        Map<String, String> invoices = ImagePushServiceTest.column("bds_bill_invoice", "serial_no", "match_status",
                ImagePushServiceTest.bill("E9").getLong("id"));
        assertEquals(1, invoices.size());
        assertTrue(invoices.containsKey("S2"));

        // 收票只有发票没有封面：noCoverNeedSync=1 时以扫描单号作封面
        RimFixture.save("rim_expense", "expense_id", "E10", "entityid", "er_daily");
        RimFixture.invoice("E10", "S10", RimFixture.ELE_TYPE, new java.math.BigDecimal("10"));
        JSONObject noCover = syncParam("E10", "SCAN010").fluentPut("noCoverNeedSync", "1");
        new ImageSyncService().sync(noCover);
        ThreadPools.awaitIdle(30000);
        assertEquals("SCAN010", ImagePushServiceTest.bill("E10").getString("image_no"));

        // 非发票云来源只记录日志，不入库
        JSONObject other = syncParam("E8", "FM404").fluentPut("resource", "XH");
        new ImageSyncService().sync(other);
        assertEquals("1", pushLog("FM404").getString("execute_type"));
        assertNull(ImagePushServiceTest.bill("E8"));
    }
}
