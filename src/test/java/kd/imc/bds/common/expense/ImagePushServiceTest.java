/*
 * Checks ImagePushService: saveExpenseInfo builds a bill with its files and invoices from the
 * fixture's expense data on the thread pool, deleteExpenseInfo removes them, and the two ERP push
 * methods move bill status. Every push or delete leaves a bds_receivetask_log row, which task()
 * reads by expense id. The other helpers query persisted bills, per-bill columns, statuses and log
 * counts, so all checks read stored state after the call.
 */
package kd.imc.bds.common.expense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.TestHost;

/** 收票推送影像单据（任务行、单据、文件与发票取自收票数据）与经由推送的删除。 */
public class ImagePushServiceTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    static DynamicObject bill(String expenseId) {
        // Returns null when no bill has the expense id, which the delete checks use.
        return QueryServiceHelper.queryOne("bds_bill", "*", new QFilter[]{new QFilter("expense_id", "=", expenseId)});
    }

    static Map<String, String> column(String entity, String key, String value, long billId) {
        // Maps key to value for every row of the bill; rows sharing a key keep the last value
        // read.
        Map<String, String> map = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, key + "," + value,
                new QFilter[]{new QFilter("billid", "=", billId)})) {
            map.put(row.getString(key), row.getString(value));
        }
        return map;
    }

    private static DynamicObject task(String expenseId) {
        return QueryServiceHelper.queryOne("bds_receivetask_log", "tag,deal_status,fail_message,deal_num",
                new QFilter[]{new QFilter("expense_id_s", "=", expenseId)});
    }

    @Test
    public void saveExpenseInfoThenDeleteExpenseInfo() throws Exception {
        // The fixture expense must exist under the same ids before the push names it.
        RimFixture.expense("E1", "er_daily", "FM001", "S1", "S2");
        ImagePushService service = new ImagePushService();
        // A null return means the push was accepted; the bill is built later on the pool, and
        // awaitIdle returns true only if the pool went idle within 20000 ms.
        assertNull(service.saveExpenseInfo(RimFixture.pushParam("E1", "FM001", "S1", "S2")));
        assertTrue(ThreadPools.awaitIdle(20000));

        // The task's fail message is shown if the task did not finish with "3".
        assertEquals("3", task("E1").getString("deal_status"), task("E1").getString("fail_message"));
        DynamicObject bill = bill("E1");
        assertEquals("FM001", bill.getString("image_no"));
        assertEquals("BX-E1", bill.getString("billno"));
        // Two invoices, S1 and S2, were pushed.
        assertEquals(2, bill.getInt("invoice_count"));
        long billId = bill.getLong("id");
        Map<String, String> fileTypes = column("bds_bill_file", "file_url", "file_type", billId);
        assertEquals("cover", fileTypes.get("/rim/cover/FM001.pdf"));
        assertEquals("invoice", fileTypes.get("/rim/invoice/S1.pdf"));
        assertEquals("attach", fileTypes.get("/rim/attach/E1/receipt.png"));
        // 电票（S1）无需签收，纸票（S2）待签收
        Map<String, String> status = column("bds_bill_invoice", "serial_no", "match_status", billId);
        assertEquals("4", status.get("S1"));
        assertEquals("2", status.get("S2"));

        Map<String, Object> del = new HashMap<>();
        del.put("expenseId", "E1");
        // No wait follows, so the delete has finished by the time it returns.
        service.deleteExpenseInfo(del);
        assertEquals("delete", task("E1").getString("tag"));
        assertEquals("3", task("E1").getString("deal_status"));
        assertNull(bill("E1"));
        assertTrue(column("bds_bill_file", "file_url", "file_type", billId).isEmpty());
        assertTrue(column("bds_bill_invoice", "serial_no", "match_status", billId).isEmpty());
    }

    @Test
    public void repushReplacesInvoicesAndErrorsAreRecorded() throws Exception {
        ImagePushService service = new ImagePushService();
        // Empty or null parameters return a JSONObject carrying errcode "2001".
        JSONObject empty = (JSONObject) service.saveExpenseInfo(new HashMap<>());
        assertEquals("2001", empty.getString("errcode"));
        assertEquals("2001", ((JSONObject) service.deleteExpenseInfo(null)).getString("errcode"));

        RimFixture.expense("E2", "er_daily", "FM002", "S1", "S2");
        service.saveExpenseInfo(RimFixture.pushParam("E2", "FM002", "S1", "S2"));
        ThreadPools.awaitIdle(20000);
        long billId = bill("E2").getLong("id");
        // 再次推送只剩 S1：同一张单据，S2 的单据发票被删除
        service.saveExpenseInfo(RimFixture.pushParam("E2", "FM002", "S1"));
        ThreadPools.awaitIdle(20000);
        assertEquals(billId, bill("E2").getLong("id"));
        // The repush must update the existing bill, not add a second one for FM002.
        assertEquals(1, QueryServiceHelper.query("bds_bill", "id", new QFilter[]{new QFilter("image_no", "=", "FM002")}).size());
        Map<String, String> status = column("bds_bill_invoice", "serial_no", "match_status", billId);
        assertEquals(1, status.size());
        assertTrue(status.containsKey("S1"));

        // 推送参数不带来源时也生成单据
        RimFixture.expense("E4", "er_daily", "FM004", "S1");
        Map<String, Object> noResource = RimFixture.pushParam("E4", "FM004", "S1");
        // The push still builds the bill without the resource key.
        noResource.remove("resource");
        service.saveExpenseInfo(noResource);
        ThreadPools.awaitIdle(20000);
        assertEquals("FM004", bill("E4").getString("image_no"));

        // 未设置的单据类型不生成单据；删除不存在的单据时任务记为失败
        Map<String, Object> unknownType = RimFixture.pushParam("E3", "FM003");
        // An expense type with no setting yields no bill.
        unknownType.put("expenseType", "no_such_type");
        service.saveExpenseInfo(unknownType);
        ThreadPools.awaitIdle(20000);
        assertNull(bill("E3"));
        Map<String, Object> del = new HashMap<>();
        del.put("expenseId", "E404");
        service.deleteExpenseInfo(del);
        // Deleting an unknown expense marks its task "2" with a message.
        assertEquals("2", task("E404").getString("deal_status"));
        assertFalse(task("E404").getString("fail_message").isEmpty());
    }

    private static String status(long billId) {
        // Reads the stored image_status of a bill by id.
        return QueryServiceHelper.queryOne("bds_bill", "image_status", new QFilter[]{new QFilter("id", "=", billId)})
                .getString("image_status");
    }

    private static int logs(long billId) {
        // Counts the bill's log rows, used to show a refused push wrote none.
        return QueryServiceHelper.query("bds_bill_log", "id", new QFilter[]{new QFilter("billid", "=", billId)}).size();
    }

    /** 手动与自动提交 ERP（共享中心影像服务）。 */
    @Test
    public void pushStatusToErpManualAndAuto() {
        // This handle_status and image_status pair is accepted by the manual push.
        long ready = RimFixture.save("bds_bill", "image_no", "FM030", "handle_status", "7", "image_status", "18").getLong("id");
        long fileId = RimFixture.save("bds_file", "billid", ready, "image_status", "2").getLong("id");
        JSONObject ret = ImagePushService.pushStatusToErpOfManual(ready);
        assertNull(ret.get("errorMsg"));
        assertEquals("10", status(ready));
        // The bill's files take the same new status as the bill.
        assertEquals("10", QueryServiceHelper.queryOne("bds_file", "image_status",
                new QFilter[]{new QFilter("id", "=", fileId)}).getString("image_status"));
        assertEquals(1, logs(ready));
        // The push also sets the image state for FM030 to "1".
        assertEquals("1", QueryServiceHelper.queryOne("ssc_image_state", "state",
                new QFilter[]{new QFilter("image_no", "=", "FM030")}).getString("state"));

        long unsigned = RimFixture.save("bds_bill", "image_no", "FM031", "handle_status", "5", "image_status", "1").getLong("id");
        // A bill in handle_status "5" is refused with a message, and so is a null id.
        assertEquals("存在未签收的影像文件，提交失败", ImagePushService.pushStatusToErpOfManual(unsigned).getString("errorMsg"));
        assertEquals("单据编号不存在", ImagePushService.pushStatusToErpOfManual(null).getString("errorMsg"));

        // 自动提交：无需签收的单据推送，需签收的不动；关闭自动提交时就绪，退回重扫的保持原状且不记日志
        long auto = RimFixture.save("bds_bill", "image_no", "FM032", "sign_flag", "0", "collect_from", "1", "image_status", "1").getLong("id");
        long needSign = RimFixture.save("bds_bill", "image_no", "FM033", "sign_flag", "1", "collect_from", "1", "image_status", "1").getLong("id");
        // Both bills start at "1" and differ only in sign_flag.
        ImagePushService.autoPushStatusToErp(auto);
        ImagePushService.autoPushStatusToErp(needSign);
        assertEquals("10", status(auto));
        assertEquals("1", status(needSign));
        assertEquals(0, logs(needSign));
        // The flag is saved as the string "false" before the next two pushes.
        TestHost.saveConfig("bds_config", "has_bill_no_matching", "false");
        long manual = RimFixture.save("bds_bill", "image_no", "FM034", "sign_flag", "0", "collect_from", "1", "image_status", "1").getLong("id");
        long rejected = RimFixture.save("bds_bill", "image_no", "FM035", "sign_flag", "0", "collect_from", "1", "image_status", "3").getLong("id");
        ImagePushService.autoPushStatusToErp(manual);
        ImagePushService.autoPushStatusToErp(rejected);
        assertEquals("18", status(manual));
        assertEquals("3", status(rejected));
        assertEquals(0, logs(rejected));
    }
}
