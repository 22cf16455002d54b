/**
 * Stand-in for the invoice cloud (the HTTP API that AwsFpyService calls): served by StandInServer under
 * PREFIX; dim_imc_config_fpy "url" points at {@link #start()}'s URL.
 * - POST base/oauth/token {client_id, sign = md5(client_id + client_secret + timestamp), timestamp}:
 *   checks the client against the credentials stored in config (invsm_param_configuration rows of
 *   dim_imc_config_fpy-like types: clientid/clientsecret) and er_bd_kdinvoicecloudcfg rows, and issues
 *   an access_token that the other paths require.
 * - POST ai/knowledge/match/file (multipart "file"): classification (see Classifiers).
 * - POST ai/knowledge/nlpService/document/analyze (multipart "file", templateId, fileHash): document
 *   analysis read from the codes on the document. templateId 4: order/loading numbers (Classifiers);
 *   otherwise one invoice per code that is an invoice QR code or a JSON object with invoice fields
 *   (docType, invoiceNumber, invoiceDate, totalAmount, currency, sellerName, sellerTaxNo, buyerName,
 *   buyerTaxNo), in the header/basic/billFrom/billTo shape; none gives an empty data list.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class InvoiceCloud {

    public static final String PREFIX = "/invoicecloud";

    private static final String MATCH_FILE = "/ai/knowledge/match/file";
    private static final String ANALYZE = "/ai/knowledge/nlpService/document/analyze";
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    private InvoiceCloud() {
    }

    /** Starts the server stand-in with the invoice cloud and returns the URL to store as dim_imc_config_fpy url. */
    public static String start() {
        StandInServer server = StandInServer.start();
        server.handle(PREFIX + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    dispatch(ex);
                } catch (RuntimeException e) {
                    JSONObject ret = new JSONObject();
                    ret.put("errcode", "9999");
                    ret.put("description", String.valueOf(e.getMessage()));
                    reply(ex, ret);
                }
            }
        });
        return server.baseUrl() + PREFIX;
    }

    /** Whether a token was issued by the token path. */
    public static boolean validToken(String token) {
        return token != null && TOKENS.containsKey(token);
    }

    /** The client id a token was issued to, or null. */
    public static String clientOf(String token) {
        return token == null ? null : TOKENS.get(token);
    }

    private static void dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> query = StandInServer.query(ex);
        if ("/base/oauth/token".equals(path)) {
            reply(ex, token(JSONObject.parseObject(StandInServer.bodyText(ex))));
            return;
        }
        if (!MATCH_FILE.equals(path) && !ANALYZE.equals(path)) {
            StandInServer.reply(ex, 404, "text/plain;charset=UTF-8", ("no such path: " + path).getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (!validToken(query.get("access_token"))) {
            JSONObject ret = new JSONObject();
            ret.put("errcode", "1003");
            ret.put("description", "access_token无效");
            reply(ex, ret);
            return;
        }
        Map<String, Object[]> parts = Codes.multipart(ex.getRequestHeaders().getFirst("Content-Type"), StandInServer.body(ex));
        reply(ex, MATCH_FILE.equals(path) ? Classifiers.matchFile(parts.get("file"), "true".equals(query.get("return_file"))) : analyze(parts));
    }

    private static JSONObject token(JSONObject req) {
        JSONObject ret = new JSONObject(true);
        String clientId = req == null ? null : req.getString("client_id");
        String secret = clientId == null ? null : secretOf(clientId);
        String expected = secret == null ? null : md5(clientId + secret + req.getString("timestamp"));
        if (expected == null || !expected.equalsIgnoreCase(req.getString("sign"))) {
            ret.put("errcode", "1001");
            ret.put("description", secret == null ? "client_id不存在" : "签名错误");
            return ret;
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        // Issued tokens stay valid for as long as the process runs, because nothing ever removes
        // them from TOKENS. The reply still gives OAuth's expires_in of 7200, which in OAuth tells
        // the client that the token lasts 7200 seconds.
        TOKENS.put(token, clientId);
        ret.put("errcode", "0000");
        ret.put("description", "操作成功");
        ret.put("access_token", token);
        ret.put("token_type", "bearer");
        ret.put("expires_in", 7200);
        return ret;
    }

    /** The secret of a client, from the stored invoice-cloud settings. */
    private static String secretOf(String clientId) {
        for (DynamicObject row : QueryServiceHelper.query("invsm_param_configuration", "config_type,config_key,config_value",
                new QFilter[]{new QFilter("config_value", "=", clientId)})) {
            String key = row.getString("config_key");
            if (key != null && key.endsWith("clientid")) {
                String secretKey = key.substring(0, key.length() - "clientid".length()) + "clientsecret";
                DynamicObject s = QueryServiceHelper.queryOne("invsm_param_configuration", "config_value",
                        new QFilter[]{new QFilter("config_type", "=", row.getString("config_type")), new QFilter("config_key", "=", secretKey)});
                if (s != null) {
                    return s.getString("config_value");
                }
            }
        }
        DynamicObject cfg = QueryServiceHelper.queryOne("er_bd_kdinvoicecloudcfg", "client_id,client_secret",
                new QFilter[]{new QFilter("client_id", "=", clientId)});
        return cfg == null ? null : cfg.getString("client_secret");
    }

    private static JSONObject analyze(Map<String, Object[]> parts) {
        JSONObject ret = new JSONObject(true);
        Object[] file = parts.get("file");
        if (file == null) {
            ret.put("errcode", "1001");
            ret.put("description", "缺少文件");
            return ret;
        }
        List<Codes.Code> codes;
        try {
            codes = Codes.decode((byte[]) file[1]);
        } catch (IOException | RuntimeException e) {
            ret.put("errcode", "2001");
            ret.put("description", "文件无法解析: " + e.getMessage());
            return ret;
        }
        JSONArray data;
        if ("4".equals(Codes.text(parts, "templateId"))) {
            data = Classifiers.orderAndLoading(codes);
        } else {
            data = new JSONArray();
            String fileHash = Codes.text(parts, "fileHash");
            for (Codes.Code c : codes) {
                JSONObject doc = document(c.text);
                if (doc != null) {
                    JSONObject basic = doc.getJSONObject("header").getJSONObject("basic");
                    basic.put("sourceFileHash", fileHash == null ? "" : fileHash);
                    JSONArray page = new JSONArray();
                    page.add(String.valueOf(c.page + 1));
                    basic.put("page", page);
                    data.add(doc);
                }
            }
        }
        ret.put("errcode", "0000");
        ret.put("description", "Success");
        ret.put("docPages", codes.isEmpty() ? 0 : codes.get(codes.size() - 1).page + 1);
        ret.put("data", data);
        return ret;
    }

    /** The analysed document of one code, or null when the code tells no invoice. */
    private static JSONObject document(String text) {
        JSONObject src = Codes.jsonOf(text);
        JSONObject qr = Codes.parseInvoiceQr(text);
        if (src == null && qr == null) {
            return null;
        }
        if (src == null) {
            src = new JSONObject();
            src.put("docType", "invoice");
            src.put("invoiceNumber", qr.getString("invoiceNo"));
            src.put("invoiceCode", qr.getString("invoiceCode"));
            src.put("invoiceDate", new SimpleDateFormat("yyyy-MM-dd").format(new Date(qr.getLongValue("invoiceDate"))));
            src.put("totalAmount", qr.getBigDecimal("totalAmount").toPlainString());
            src.put("currency", "CNY");
        } else if (!src.containsKey("invoiceNumber") && !src.containsKey("docType")) {
            return null;
        }
        JSONObject basic = new JSONObject(true);
        basic.put("docType", str(src, "docType", "invoice"));
        basic.put("invoiceNumber", str(src, "invoiceNumber", ""));
        basic.put("invoiceCode", str(src, "invoiceCode", ""));
        basic.put("invoiceDate", str(src, "invoiceDate", ""));
        basic.put("totalAmount", str(src, "totalAmount", ""));
        basic.put("totalTaxAmount", str(src, "totalTaxAmount", ""));
        String net = "";
        try {
            net = new BigDecimal(str(src, "totalAmount", "0")).subtract(new BigDecimal(str(src, "totalTaxAmount", "0"))).toPlainString();
        } catch (NumberFormatException e) {
            // left empty
        }
        basic.put("totalNetAmount", net);
        basic.put("currency", str(src, "currency", ""));
        JSONObject billFrom = new JSONObject(true);
        billFrom.put("billFromName", str(src, "sellerName", ""));
        billFrom.put("billFromTaxIdentificationNumber", str(src, "sellerTaxNo", ""));
        billFrom.put("billFromCountry", str(src, "sellerCountry", ""));
        JSONObject billTo = new JSONObject(true);
        billTo.put("billToName", str(src, "buyerName", ""));
        billTo.put("billToTaxIdentificationNumber", str(src, "buyerTaxNo", ""));
        JSONObject header = new JSONObject(true);
        header.put("basic", basic);
        header.put("billFrom", billFrom);
        header.put("billTo", billTo);
        JSONObject doc = new JSONObject(true);
        doc.put("header", header);
        doc.put("detail", new JSONObject());
        return doc;
    }

    private static String str(JSONObject o, String key, String def) {
        String v = o.getString(key);
        return v == null ? def : v;
    }

    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static void reply(HttpExchange ex, JSONObject ret) throws IOException {
        StandInServer.reply(ex, 200, "application/json;charset=UTF-8", ret.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
