/**
 * Stand-in for the rim app's FpzsService (reached through DispatchServiceHelper). checkNew: the invoice
 * check of a recognised invoice. With no tax authority to ask, an invoice passes when it carries the
 * check elements (a type other than "其他票", a number, a date, an amount, and for the paper and
 * electronic VAT types a code): the answer's data is the invoice marked checkStatus "1"; otherwise the
 * answer is an error with no data.
 * signInvoice(serialNos) / unSignInvoice(serialNos): set sign_status "1" / "0" (and sign_time) on the
 * stored rim_invoice rows of those serial numbers; answer {"errcode": "0000", "data": [changed serial
 * numbers]}, errcode "0002" naming the serial numbers rim does not hold (the known ones still change),
 * "0001" for an empty list.
 */
package standin.rim;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;

import standin.Codes;

public class FpzsService {

    /** query(serialNos): the rim invoices of those serial numbers, {"errcode": "0000", "data": [invoice...]}
     *  (see RimExpenseData; file fields are file-service paths). */
    public JSONObject query(java.util.List<String> serialNos) {
        JSONObject ret = new JSONObject(true);
        ret.put("errcode", "0000");
        ret.put("description", "success");
        ret.put("data", RimExpenseData.invoices(serialNos, s -> s == null ? "" : s));
        return ret;
    }

    /** queryInvoiceAndFile({billId}): what rim holds for an expense bill: {"coverData", "attachment",
     *  "invoiceData"} (empty lists for a bill rim does not hold). */
    public JSONObject queryInvoiceAndFile(Map<String, Object> param) {
        String billId = param == null || param.get("billId") == null ? "" : String.valueOf(param.get("billId"));
        java.util.function.Function<String, String> path = s -> s == null ? "" : s;
        JSONObject ret = new JSONObject(true);
        ret.put("billId", billId);
        ret.put("coverData", RimExpenseData.covers(billId, path));
        ret.put("attachment", RimExpenseData.attachments(billId, path));
        ret.put("invoiceData", RimExpenseData.invoices(RimExpenseData.serialNos(billId), path));
        return ret;
    }

    public JSONObject checkNew(Map<String, Object> param) {
        JSONObject invoice = param instanceof JSONObject ? (JSONObject) param : new JSONObject(param);
        JSONObject checked = check(invoice);
        if (checked == null) {
            return RecognitionService.result("1002", "查验要素不全", null);
        }
        return RecognitionService.result("0000", "查验成功", checked);
    }

    /** The checked copy of an invoice, or null when its check elements are missing. */
    static JSONObject check(JSONObject invoice) {
        Long type = invoice.getLong("invoiceType");
        if (type == null || type == 0 || type == Codes.OTHER_INVOICE) {
            return null;
        }
        String no = invoice.getString("invoiceNo");
        if (no == null || no.isEmpty() || invoice.get("invoiceDate") == null || invoice.get("totalAmount") == null) {
            return null;
        }
        String code = invoice.getString("invoiceCode");
        boolean needsCode = type == 961640097369875456L || type == 961639799666521088L || type == 961634333825754112L
                || type == 961639304377984000L;
        if (needsCode && (code == null || code.isEmpty())) {
            return null;
        }
        JSONObject checked = (JSONObject) invoice.clone();
        checked.put("checkStatus", "1");
        checked.put("checkTime", System.currentTimeMillis());
        return checked;
    }

    public JSONObject signInvoice(java.util.List<String> serialNos) {
        return sign(serialNos, "1");
    }

    public JSONObject unSignInvoice(java.util.List<String> serialNos) {
        return sign(serialNos, "0");
    }

    private static JSONObject sign(java.util.List<String> serialNos, String signStatus) {
        JSONObject ret = new JSONObject(true);
        if (serialNos == null || serialNos.isEmpty()) {
            ret.put("errcode", "0001");
            ret.put("description", "serial numbers are empty");
            return ret;
        }
        java.util.Set<String> wanted = new java.util.LinkedHashSet<>(serialNos);
        kd.bos.dataentity.entity.DynamicObject[] rows = kd.bos.servicehelper.BusinessDataServiceHelper.load(
                "rim_invoice", "*", new kd.bos.orm.query.QFilter[]{
                        new kd.bos.orm.query.QFilter("serial_no", "in", new java.util.ArrayList<>(wanted))});
        com.alibaba.fastjson.JSONArray done = new com.alibaba.fastjson.JSONArray();
        for (kd.bos.dataentity.entity.DynamicObject row : rows) {
            row.set("sign_status", signStatus);
            row.set("sign_time", new java.util.Date());
            done.add(row.getString("serial_no"));
        }
        if (rows.length > 0) {
            kd.bos.servicehelper.operation.SaveServiceHelper.save(rows);
        }
        wanted.removeAll(done);
        ret.put("errcode", wanted.isEmpty() ? "0000" : "0002");
        ret.put("description", wanted.isEmpty() ? "success" : "invoices not found: " + wanted);
        ret.put("data", done);
        return ret;
    }
}
