/**
 * Stand-in for the rim (receipt) app's expense-bill data, read from its stored rows; shared by the rim
 * service stand-ins (ImageFileService, FpzsService.query/queryInvoiceAndFile) and the invoice cloud's
 * expense queries (standin.InvoiceCloudExpense). Rows:
 * - rim_expense: expense_id, expense_num, entityid (bill type), resource; his_sync_time / his_sync_count
 *   are written by ImageFileService.invoiceHisDataSyncBill.
 * - rim_cover: cover_no, cover_type, cover_url, snapshot_url, expense_id.
 * - rim_attach: attach_no, attach_url, original_file_name, file_extension, snapshot_url, attach_type,
 *   create_time; linked to a bill by rim_attach_relation (attach_id as text, expense_id).
 * - rim_invoice: serial_no, invoice_type (invoice type id), invoice_code, invoice_no, invoice_date,
 *   invoice_amount, total_amount, total_tax_amount, saler_name, saler_tax_no, buyer_name, buyer_tax_no,
 *   remark, createtime, expense_id, entry "items" (goods_name, tax_rate, amount, tax_amount).
 * - rim_invoice_file: serial_no, original_type ("1" pdf, "4" ofd, "9" xml, else image),
 *   original_filename, pdf_url, ofd_url, xml_url, snapshot_url, rotation_angle, region, pixel, create_time.
 * File fields hold file-service paths; each caller passes how they are named in its answers.
 */
package standin.rim;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class RimExpenseData {

    private RimExpenseData() {
    }

    /** The rim bill of an expense id (and bill type, when given); null when rim has none. */
    public static DynamicObject expense(String expenseId, String billType) {
        if (expenseId == null || expenseId.isEmpty()) {
            return null;
        }
        QFilter typeQf = billType == null || billType.isEmpty() ? null : new QFilter("entityid", "=", billType);
        return BusinessDataServiceHelper.loadSingle("rim_expense", "*",
                new QFilter[]{new QFilter("expense_id", "=", expenseId), typeQf});
    }

    /** Covers of an expense: coverId, coverNo, coverType, coverUrl, localUrl, snapshotUrl, pdfUrl. */
    public static JSONArray covers(String expenseId, Function<String, String> url) {
        JSONArray arr = new JSONArray();
        for (DynamicObject c : QueryServiceHelper.query("rim_cover", "*",
                new QFilter[]{new QFilter("expense_id", "=", expenseId)}, "id")) {
            JSONObject j = new JSONObject(true);
            String coverUrl = url.apply(c.getString("cover_url"));
            j.put("coverId", c.getString("id"));
            j.put("serialNo", c.getString("id"));
            j.put("coverNo", c.getString("cover_no"));
            j.put("coverType", c.getString("cover_type"));
            j.put("coverUrl", coverUrl);
            j.put("localUrl", coverUrl);
            j.put("snapshotUrl", url.apply(c.getString("snapshot_url")));
            j.put("pdfUrl", isPdf(c.getString("cover_url")) ? coverUrl : "");
            arr.add(j);
        }
        return arr;
    }

    /** Attachments of an expense, in the attach-row order. */
    public static JSONArray attachments(String expenseId, Function<String, String> url) {
        JSONArray arr = new JSONArray();
        List<Long> ids = new ArrayList<>();
        for (DynamicObject r : QueryServiceHelper.query("rim_attach_relation", "attach_id",
                new QFilter[]{new QFilter("expense_id", "=", expenseId)})) {
            try {
                ids.add(Long.valueOf(r.getString("attach_id")));
            } catch (NumberFormatException e) {
                // not an attachment of rim
            }
        }
        if (ids.isEmpty()) {
            return arr;
        }
        for (DynamicObject a : QueryServiceHelper.query("rim_attach", "*", new QFilter[]{new QFilter("id", "in", ids)}, "id")) {
            JSONObject j = new JSONObject(true);
            String attachUrl = url.apply(a.getString("attach_url"));
            String name = a.getString("original_file_name");
            String ext = a.getString("file_extension");
            if ((ext == null || ext.isEmpty()) && name != null && name.lastIndexOf('.') > 0) {
                ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
            }
            j.put("attachId", a.getString("id"));
            j.put("attachNo", a.getString("attach_no"));
            j.put("attachNo_1", a.getString("attach_no"));
            j.put("attachType", a.getString("attach_type"));
            j.put("attachUrl", attachUrl);
            j.put("localUrl", attachUrl);
            j.put("pdfUrl", "pdf".equalsIgnoreCase(ext) ? attachUrl : "");
            j.put("originalFileName", name);
            j.put("attachmentName", name);
            j.put("attachmentType", a.getString("attach_type"));
            j.put("fileExtension", ext);
            j.put("snapshotUrl", url.apply(a.getString("snapshot_url")));
            j.put("createTime", format(a.getDate("create_time"), "yyyy-MM-dd HH:mm:ss"));
            arr.add(j);
        }
        return arr;
    }

    /** Serial numbers of the invoices of an expense. */
    public static List<String> serialNos(String expenseId) {
        List<String> list = new ArrayList<>();
        for (DynamicObject i : QueryServiceHelper.query("rim_invoice", "serial_no",
                new QFilter[]{new QFilter("expense_id", "=", expenseId)}, "id")) {
            list.add(i.getString("serial_no"));
        }
        return list;
    }

    /** The invoices of those serial numbers, each with its file's fields; unknown numbers are left out. */
    public static JSONArray invoices(Collection<String> serialNos, Function<String, String> url) {
        JSONArray arr = new JSONArray();
        if (serialNos == null || serialNos.isEmpty()) {
            return arr;
        }
        List<String> wanted = new ArrayList<>(serialNos);
        Map<String, DynamicObject> files = new LinkedHashMap<>();
        for (DynamicObject f : QueryServiceHelper.query("rim_invoice_file", "*",
                new QFilter[]{new QFilter("serial_no", "in", wanted)})) {
            files.put(f.getString("serial_no"), f);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load("rim_invoice", "*",
                new QFilter[]{new QFilter("serial_no", "in", wanted)}, "id");
        for (DynamicObject inv : rows) {
            arr.add(invoice(inv, files.get(inv.getString("serial_no")), url));
        }
        return arr;
    }

    private static JSONObject invoice(DynamicObject inv, DynamicObject file, Function<String, String> url) {
        JSONObject j = new JSONObject(true);
        String serialNo = inv.getString("serial_no");
        j.put("serialNo", serialNo);
        Object type = inv.get("invoice_type");
        if (type instanceof DynamicObject) {
            type = ((DynamicObject) type).getPkValue();
        }
        j.put("invoiceType", type == null ? null : String.valueOf(type));
        j.put("invoiceCode", nvl(inv.getString("invoice_code")));
        j.put("invoiceNo", nvl(inv.getString("invoice_no")));
        j.put("invoiceDate", format(inv.getDate("invoice_date"), "yyyy-MM-dd"));
        j.put("invoiceAmount", amount(inv, "invoice_amount"));
        j.put("totalAmount", amount(inv, "total_amount"));
        j.put("totalTaxAmount", amount(inv, "total_tax_amount"));
        j.put("salerName", nvl(inv.getString("saler_name")));
        j.put("salerTaxNo", nvl(inv.getString("saler_tax_no")));
        j.put("buyerName", nvl(inv.getString("buyer_name")));
        j.put("buyerTaxNo", nvl(inv.getString("buyer_tax_no")));
        j.put("remark", nvl(inv.getString("remark")));
        j.put("signStatus", nvl(inv.getString("sign_status")));
        JSONArray items = new JSONArray();
        for (DynamicObject it : inv.getDynamicObjectCollection("items")) {
            JSONObject item = new JSONObject(true);
            item.put("goodsName", nvl(it.getString("goods_name")));
            item.put("taxRate", nvl(it.getString("tax_rate")));
            item.put("detailAmount", amount(it, "amount"));
            item.put("taxAmount", amount(it, "tax_amount"));
            items.add(item);
        }
        j.put("items", items);
        if (file != null) {
            String originalType = nvl(file.getString("original_type"));
            String pdf = url.apply(file.getString("pdf_url"));
            String ofd = url.apply(file.getString("ofd_url"));
            String xml = url.apply(file.getString("xml_url"));
            String snapshot = url.apply(file.getString("snapshot_url"));
            String download = "1".equals(originalType) ? pdf : "4".equals(originalType) ? ofd
                    : "9".equals(originalType) ? xml : snapshot;
            String name = nvl(file.getString("original_filename"));
            j.put("fileType", originalType);
            j.put("originalFileName", name);
            j.put("downloadUrl", download);
            j.put("pdfurl", pdf);
            j.put("ofdUrl", ofd);
            j.put("snapshotUrl", snapshot);
            j.put("pixel", nvl(file.getString("pixel")));
            j.put("rotationAngle", file.getInt("rotation_angle"));
            j.put("region", nvl(file.getString("region")));
            JSONArray invoiceFiles = new JSONArray();
            JSONObject f = new JSONObject(true);
            f.put("fileName", name);
            f.put("url", download);
            f.put("serialNo", serialNo);
            invoiceFiles.add(f);
            j.put("invoiceFiles", invoiceFiles);
        }
        return j;
    }

    private static boolean isPdf(String path) {
        return path != null && path.toLowerCase().endsWith(".pdf");
    }

    private static String amount(DynamicObject row, String field) {
        BigDecimal v = row.getBigDecimal(field);
        return v == null ? "0.00" : v.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString();
    }

    private static String nvl(String s) {
        return s == null ? "" : s;
    }

    static String format(Date d, String pattern) {
        return d == null ? "" : new SimpleDateFormat(pattern).format(d);
    }
}
