/*
 * Covers what happens to files already on a page: converting an attachment back to an invoice;
 * changing type, sort, rotation and page; replacing one row from another; the read queries and
 * progress; deletes; and switching between global and China recognition. setUp resets the host,
 * configures recognition, and adds an invoice PNG and a blank 200x100 PNG to page p-edit under
 * batch b-edit. After recognition, rows ordered by file_seq give invoiceId first and noteId
 * second. Assertions within a method build on the changes made before them.
 */
package kd.imc.bds.common.collect.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.zxing.BarcodeFormat;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.model.ProgressInfo;
import kd.imc.bds.common.recognition.RecognitionService;

import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * 附件转发票、页面文件的编辑、删除、查询与进度、识别类型设置。
 */
class FileCollectEditTest {

    private static final String PAGE = "p-edit";
    private FileCollectService service;
    /**
     * Id of the bds_file row holding the QR invoice; noteId is the blank image's row.
     */
    private long invoiceId;
    private long noteId;
    /**
     * Path of the blank image; rotation with openAngleOnFileUrl set rewrites the file at this
     * path.
     */
    private String notePath;

    @BeforeEach
    void setUp() throws Exception {
        TestHost.reset();
        CollectFixtures.outside();
        service = new FileCollectService(PAGE);
        String inv = CollectFixtures.store(CollectFixtures.png(CollectFixtures.code(CollectFixtures.INVOICE_QR, BarcodeFormat.QR_CODE, 300, 300)), "inv.png");
        BufferedImage note = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        notePath = CollectFixtures.store(CollectFixtures.png(note), "note.png");
        service.addFile(Arrays.asList(CollectFixtures.upload(inv, "inv.png", 1L), CollectFixtures.upload(notePath, "note.png", 2L)),
                "b-edit", 0L, 0L, false, false, "1", PAGE, Boolean.FALSE, null, "");
        ThreadPools.awaitIdle(60000);
        DynamicObjectCollection rows = CollectFixtures.pageFiles(PAGE);
        invoiceId = rows.get(0).getLong("id");
        noteId = rows.get(1).getLong("id");
    }

    private DynamicObject row(long id) {
        // Loads one bds_file row with all fields, or null once the row is removed.
        return QueryServiceHelper.queryOne("bds_file", "*", new QFilter[]{new QFilter("id", "=", id)});
    }

    @Test
    void attachmentTurnedIntoInvoiceIsRecognised() throws Exception {
        // 用户先把发票误改为附件，再“附件转发票”：原行就地更新为发票并重新识别
        service.updateFileType(Collections.singletonList(invoiceId), "attach", "");
        DynamicObject r = row(invoiceId);
        FileInfo info = CollectFixtures.upload(r.getString("file_url"), r.getString("file_name"), r.getLong("file_seq"));
        kd.bos.servicehelper.operation.DeleteServiceHelper.delete("bds_invoice", new QFilter[]{new QFilter("fileid", "=", invoiceId)});
        // Passing invoiceId as the existing row id makes addInvoiceFile update that row in place.
        // The page therefore still holds two rows, and the invoice is recognised again under the
        // same id.
        service.addInvoiceFile(Collections.singletonList(info), "b-conv", 0L, invoiceId, false, "1");
        ThreadPools.awaitIdle(60000);
        assertEquals(2, CollectFixtures.pageFiles(PAGE).size());
        assertEquals("invoice", row(invoiceId).getString("file_type"));
        assertEquals("24442000000012345678", CollectFixtures.invoiceOf(invoiceId).getString("invoice_no"));
    }

    @Test
    void pageFileEdits() throws Exception {
        // 设为封面必须有编号
        assertThrows(KDException.class, () -> service.updateFileType(Collections.singletonList(noteId), "cover", ""));
        // COVER_NO_FAIL counts as no number, so it is refused like the empty string, and the file
        // type stays attach.
        assertThrows(KDException.class, () -> service.updateFileTypeAll(Collections.singletonList(noteId), "cover",
                FileCollectService.COVER_NO_FAIL, 0L));
        assertEquals("attach", row(noteId).getString("file_type"));

        // A type outside the built-in ones is kept in other_attach, while file_type stays attach.
        service.updateFileType(Collections.singletonList(noteId), "合同", "", 7L);
        assertEquals("attach", row(noteId).getString("file_type"));
        assertEquals("合同", row(noteId).getString("other_attach"));
        // Setting cover with a number fills billno and billid, marks the row as submitted and
        // clears other_attach.
        service.updateFileTypeAll(Collections.singletonList(noteId), "cover", "FM-9", 88L);
        DynamicObject cover = row(noteId);
        assertEquals("cover", cover.getString("file_type"));
        assertEquals("FM-9", cover.getString("billno"));
        assertEquals(88L, cover.getLong("billid"));
        assertEquals("submit", cover.getString("status"));
        assertEquals("", cover.getString("other_attach"));
        assertTrue(service.isCoverFile(noteId));
        assertFalse(service.isCoverFile(invoiceId));

        // File sequences follow list position starting from 1, so the note moves ahead of the
        // invoice.
        service.updateSort(Arrays.asList(noteId, invoiceId));
        assertEquals(1, row(noteId).getInt("file_seq"));
        assertEquals(2, row(invoiceId).getInt("file_seq"));

        // 旋转：未开启 openAngleOnFileUrl 时只记角度；开启后旋转文件本身并把角度归零
        Map<Long, Object> angles = new HashMap<>();
        angles.put(noteId, 90);
        service.updateFile(angles, "rotation_angle");
        assertEquals(90, row(noteId).getInt("rotation_angle"));
        TestHost.saveConfig("bds_config", "openAngleOnFileUrl", "1");
        // With the switch on, the image file itself is turned 90 degrees, so 200x100 becomes
        // 100x200, and the stored angle resets to 0.
        service.updateFile(angles, "rotation_angle");
        assertEquals(0, row(noteId).getInt("rotation_angle"));
        BufferedImage rotated = ImageIO.read(FileServiceFactory.getAttachmentFileService().getInputStream(notePath));
        assertEquals(100, rotated.getWidth());
        assertEquals(200, rotated.getHeight());

        // Rows bound to bill 88, here the cover, move to the new page id.
        service.refreshPageIdByParamBillId(88L, "batch-88");
        assertEquals("batch-88", row(noteId).getString("pageid"));

        FileInfo newInfo = FileCollectService.dynamicObjectToFileInfo(BusinessDataServiceHelper.loadSingle(invoiceId, "bds_file"));
        // The note row takes its file type and file url from the invoice row, along with the given
        // sequence 5.
        service.updateByFileInfo(newInfo, noteId, 5L);
        DynamicObject replaced = row(noteId);
        assertEquals("invoice", replaced.getString("file_type"));
        assertEquals(5, replaced.getInt("file_seq"));
        assertEquals(row(invoiceId).getString("file_url"), replaced.getString("file_url"));

    }

    @Test
    void readsAndProgress() {
        // Both rows come back. Only the invoice has detail: one entry carrying the recognised
        // invoice number.
        List<FileInfo> infos = service.queryFileByPageId(0L);
        assertEquals(2, infos.size());
        assertEquals(1, infos.get(0).getDetail().size());
        assertEquals("24442000000012345678", infos.get(0).getDetail().getJSONObject(0).getString("invoiceNo"));
        // Both rows count as temporary files until one is bound to a bill.
        assertEquals(2, service.querySubTempFile().size());
        assertEquals(Collections.singletonList(noteId), service.getNoInvoiceDataIds(Arrays.asList(invoiceId, noteId)));
        // A row that is not a cover yields COVER_NO_FAIL instead of a number.
        assertEquals(FileCollectService.COVER_NO_FAIL, service.getBillNo(noteId));

        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        bill.set("image_no", "FM-1");
        SaveServiceHelper.save(new DynamicObject[]{bill});
        // Binding the note as cover of the saved bill removes it from the temporary files and lets
        // the bill be found by its image number.
        service.updateFileTypeAll(Collections.singletonList(noteId), "cover", "FM-1", bill.getLong("id"));
        assertEquals("FM-1", service.getBillNo(noteId));
        assertEquals(bill.getLong("id"), service.queryBillByNo("FM-1").getLong("id"));
        assertEquals(1, service.queryFileByBillId(bill.getLong("id")).size());
        assertEquals(1, service.querySubTempFile().size());

        AbstractFormPlugin plugin = new AbstractFormPlugin();
        FormView view = new FormView("bds_scan");
        plugin.setView(view);
        RecognitionService.incFileCount("b-edit", 2);
        RecognitionService.incRecogCount("b-edit", "识别失败A");
        // fileCount is the 2 added just above. dealCount 3 counts the two recognitions from setUp
        // plus the failure, whose message appears as a notice.
        ProgressInfo progress = service.getProgressInfo("b-edit", plugin);
        assertEquals(2, progress.getFileCount());
        assertEquals(3, progress.getDealCount());
        assertTrue(view.getNotices().toString().contains("识别失败A"));
    }

    @Test
    void deletes() throws Exception {
        // With deleteAttachConfig set, delete removes the row, its invoice and the stored
        // snapshot.
        TestHost.saveConfig("bds_config", "deleteAttachConfig", "1");
        String snapshot = row(invoiceId).getString("snapshot_url");
        service.delete(Collections.singletonList(invoiceId));
        assertNull(row(invoiceId));
        assertNull(CollectFixtures.invoiceOf(invoiceId));
        assertFalse(FileServiceFactory.getAttachmentFileService().exists(snapshot));

        // 关联收票附件的文件：只标删除，收票附件及其关系删除
        DynamicObject att = BusinessDataServiceHelper.newDynamicObject("rim_attach");
        SaveServiceHelper.save(new DynamicObject[]{att});
        DynamicObject rel = BusinessDataServiceHelper.newDynamicObject("rim_attach_relation");
        rel.set("attach_id", String.valueOf(att.getLong("id")));
        SaveServiceHelper.save(new DynamicObject[]{rel});
        DynamicObject note = BusinessDataServiceHelper.loadSingle(noteId, "bds_file");
        note.set("rim_attachid", att.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{note});
        // A row linked to a receipt attachment is only marked deleted, while the attachment and
        // its relation rows are removed.
        service.delete(Collections.singletonList(noteId));
        assertEquals("1", row(noteId).getString("delete_status"));
        assertFalse(QueryServiceHelper.exists("rim_attach", new QFilter[]{new QFilter("id", "=", att.getLong("id"))}));
        assertFalse(QueryServiceHelper.exists("rim_attach_relation", new QFilter[]{new QFilter("id", "=", rel.getLong("id"))}));
    }

    @Test
    void deleteTempRemovesWaitingFiles() {
        DynamicObject note = BusinessDataServiceHelper.loadSingle(noteId, "bds_file");
        note.set("status", "submit");
        SaveServiceHelper.save(new DynamicObject[]{note});
        // deleteTemp removes rows not yet submitted and returns how many it removed. Only the
        // invoice row goes, because the note was just submitted.
        assertEquals(1, service.deleteTemp());
        assertNull(row(invoiceId));
        assertEquals("submit", row(noteId).getString("status"));
    }

    @Test
    void recognitionTypeSwitches() {
        // A null selection returns the prompt message and changes nothing.
        Pair<String, List<String>> none = FileCollectService.setGlobalInvoice(null);
        assertEquals("请勾选需要操作的文件", none.getLeft());
        assertEquals("请勾选需要操作的文件", FileCollectService.setChinaInvoice(null).getLeft());

        // Switching to global writes recognitionType 1 into file_detail_tag and removes the China
        // invoice row. The right side of the pair lists the ids that were switched.
        Pair<String, List<String>> global = FileCollectService.setGlobalInvoice(Collections.singletonList(String.valueOf(invoiceId)));
        assertEquals("", global.getLeft());
        assertEquals(Collections.singletonList(String.valueOf(invoiceId)), global.getRight());
        assertTrue(row(invoiceId).getString("file_detail_tag").contains("\"recognitionType\":\"1\""));
        assertNull(CollectFixtures.invoiceOf(invoiceId));
        // 已是全球发票的再设一次被拒绝
        assertFalse(FileCollectService.setGlobalInvoice(Collections.singletonList(String.valueOf(invoiceId))).getLeft().isEmpty());

        // Switching back writes recognitionType 0. A second switch to the same type is refused
        // with a message.
        assertEquals("", FileCollectService.setChinaInvoice(Collections.singletonList(String.valueOf(invoiceId))).getLeft());
        assertTrue(row(invoiceId).getString("file_detail_tag").contains("\"recognitionType\":\"0\""));
        assertFalse(FileCollectService.setChinaInvoice(Collections.singletonList(String.valueOf(invoiceId))).getLeft().isEmpty());
    }
}
