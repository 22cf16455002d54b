/*
 * Every helper writes through SaveServiceHelper and the attachment file service, so the data lasts
 * until the next TestHost.reset(). expense assembles a full rim expense from save, upload, pdf,
 * png and invoice. pushParam describes the same expense as a push request. pushedBill chains the
 * two, waits for the asynchronous push and returns the stored bds_bill id.
 */
package kd.imc.bds.common.expense;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.constant.InputInvoiceTypeEnum;

/**
 * 测试夹具：在收票（rim）侧存一张报销单的封面、附件与发票行及其文件，供影像同步与查询的任务读取。
 */
public final class RimFixture {

    /** 数电普票的发票类型 id。 */
    public static final long ELE_TYPE = InputInvoiceTypeEnum.ELECTRIC_ORDINARY.getCode();
    /** 纸质专票的发票类型 id。 */
    public static final long PAPER_TYPE = InputInvoiceTypeEnum.SPECIAL_PAPER.getCode();

    /**
     * No instances: every member is static.
     */
    private RimFixture() {
    }

    /** 收票侧的一张报销单：封面 coverNo、一个附件、每个流水号一张发票（第一个为电票，其余纸票）。 */
    public static void expense(String expenseId, String billType, String coverNo, String... serialNos) {
        // The expense type row uses billType as both number and name. Each call saves it again, so
        // two expenses of one type give two type rows.
        save("rim_expense_type", "number", billType, "name", billType);
        save("rim_expense", "expense_id", expenseId, "expense_num", "BX-" + expenseId, "entityid", billType);
        // The cover is a one-page PDF with a blue 80x60 PNG snapshot. Both paths embed coverNo, so
        // tests can look up /rim/cover/<coverNo>.pdf.
        save("rim_cover", "cover_no", coverNo, "cover_type", "1", "expense_id", expenseId,
                "cover_url", upload("/rim/cover/" + coverNo + ".pdf", pdf(1)),
                "snapshot_url", upload("/rim/cover/" + coverNo + ".png", png(Color.BLUE)));
        // The attachment is saved first because its generated id, stored as a string, links it to
        // the expense through rim_attach_relation.
        DynamicObject attach = save("rim_attach", "attach_no", "AT-" + expenseId, "original_file_name", "receipt.png",
                "file_extension", "png", "attach_url", upload("/rim/attach/" + expenseId + "/receipt.png", png(Color.GREEN)),
                "create_time", new Date());
        save("rim_attach_relation", "attach_id", String.valueOf(attach.getLong("id")), "expense_id", expenseId);
        for (int i = 0; i < serialNos.length; i++) {
            // The first serial number becomes an electronic ordinary invoice and the others paper
            // special invoices. Amounts grow by 100; for example, S1 and S2 give 100 and 200. With
            // no serial numbers, no invoices are saved.
            invoice(expenseId, serialNos[i], i == 0 ? ELE_TYPE : PAPER_TYPE, new BigDecimal(100 * (i + 1)));
        }
    }

    /** 收票推送的参数：封面号、发票流水号、收票附件。 */
    public static Map<String, Object> pushParam(String expenseId, String coverNo, String... serialNos) {
        Map<String, Object> param = new HashMap<>();
        param.put("expenseId", expenseId);
        param.put("entityId", "er_daily");
        param.put("expenseType", "er_daily");
        param.put("expenseNum", "BX-" + expenseId);
        param.put("orgId", "100000");
        param.put("resource", "rim");
        JSONArray covers = new JSONArray();
        covers.add(new JSONObject().fluentPut("coverNo", coverNo));
        param.put("coverDTOList", covers);
        JSONArray invoices = new JSONArray();
        for (String s : serialNos) {
            invoices.add(new JSONObject().fluentPut("serialNo", s));
        }
        param.put("invoiceList", invoices);
        JSONArray attaches = new JSONArray();
        // The attachment URL is built from the same path that expense uploads the receipt to.
        // attachNo_1 is the key as the push reads it.
        attaches.add(new JSONObject().fluentPut("attachUrl", "/rim/attach/" + expenseId + "/receipt.png")
                .fluentPut("originalFileName", "receipt.png").fluentPut("fileExtension", "png")
                .fluentPut("attachNo_1", "AT-" + expenseId));
        param.put("attachList", attaches);
        return param;
    }

    /** 收票侧存好报销单并推送入库，返回影像单据 id。 */
    public static long pushedBill(String expenseId, String coverNo, String... serialNos) throws InterruptedException {
        expense(expenseId, "er_daily", coverNo, serialNos);
        // The push completes on pool threads. The 20-second wait's result is ignored before the
        // bill id is queried.
        new ImagePushService().saveExpenseInfo(pushParam(expenseId, coverNo, serialNos));
        ThreadPools.awaitIdle(20000);
        return QueryServiceHelper.queryOne("bds_bill", "id", new QFilter[]{new QFilter("expense_id", "=", expenseId)}).getLong("id");
    }

    /** 收票侧的一张发票（PDF 原件与截图）。 */
    public static void invoice(String expenseId, String serialNo, long type, BigDecimal amount) {
        DynamicObject inv = BusinessDataServiceHelper.newDynamicObject("rim_invoice");
        inv.set("serial_no", serialNo);
        inv.set("invoice_type", type);
        inv.set("invoice_no", "NO" + serialNo);
        // Electronic invoices get an empty invoice code; the other types get "3100".
        inv.set("invoice_code", type == ELE_TYPE ? "" : "3100");
        inv.set("invoice_date", new Date());
        inv.set("total_amount", amount);
        inv.set("total_tax_amount", new BigDecimal("6.00"));
        inv.set("expense_id", expenseId);
        inv.set("createtime", new Date());
        // One item line per invoice, with the same amount as the invoice total.
        DynamicObject item = inv.getDynamicObjectCollection("items").addNew();
        item.set("goods_name", "服务费");
        item.set("tax_rate", "0.06");
        item.set("amount", amount);
        SaveServiceHelper.save(new DynamicObject[]{inv});
        // Each invoice gets a file row with a one-page PDF original and a red PNG snapshot. The
        // pixel value "80,60" matches the size png draws.
        save("rim_invoice_file", "serial_no", serialNo, "original_type", "1", "original_filename", serialNo + ".pdf",
                "pdf_url", upload("/rim/invoice/" + serialNo + ".pdf", pdf(1)),
                "snapshot_url", upload("/rim/invoice/" + serialNo + ".png", png(Color.RED)),
                "pixel", "80,60", "rotation_angle", 0, "create_time", new Date());
    }

    /**
     * kv alternates field names and values, so an odd length fails at kv[i + 1] and a non-String
     * name fails the cast. The saved row is returned so callers can read its generated id, as
     * expense does.
     */
    public static DynamicObject save(String entity, Object... kv) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < kv.length; i += 2) {
            row.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[]{row});
        return row;
    }

    public static String upload(String path, byte[] bytes) {
        // The name is the text after the last slash, for example FM005.pdf from
        // /rim/cover/FM005.pdf. With no slash, lastIndexOf gives -1 and the whole path is used.
        String name = path.substring(path.lastIndexOf('/') + 1);
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(bytes)));
    }

    /**
     * Builds a PDF of the given number of blank default-size pages; zero gives a document with no
     * pages. IOException is rethrown unchecked so the call can sit inside argument lists.
     */
    public static byte[] pdf(int pages) {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Fills an 80x60 RGB image completely with one colour. Tests compare these bytes with stored
     * copies, which relies on one colour always giving the same PNG bytes.
     */
    public static byte[] png(Color color) {
        BufferedImage img = new BufferedImage(80, 60, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(color);
        g.fillRect(0, 0, 80, 60);
        g.dispose();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            ImageIO.write(img, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
