/**
 * Stand-in for the source system of the migration by data source (AsynMigrationData,
 * DownMigrationFile), on the HTTP server stand-in under PREFIX; the data-source record's URL and
 * parameter templates point at baseUrl():
 * - POST /token, JSON {"client_id", "client_secret"}: a client registered with start() gets
 *   {"code":"0000","data":{"access_token","expires_in"}}; any other gets code 1001.
 * - POST /bill/page?access_token=.., JSON {"pageNo", "pageSize", "startTime", "endTime",
 *   "scanStatusList"}: {"code":"0000","data":{"total","pageNo","records":[..]}}, the bills of the
 *   source's data that the run stores as rows of BILLS (bill_json: the bill as the source gives
 *   it; scan_time; scan_status), scan_time from startTime to endTime (a bare date is its whole
 *   day), ordered by id, pageNo counted from 1. A token it did not issue: "非法的TOKEN".
 * - GET /file?access_token=..&fileid=..: the file fileid, a path under the folder given to start().
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class MigrationSource implements HttpHandler {

    public static final String PREFIX = "/migsource";
    /** Entity of the source system's bills, stored by the run. */
    public static final String BILLS = "standin_source_bill";

    private static final Map<String, String> CLIENTS = new ConcurrentHashMap<>();
    private static final Set<String> TOKENS = ConcurrentHashMap.newKeySet();
    private static volatile Path folder;

    /** Serves the files of dir to the client (id, secret); returns the base URL. */
    public static synchronized String start(Path dir, String clientId, String secret) {
        folder = dir.toAbsolutePath().normalize();
        CLIENTS.put(clientId, secret);
        return StandInServer.start().handle(PREFIX + "/", new MigrationSource()).baseUrl() + PREFIX;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(PREFIX.length());
        Map<String, String> q = StandInServer.query(ex);
        JSONObject res = new JSONObject(true);
        try {
            if (path.equals("/token")) {
                JSONObject req = JSONObject.parseObject(StandInServer.bodyText(ex));
                String id = req == null ? null : req.getString("client_id");
                if (id != null && CLIENTS.containsKey(id) && CLIENTS.get(id).equals(req.getString("client_secret"))) {
                    String token = UUID.randomUUID().toString().replace("-", "");
                    TOKENS.add(token);
                    res.put("code", "0000");
                    res.put("data", new JSONObject().fluentPut("access_token", token).fluentPut("expires_in", 7200));
                } else {
                    res.put("code", "1001");
                    res.put("message", "client_id或client_secret错误");
                }
            } else if (!TOKENS.contains(q.get("access_token"))) {
                res.put("code", "1002");
                res.put("message", "非法的TOKEN");
            } else if (path.equals("/bill/page")) {
                res = page(JSONObject.parseObject(StandInServer.bodyText(ex)));
            } else if (path.equals("/file")) {
                String id = q.get("fileid") == null ? "" : q.get("fileid");
                Path f = folder.resolve(id).normalize();
                if (id.isEmpty() || !f.startsWith(folder) || !Files.isRegularFile(f)) {
                    StandInServer.reply(ex, 404, "text/plain", ("no file " + id).getBytes(StandardCharsets.UTF_8));
                } else {
                    String name = f.getFileName().toString();
                    ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=" + StandInServer.encodeSegment(name));
                    StandInServer.reply(ex, 200, "application/octet-stream", Files.readAllBytes(f));
                }
                return;
            } else {
                StandInServer.reply(ex, 404, "text/plain", ("no such service " + path).getBytes(StandardCharsets.UTF_8));
                return;
            }
        } catch (RuntimeException e) {
            res.clear();
            res.put("code", "9999");
            res.put("message", String.valueOf(e));
        }
        StandInServer.reply(ex, 200, "application/json;charset=utf-8", res.toJSONString().getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject page(JSONObject req) {
        QFilter filter = new QFilter("scan_time", ">=", time(req.getString("startTime"), false))
                .and("scan_time", "<", time(req.getString("endTime"), true));
        JSONArray status = req.getJSONArray("scanStatusList");
        if (status != null && !status.isEmpty()) {
            filter.and("scan_status", "in", status);
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(BILLS, "bill_json", filter.toArray(), "id");
        int size = Math.max(1, req.getIntValue("pageSize"));
        int pageNo = Math.max(1, req.getIntValue("pageNo"));
        JSONArray records = new JSONArray();
        for (int i = (pageNo - 1) * size; i < rows.length && i < pageNo * size; i++) {
            records.add(JSONObject.parseObject(rows[i].getString("bill_json")));
        }
        JSONObject data = new JSONObject(true);
        data.put("total", rows.length);
        data.put("pageNo", pageNo);
        data.put("records", records);
        return new JSONObject(true).fluentPut("code", "0000").fluentPut("data", data);
    }

    /** A time of the request; a bare date is the start of that day, or of the next one for an end. */
    private static Date time(String text, boolean end) {
        if (text == null || text.trim().isEmpty()) {
            throw new IllegalArgumentException((end ? "endTime" : "startTime") + " is required");
        }
        try {
            String t = text.trim();
            if (t.length() > 10) {
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(t);
            }
            Date day = new SimpleDateFormat("yyyy-MM-dd").parse(t);
            return end ? new Date(day.getTime() + 24L * 3600 * 1000) : day;
        } catch (ParseException e) {
            throw new IllegalArgumentException("bad time " + text);
        }
    }
}
