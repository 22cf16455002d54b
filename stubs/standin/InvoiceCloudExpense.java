/**
 * Stand-in for the invoice cloud's expense-invoice queries (the ones AwsService posts), served by
 * StandInServer under InvoiceCloud.PREFIX next to the token path of standin.InvoiceCloud; every call needs
 * an access_token issued there. The cloud's expense data is the receipt (rim) data held in the store (see
 * standin.rim.RimExpenseData); the files it names are served under FILES from the file service, so
 * callers download them over http.
 * - POST m6/bill/expense/message/query/expenseId/thirdparty: body AES/ECB/PKCS5 + Base64 with the
 *   client's encrypt key (dim_imc_config_fpy encryptkey of that client, or er_bd_kdinvoicecloudcfg
 *   encrypt_key), plain {"expenseId"}. Answers {"errcode": "0000", "expenseId", "expenseNum",
 *   "data": {"cover": [{coverNo, localUrl, snapshotUrl, pdfUrl}], "attachment": [{localUrl, snapshotUrl,
 *   pdfUrl, attachmentName, attachmentType, originalFileName}], "invoice": [{serialNo}]}};
 *   "1001" for a body that does not decrypt, "1002" for an expense the cloud does not hold.
 * - POST m3/bill/firmament/img/handle?eventType=17: body {"serialNo": [...]}; answers {"errcode": "0000",
 *   "data": [invoice with serialNo, invoiceType, invoiceNo, amounts, items, fileType, originalFileName,
 *   downloadUrl, pdfurl, snapshotUrl, pixel, rotationAngle, invoiceFiles]}; "1001" without eventType 17
 *   or serial numbers.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.rim.RimExpenseData;

public final class InvoiceCloudExpense {

    public static final String EXPENSE = "/m6/bill/expense/message/query/expenseId/thirdparty";
    public static final String INVOICE = "/m3/bill/firmament/img/handle";
    public static final String FILES = "/doc/file";

    private InvoiceCloudExpense() {
    }

    /** Starts the invoice cloud (token included) with these paths; returns its URL (dim_imc_config_fpy url). */
    public static String start() {
        String url = InvoiceCloud.start();
        StandInServer server = StandInServer.start();
        server.handle(InvoiceCloud.PREFIX + EXPENSE, guarded(new Call() {
            @Override
            public JSONObject answer(HttpExchange ex, Map<String, String> q) throws IOException {
                return expense(ex, q.get("access_token"));
            }
        }));
        server.handle(InvoiceCloud.PREFIX + INVOICE, guarded(new Call() {
            @Override
            public JSONObject answer(HttpExchange ex, Map<String, String> q) throws IOException {
                return invoices(q.get("eventType"), JSONObject.parseObject(StandInServer.bodyText(ex)));
            }
        }));
        server.handle(InvoiceCloud.PREFIX + FILES + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                String raw = ex.getRequestURI().getRawPath().substring((InvoiceCloud.PREFIX + FILES).length());
                sendFile(ex, StandInServer.decodePath(raw));
            }
        });
        return url;
    }

    private interface Call {
        JSONObject answer(HttpExchange ex, Map<String, String> query) throws IOException;
    }

    private static HttpHandler guarded(final Call call) {
        return new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                Map<String, String> q = StandInServer.query(ex);
                JSONObject ret;
                if (!InvoiceCloud.validToken(q.get("access_token"))) {
                    ret = result("1003", "access_token无效");
                } else {
                    try {
                        ret = call.answer(ex, q);
                    } catch (RuntimeException e) {
                        ret = result("9999", String.valueOf(e.getMessage()));
                    }
                }
                InvoiceCloud.reply(ex, ret);
            }
        };
    }

    /** The cloud URL of a file the store holds. */
    static String fileUrl(String path) {
        if (path == null || path.isEmpty()) {
            return "";
        }
        String p = path.startsWith("/") ? path : "/" + path;
        return StandInServer.start().baseUrl() + InvoiceCloud.PREFIX + FILES + StandInServer.encodePath(p);
    }

    private static final Function<String, String> URL = InvoiceCloudExpense::fileUrl;

    private static JSONObject expense(HttpExchange ex, String token) throws IOException {
        String key = encryptKey(InvoiceCloud.clientOf(token));
        JSONObject req = decrypt(StandInServer.bodyText(ex), key);
        if (req == null) {
            return result("1001", "参数解密失败");
        }
        String expenseId = req.getString("expenseId");
        DynamicObject expense = RimExpenseData.expense(expenseId, null);
        if (expense == null) {
            return result("1002", "报销单不存在: " + expenseId);
        }
        JSONArray covers = new JSONArray();
        for (Object o : RimExpenseData.covers(expenseId, URL)) {
            JSONObject c = (JSONObject) o;
            JSONObject cover = new JSONObject(true);
            cover.put("coverNo", c.getString("coverNo"));
            cover.put("localUrl", c.getString("localUrl"));
            cover.put("snapshotUrl", c.getString("snapshotUrl"));
            cover.put("pdfUrl", c.getString("pdfUrl"));
            covers.add(cover);
        }
        JSONArray attachments = new JSONArray();
        for (Object o : RimExpenseData.attachments(expenseId, URL)) {
            JSONObject a = (JSONObject) o;
            JSONObject att = new JSONObject(true);
            att.put("localUrl", a.getString("localUrl"));
            att.put("snapshotUrl", a.getString("snapshotUrl"));
            att.put("pdfUrl", a.getString("pdfUrl"));
            att.put("attachmentName", a.getString("attachmentName"));
            att.put("attachmentType", a.getString("attachmentType"));
            att.put("originalFileName", a.getString("originalFileName"));
            attachments.add(att);
        }
        JSONArray invoices = new JSONArray();
        for (String serialNo : RimExpenseData.serialNos(expenseId)) {
            invoices.add(new JSONObject().fluentPut("serialNo", serialNo));
        }
        JSONObject data = new JSONObject(true);
        data.put("cover", covers);
        data.put("attachment", attachments);
        data.put("invoice", invoices);
        JSONObject ret = result("0000", "成功");
        ret.put("expenseId", expenseId);
        ret.put("expenseNum", expense.getString("expense_num"));
        ret.put("invoiceCount", invoices.size());
        ret.put("attachmentCount", attachments.size());
        ret.put("data", data);
        return ret;
    }

    private static JSONObject invoices(String eventType, JSONObject req) {
        JSONArray serialNos = req == null ? null : req.getJSONArray("serialNo");
        if (!"17".equals(eventType) || serialNos == null || serialNos.isEmpty()) {
            return result("1001", "参数错误");
        }
        List<String> list = new ArrayList<>();
        for (int i = 0; i < serialNos.size(); i++) {
            list.add(serialNos.getString(i));
        }
        JSONArray data = RimExpenseData.invoices(list, URL);
        JSONObject ret = result("0000", "成功");
        ret.put("totalElement", data.size());
        ret.put("data", data);
        return ret;
    }

    /** The encrypt key of a client, from the stored invoice-cloud settings. */
    private static String encryptKey(String clientId) {
        if (clientId == null) {
            return null;
        }
        for (DynamicObject row : QueryServiceHelper.query("invsm_param_configuration", "config_type,config_key,config_value",
                new QFilter[]{new QFilter("config_value", "=", clientId)})) {
            String k = row.getString("config_key");
            if (k != null && k.endsWith("clientid")) {
                DynamicObject e = QueryServiceHelper.queryOne("invsm_param_configuration", "config_value", new QFilter[]{
                        new QFilter("config_type", "=", row.getString("config_type")),
                        new QFilter("config_key", "=", k.substring(0, k.length() - "clientid".length()) + "encryptkey")});
                if (e != null) {
                    return e.getString("config_value");
                }
            }
        }
        DynamicObject cfg = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "encrypt_key",
                new QFilter[]{new QFilter("client_id", "=", clientId)});
        return cfg == null ? null : cfg.getString("encrypt_key");
    }

    private static JSONObject decrypt(String body, String key) {
        // Only a key of exactly 16 characters after trimming is tried, so a 24- or 32-byte AES
        // key, which Cipher itself would accept, is answered as a body that does not decrypt
        // (1001).
        if (key == null || key.trim().length() != 16 || body == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key.trim().getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] plain = cipher.doFinal(Base64.getMimeDecoder().decode(body.trim()));
            return JSONObject.parseObject(new String(plain, StandardCharsets.UTF_8));
        } catch (Exception e) {
            return null;
        }
    }

    private static JSONObject result(String code, String description) {
        JSONObject ret = new JSONObject(true);
        ret.put("errcode", code);
        ret.put("description", description);
        return ret;
    }

    private static void sendFile(HttpExchange ex, String path) throws IOException {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        if (path == null || path.isEmpty() || !fs.exists(path)) {
            StandInServer.reply(ex, 404, "text/plain;charset=UTF-8", ("file not found: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (InputStream in = fs.getInputStream(path)) {
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                bos.write(buf, 0, n);
            }
        }
        String type = URLConnection.guessContentTypeFromName(path.toLowerCase());
        if (type == null) {
            type = path.toLowerCase().endsWith(".pdf") ? "application/pdf" : "application/octet-stream";
        }
        StandInServer.reply(ex, 200, type, bos.toByteArray());
    }
}
