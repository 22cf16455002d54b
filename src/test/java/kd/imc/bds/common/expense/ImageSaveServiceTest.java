/*
 * Tests how an ERP bill's image data is stored. saveParam builds a request with a base64 cover and
 * two attachments: one given as a file-service path and one as a full http URL. saveLog records
 * the request, then save or saveThread writes the bill, its files and its invoice lines. Each test
 * starts from TestHost.reset(). The assertions read the stored bds_bill, bds_file,
 * bds_bill_invoice and bds_expense_file rows back through QueryServiceHelper and the column helper
 * of ImagePushServiceTest.
 */
package kd.imc.bds.common.expense;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.expense.bean.ExpenseBean;
import kd.imc.bds.common.utils.FileUtils;

/** ERP 单据保存影像：封面与附件入文件服务，发票取自收票。 */
public class ImageSaveServiceTest {

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    /**
     * Builds a save request whose bill number is "BX-" plus expenseId and whose image number names
     * the cover file. For example, E5 with FM005 gives bill BX-E5 and a cover row named FM005.png,
     * because coverType is png.
     */
    static JSONObject saveParam(String expenseId, String imageNo) {
        JSONObject param = new JSONObject();
        param.put("billType", "er_daily");
        param.put("billNo", "BX-" + expenseId);
        param.put("billId", expenseId);
        param.put("billUser", "10001");
        param.put("billCompany", "100000");
        param.put("billImageNo", imageNo);
        param.put("coverBase64", Base64.getEncoder().encodeToString(RimFixture.png(Color.BLUE)));
        param.put("coverType", "png");
        JSONArray attaches = new JSONArray();
        // The first attachment is a two-page PDF uploaded under /erp/<id>/a.pdf and passed as the
        // path the file service returned. The first test later expects pagenum 2 and a stored
        // snapshot for it.
        attaches.add(new JSONObject().fluentPut("filePath", RimFixture.upload("/erp/" + expenseId + "/a.pdf", RimFixture.pdf(2)))
                .fluentPut("fileName", "a.pdf").fluentPut("fileExt", "pdf"));
        // The second attachment is passed as a full attachment URL rather than a stored path. The
        // first test checks that the bytes stored for it equal the green PNG.
        String http = UrlService.getAttachmentFullUrl(RimFixture.upload("/erp/" + expenseId + "/b.png", RimFixture.png(Color.GREEN)));
        attaches.add(new JSONObject().fluentPut("filePath", http).fluentPut("fileName", "b.png").fluentPut("fileExt", "png"));
        param.put("attachList", attaches);
        return param;
    }

    /**
     * Reads every bds_file row of one bill id, with exactly the fields the assertions check.
     */
    private static DynamicObjectCollection files(long billId) {
        return QueryServiceHelper.query("bds_file", "file_type,file_url,file_name,file_hash,pdf_url,snapshot_url,resource,pagenum",
                new QFilter[]{new QFilter("billid", "=", billId)});
    }

    @Test
    public void saveLogThenSaveThreadStoresCoverAttachmentsAndRimInvoices() throws Exception {
        // The rim side must already hold expense E5 with cover FM005 and invoice S1, so the save
        // can take its invoices from there.
        RimFixture.expense("E5", "er_daily", "FM005", "S1");
        JSONObject param = saveParam("E5", "FM005");
        // billEntrySerialNo names the invoices to link; S1 is the only invoice RimFixture creates
        // for E5.
        param.put("billEntrySerialNo", new JSONArray().fluentAdd("S1"));
        ImageSaveService service = new ImageSaveService();
        service.saveLog(param);
        // saveThread hands the work to pool threads, so nothing is read back until the pools are
        // idle, with a 20-second limit.
        service.saveThread(ExpenseBean.getInstance(param));
        assertTrue(ThreadPools.awaitIdle(20000));

        DynamicObject bill = ImagePushServiceTest.bill("E5");
        assertEquals("FM005", bill.getString("image_no"));
        assertEquals("BX-E5", bill.getString("billno"));
        Map<String, String> types = ImagePushServiceTest.column("bds_file", "file_name", "file_type", bill.getLong("id"));
        assertEquals("cover", types.get("FM005.png"));
        assertEquals("attach", types.get("a.pdf"));
        assertEquals("attach", types.get("b.png"));
        for (DynamicObject f : files(bill.getLong("id"))) {
            assertEquals("service_sync", f.getString("resource"));
            // Every stored file must carry as its hash the value FileUtils.getSHA256 gives for its
            // file_url.
            assertEquals(FileUtils.getSHA256(f.getString("file_url")), f.getString("file_hash"));
            if ("a.pdf".equals(f.getString("file_name"))) {
                assertEquals(2, f.getInt("pagenum"));
                assertTrue(FileServiceFactory.getAttachmentFileService().exists(f.getString("snapshot_url")));
            }
            if ("b.png".equals(f.getString("file_name"))) {
                // 以 http 地址传入的附件被下载后存入文件服务
                assertArrayEquals(RimFixture.png(Color.GREEN), FileUtils.getByte(FileUtils.getAttachStream(f.getString("file_url"))));
            }
        }
        Map<String, String> invoices = ImagePushServiceTest.column("bds_bill_invoice", "serial_no", "match_status", bill.getLong("id"));
        // The single linked invoice S1 is expected with match_status "4".
        assertEquals("4", invoices.get("S1"));
        DynamicObject log = QueryServiceHelper.queryOne("bds_expense_file", "msg,image_no", new QFilter[]{new QFilter("expense_id", "=", "E5")});
        assertEquals("处理成功", log.getString("msg"));
    }

    @Test
    public void reSaveImageReplacesAttachmentsAndAppendOnlyNeedsABill() throws Exception {
        // The config row is saved before the service is created. The test then calls save directly
        // and checks rows without waiting on any thread pool.
        TestHost.saveConfig("bds_config", "image_save_thread_close", "1");
        ImageSaveService service = new ImageSaveService();
        JSONObject param = saveParam("E6", "FM006");
        service.saveLog(param);
        service.save(ExpenseBean.getInstance(param));
        long billId = ImagePushServiceTest.bill("E6").getLong("id");
        // Three rows: the cover plus a.pdf and b.png.
        assertEquals(3, files(billId).size());

        // 重做同步：参数并入日志里的原参数，附件按新的清单重存，封面保留
        JSONArray attaches = new JSONArray();
        attaches.add(new JSONObject().fluentPut("filePath", RimFixture.upload("/erp/E6/c.png", RimFixture.png(Color.RED)))
                .fluentPut("fileName", "c.png").fluentPut("fileExt", "png"));
        // The redo request holds only billId and a new attachment list. Everything else must come
        // from the parameters saveLog stored for E6.
        JSONObject redo = new JSONObject().fluentPut("billId", "E6").fluentPut("attachList", attaches);
        assertEquals("0000", service.reSaveImage(redo).getString("errcode"));
        Map<String, String> types = ImagePushServiceTest.column("bds_file", "file_name", "file_type", billId);
        // a.pdf and b.png are gone after the redo, leaving the cover and c.png, so there are two
        // rows.
        assertEquals(2, types.size());
        assertEquals("attach", types.get("c.png"));
        assertEquals("cover", types.get("FM006.png"));
        DynamicObject log = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle("bds_expense_file",
                new QFilter[]{new QFilter("expense_id", "=", "E6")});
        // After the first save and the redo, the log has at least two entries and its json_tag
        // holds the merged parameters, including c.png.
        assertTrue(log.getDynamicObjectCollection("entryentity").size() >= 2);
        assertTrue(log.getString("json_tag").contains("c.png"));

        // 未记录日志的单据重做不处理；只追加附件时没有单据就不新建
        assertEquals("0000", service.reSaveImage(new JSONObject().fluentPut("billId", "E404")).getString("errcode"));
        // With appendAttachOnly "1" and no existing bill for E7, save must not create one, so
        // bill("E7") stays null.
        JSONObject append = saveParam("E7", "FM007").fluentPut("appendAttachOnly", "1");
        service.save(ExpenseBean.getInstance(append));
        assertEquals(null, ImagePushServiceTest.bill("E7"));
    }
}
