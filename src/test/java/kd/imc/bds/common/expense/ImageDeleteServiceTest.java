/*
 * Checks how ImageDeleteService removes a bill's attachments, the bill itself and the rows tied to
 * it, with the bill found by the expense id passed as billId or expenseId. Every test starts from
 * one bill for expense E1 with four files: two service-synced attachments hashed from uploaded PNG
 * paths, a synced cover and an attachment from another source. Files are found again by hash
 * through fileIdOf, and existence checks after each call show what each delete removed and what it
 * left.
 */
package kd.imc.bds.common.expense;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.utils.FileUtils;

/** 影像单据与附件的删除。 */
public class ImageDeleteServiceTest {

    /**
     * Id of the E1 bill saved in setUp; its files and related rows are tied to it through billid.
     */
    private long billId;
    /**
     * Upload path of the attachment the first delete is told to keep.
     */
    private String keepPath;

    @BeforeEach
    public void setUp() {
        TestHost.reset();
        // RimFixture.save takes alternating field names and values.
        billId = RimFixture.save("bds_bill", "expense_id", "E1", "image_no", "FM001").getLong("id");
        // Different colours give the two uploads different content.
        keepPath = RimFixture.upload("/sync/E1/a.png", RimFixture.png(Color.RED));
        String dropPath = RimFixture.upload("/sync/E1/b.png", RimFixture.png(Color.BLUE));
        // The hash is what FileUtils.getSHA256 returns for the upload path, so fileIdOf can find
        // this row again from the path.
        file("attach", "service_sync", FileUtils.getSHA256(keepPath));
        file("attach", "service_sync", FileUtils.getSHA256(dropPath));
        // "c" and "d" are only lookup keys for the cover and for the attachment from another
        // source.
        file("cover", "service_sync", "c");
        file("attach", "collect", "d");
    }

    private long file(String type, String resource, String hash) {
        // Every file belongs to the one bill and starts as not deleted ("0").
        return RimFixture.save("bds_file", "billid", billId, "file_type", type, "resource", resource, "file_hash", hash,
                "delete_status", "0").getLong("id");
    }

    private boolean exists(String entity, Object id) {
        return QueryServiceHelper.exists(entity, id);
    }

    private long fileIdOf(String hash) {
        // Returns 0 when no row matches, so exists on a deleted file's id comes back false.
        DynamicObject row = QueryServiceHelper.queryOne("bds_file", "id",
                new kd.bos.orm.query.QFilter[]{new kd.bos.orm.query.QFilter("file_hash", "=", hash)});
        return row == null ? 0L : row.getLong("id");
    }

    @Test
    public void deleteAttachmentsThenBill() {
        ImageDeleteService service = new ImageDeleteService();
        JSONArray keep = new JSONArray();
        keep.add(keepPath);
        long keptId = fileIdOf(FileUtils.getSHA256(keepPath));
        // Only keepPath is listed, so the other synced attachment is dropped.
        service.deleteAttachMent(new JSONObject().fluentPut("billId", "E1").fluentPut("attachmentFile", keep));
        assertTrue(exists("bds_file", keptId));
        // Four rows less the dropped b.png leaves three.
        assertEquals(3, QueryServiceHelper.query("bds_file", "id", null).size());

        // 只删本单据、服务同步来源的附件：其他来源的附件留下
        long otherId = fileIdOf("d");
        JSONArray ids = new JSONArray();
        ids.add(keptId);
        ids.add(otherId);
        // The ids list both a synced file and the "collect" file; only the synced one goes.
        service.deleteAttachMentByIds(new JSONObject().fluentPut("billId", "E1").fluentPut("attachmentIds", ids));
        assertFalse(exists("bds_file", keptId));
        assertTrue(exists("bds_file", otherId));

        service.delete(new JSONObject().fluentPut("billId", "E1"));
        assertFalse(exists("bds_bill", billId));
        // Deleting the bill also takes its synced cover, while the "collect" attachment remains.
        assertFalse(exists("bds_file", fileIdOf("c")));
        assertTrue(exists("bds_file", otherId));
        // 不存在的单据静默返回
        service.delete(new JSONObject().fluentPut("billId", "E404"));
    }

    @Test
    public void deleteAttachMentByIdsTakesIdsAsTheRequestSendsThem() {
        long keptId = fileIdOf(FileUtils.getSHA256(keepPath));
        // Ids arrive as JSON strings, not numbers, and are still matched.
        new ImageDeleteService().deleteAttachMentByIds(JSONObject.parseObject(
                "{\"billId\":\"E1\",\"attachmentIds\":[\"" + keptId + "\"]}"));
        assertFalse(exists("bds_file", keptId));
    }

    @Test
    public void deleteOfExpenseIdRemovesEverythingOfTheBill() {
        long fileId = fileIdOf("d");
        // Related rows reach the bill in two ways: by fileid through one of its files, or by
        // billid directly.
        long invoiceByFile = RimFixture.save("bds_invoice", "fileid", fileId).getLong("id");
        long invoiceByBill = RimFixture.save("bds_invoice", "billid", billId).getLong("id");
        // An invoice of another bill (id 1), which must survive.
        long keepOther = RimFixture.save("bds_invoice", "billid", 1L).getLong("id");
        long billFile = RimFixture.save("bds_bill_file", "billid", billId).getLong("id");
        long billInvoice = RimFixture.save("bds_bill_invoice", "billid", billId).getLong("id");
        long log = RimFixture.save("bds_bill_log", "billid", billId).getLong("id");
        ImageDeleteService service = new ImageDeleteService();

        MsgException noId = assertThrows(MsgException.class, () -> service.deleteOfExpenseId(new JSONObject()));
        // A missing id gives error "2001", an unknown expense id "3000".
        assertEquals("2001", noId.getErrorCode());
        MsgException unknown = assertThrows(MsgException.class,
                () -> service.deleteOfExpenseId(new JSONObject().fluentPut("expenseId", "E404")));
        assertEquals("3000", unknown.getErrorCode());

        // expenseId 为空时取 billId
        service.deleteOfExpenseId(new JSONObject().fluentPut("expenseId", "").fluentPut("billId", "E1"));
        for (Object[] row : new Object[][]{{"bds_bill", billId}, {"bds_file", fileId}, {"bds_invoice", invoiceByFile},
                {"bds_invoice", invoiceByBill}, {"bds_bill_file", billFile}, {"bds_bill_invoice", billInvoice},
                {"bds_bill_log", log}}) {
            // The message names the entity and id of any row left behind.
            assertFalse(exists((String) row[0], row[1]), row[0] + " " + row[1]);
        }
        assertTrue(exists("bds_invoice", keepOther));
    }
}
