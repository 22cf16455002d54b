/*
 * Drives SyncService and ManualSyncService against a local HTTP service for the invoice cloud,
 * whose address and credentials setUp writes into the "dim_imc_config_fpy" config. RimFixture
 * seeds the expense and invoices on the cloud side. A sync then writes bds_bill, bds_bill_file,
 * bds_bill_invoice and a bds_erppush_log row. The work runs on thread pools, so each test waits
 * with ThreadPools.awaitIdle before querying; without that wait, the rows may not exist yet. The
 * second test checks both retry paths: one from a failed push log and one from a receive-task log
 * when no push log exists.
 */
package kd.imc.bds.common.service.expense;

import kd.imc.bds.common.expense.ImageSyncServiceTest;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.expense.RimFixture;
import kd.imc.bds.common.utils.FileUtils;
import standin.InvoiceCloudExpense;

/** 新版影像同步：发票云报销单与发票查询、入库并下载文件，以及补偿同步。 */
public class SyncServiceTest {

    /**
     * Every test gets empty data and the same cloud config. The url comes from starting the local
     * service, so it is only known at run time.
     */
    @BeforeEach
    public void setUp() {
        TestHost.reset();
        TestHost.saveConfig("dim_imc_config_fpy", "url", InvoiceCloudExpense.start());
        TestHost.saveConfig("dim_imc_config_fpy", "clientid", "sync_client");
        TestHost.saveConfig("dim_imc_config_fpy", "clientsecret", "sync_secret");
        TestHost.saveConfig("dim_imc_config_fpy", "encryptkey", "0123456789abcdef");
        TestHost.saveConfig("dim_imc_config_fpy", "type", "1");
    }

    /**
     * Finds the synced bill by expense id; the tests expect exactly one such bill.
     */
    private static DynamicObject bill(String expenseId) {
        return QueryServiceHelper.queryOne("bds_bill", "*", new QFilter[]{new QFilter("expense_id", "=", expenseId)});
    }

    @Test
    public void asyncExpenseSavesTheBillAndDownloadsItsFiles() throws Exception {
        RimFixture.expense("E20", "er_daily", "FM020", "S1", "S2");
        // With this switch on, the sync also asks receiving to sync the bill's earlier invoices,
        // which the fixture counts in rim_expense.his_sync_count.
        TestHost.saveConfig("bds_config", "aws_sync_notify_rim_open", "1");
        SyncService.asyncExpense(ImageSyncServiceTest.syncParam("E20", "FM020"));
        assertTrue(ThreadPools.awaitIdle(30000));
        // 同时通知收票同步该单据的历史发票
        assertEquals(1, QueryServiceHelper.queryOne("rim_expense", "his_sync_count",
                new QFilter[]{new QFilter("expense_id", "=", "E20")}).getInt("his_sync_count"));

        DynamicObject bill = bill("E20");
        assertEquals("FM020", bill.getString("image_no"));
        assertEquals("1", bill.getString("data_source"));
        DynamicObjectCollection files = QueryServiceHelper.query("bds_bill_file", "*",
                new QFilter[]{new QFilter("billid", "=", bill.getLong("id"))});
        // Each stored row keeps the cloud URL in aws_file_url. The part after
        // InvoiceCloudExpense.FILES is that file's path in the attachment service, so the
        // downloaded copy can be compared with it byte for byte.
        assertEquals(4, files.size());
        for (DynamicObject f : files) {
            String cloudUrl = f.getString("aws_file_url");
            String rimPath = cloudUrl.substring(cloudUrl.indexOf(InvoiceCloudExpense.FILES) + InvoiceCloudExpense.FILES.length());
            // 发票云的文件经 http 下载后存入文件服务，内容与原件相同
            assertFalse(f.getString("file_url").startsWith("http"));
            assertArrayEquals(FileUtils.getByte(FileUtils.getAttachStream(rimPath)),
                    FileUtils.getByte(FileUtils.getAttachStream(f.getString("file_url"))), rimPath);
            // Only the cover file has a fixed name: the image number plus ".pdf".
            if ("cover".equals(f.getString("file_type"))) {
                assertEquals("FM020.pdf", f.getString("file_name"));
            }
        }
        DynamicObject inv = QueryServiceHelper.queryOne("bds_bill_invoice", "invoice_json_tag,invoice_no,match_status",
                new QFilter[]{new QFilter("serial_no", "=", "S2")});
        assertEquals("NOS2", inv.getString("invoice_no"));
        // A successful sync writes execute_type "2" to the push log; the failed run in the next
        // test writes "1" along with its error message.
        assertEquals("2", inv.getString("match_status"));
        DynamicObject log = QueryServiceHelper.queryOne("bds_erppush_log", "execute_type,error_message", null);
        assertEquals("2", log.getString("execute_type"));

        // 发票云新增一张发票后再次同步：同一张单据补上该发票
        RimFixture.invoice("E20", "S3", RimFixture.PAPER_TYPE, new java.math.BigDecimal("5"));
        // A second syncExpense for the same expense updates the existing bill rather than making a
        // new one, so S3 raises that bill's invoice count to 3.
        SyncService.syncExpense(ImageSyncServiceTest.syncParam("E20", "FM020"));
        ThreadPools.awaitIdle(30000);
        assertEquals(3, QueryServiceHelper.query("bds_bill_invoice", "id",
                new QFilter[]{new QFilter("billid", "=", bill.getLong("id"))}).size());
    }

    @Test
    public void failedSyncIsRetriedByTrySyncExpense() throws Exception {
        // 扫描时已有单据，发票云尚无该报销单：同步失败并记录原因
        long billId = RimFixture.save("bds_bill", "image_no", "FM021", "expense_id", "E21", "entityid", "er_daily").getLong("id");
        SyncService.syncExpense(ImageSyncServiceTest.syncParam("E21", "FM021"));
        DynamicObject log = QueryServiceHelper.queryOne("bds_erppush_log", "execute_type,error_message", null);
        assertEquals("1", log.getString("execute_type"));
        assertEquals("aws报销单查询失败", log.getString("error_message"));

        // 发票云有了数据后补偿同步：按新版同步写入同一张单据
        RimFixture.expense("E21", "er_daily", "FM021", "S1");
        // With sync_expense_new_open on, trySyncExpense reruns the sync through the new path, and
        // the rows land on the existing bill id rather than a new one.
        TestHost.saveConfig("bds_config", "sync_expense_new_open", "1");
        new ManualSyncService().trySyncExpense(billId, null);
        assertTrue(ThreadPools.awaitIdle(30000));
        DynamicObject bill = bill("E21");
        assertEquals(billId, bill.getLong("id"));
        assertEquals("1", bill.getString("data_source"));
        assertEquals(1, QueryServiceHelper.query("bds_bill_invoice", "id", new QFilter[]{new QFilter("billid", "=", billId)}).size());
        // 全是电票：入库后即提交 ERP
        assertEquals("10", bill.getString("image_status"));
        // 最近一次已成功：不再重做；没有单据返回 -1
        assertEquals(0, new ManualSyncService().syncExpense(bill, true));
        // syncExpense returns 0 when the latest run already succeeded and -1 for a null bill,
        // doing no work in either case.
        assertEquals(-1, new ManualSyncService().syncExpense(null, true));

        // 没有推送日志时按收票推送任务重做：失败过的任务重新入库并记为完成
        RimFixture.expense("E22", "er_daily", "FM022", "S9");
        RimFixture.save("bds_bill", "image_no", "FM022", "expense_id", "E22", "entityid", "er_daily");
        // The receive task had failed once (deal_status "2", deal_num 1). Retrying by image number
        // with a null bill id reruns it, sets deal_status "3", raises deal_num to 2 and stores
        // invoice S9.
        RimFixture.save("bds_receivetask_log", "expense_id_s", "E22", "tag", "save", "deal_status", "2", "deal_num", 1,
                "param_tag", JSONObject.toJSONString(RimFixture.pushParam("E22", "FM022", "S9")));
        new ManualSyncService().trySyncExpense(null, "FM022");
        DynamicObject task = QueryServiceHelper.queryOne("bds_receivetask_log", "deal_status,deal_num", null);
        assertEquals("3", task.getString("deal_status"));
        assertEquals(2, task.getInt("deal_num"));
        assertEquals(1, QueryServiceHelper.query("bds_bill_invoice", "id", new QFilter[]{new QFilter("serial_no", "=", "S9")}).size());
    }
}
