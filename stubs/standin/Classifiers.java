/**
 * Stand-in for the file classifier services: the invoice cloud's match_file (served by InvoiceCloud), the
 * local base-AI classifier service that PrivateClassifyServiceImpl posts to (path PRIVATE, the URL set in
 * bds_config local_baseai_service_url or as the class's "#" parameter), and the order/loading-number
 * reading of the document analyze that BaiSiAutoClassifyServiceImpl asks for (templateId 4).
 * Classification reads the codes on the file's first page: an invoice QR code -> invoice; another QR
 * code or a barcode (a cover number) -> other with that code; nothing -> other. The angle is the
 * counterclockwise turn that makes the first code upright. A code holding a JSON object with
 * orderNumber and loadingNumber answers the order/loading reading.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.ResultPoint;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

public final class Classifiers {

    /** Path of the local base-AI classifier service. */
    public static final String PRIVATE = "/baseai/classify";

    private Classifiers() {
    }

    /** Registers the local classifier service on the server stand-in and returns its URL. */
    public static String startPrivate() {
        StandInServer server = StandInServer.start();
        server.handle(PRIVATE, new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                byte[] body = StandInServer.body(ex);
                Map<String, Object[]> parts = Codes.multipart(ex.getRequestHeaders().getFirst("Content-Type"), body);
                boolean returnFile = "true".equals(StandInServer.query(ex).get("return_file"));
                JSONObject ret = matchFile(parts.get("file"), returnFile);
                reply(ex, ret);
            }
        });
        return server.baseUrl() + PRIVATE;
    }

    /** The match_file answer for an uploaded file part ([file name, bytes]). */
    public static JSONObject matchFile(Object[] filePart, boolean returnFile) {
        JSONObject ret = new JSONObject(true);
        if (filePart == null) {
            ret.put("errcode", "1001");
            ret.put("description", "缺少文件");
            return ret;
        }
        byte[] bytes = (byte[]) filePart[1];
        try {
            List<BufferedImage> pages = Codes.pages(bytes, 1);
            if (pages.isEmpty()) {
                ret.put("errcode", "2001");
                ret.put("description", "文件无法解析");
                return ret;
            }
            BufferedImage first = pages.get(0);
            List<Codes.Code> codes = Codes.decode(first, 0);
            JSONObject data = new JSONObject(true);
            String name = "other";
            String qrcode = "";
            String barcode = "";
            for (Codes.Code c : codes) {
                if (c.qr && Codes.parseInvoiceQr(c.text) != null) {
                    name = "invoice";
                    qrcode = c.text;
                    break;
                }
            }
            if ("other".equals(name)) {
                for (Codes.Code c : codes) {
                    if (c.qr && qrcode.isEmpty()) {
                        qrcode = c.text;
                    } else if (!c.qr && barcode.isEmpty()) {
                        barcode = c.text;
                    }
                }
            }
            data.put("name", name);
            data.put("score", codes.isEmpty() ? 0.5 : 0.99);
            data.put("qrcode", qrcode);
            data.put("barcode", barcode);
            data.put("angle", String.valueOf(angle(first)));
            data.put("pageNum", Codes.pageCount(bytes));
            if (returnFile && Codes.isPdf(bytes)) {
                data.put("filebase64", Base64.getEncoder().encodeToString(Codes.jpg(first)));
            }
            ret.put("errcode", "0000");
            ret.put("description", "操作成功");
            ret.put("data", data);
        } catch (IOException | RuntimeException e) {
            ret.put("errcode", "2001");
            ret.put("description", "文件无法解析: " + e.getMessage());
        }
        return ret;
    }

    /** Counterclockwise degrees (0, 90, 180, 270) that make the first code on the page upright. */
    public static int angle(BufferedImage image) {
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        try {
            Result r = new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new BufferedImageLuminanceSource(image))), hints);
            ResultPoint[] p = r.getResultPoints();
            double dx;
            double dy;
            if (p != null && p.length >= 3) {
                // QR code: bottom-left, top-left, top-right
                dx = p[2].getX() - p[1].getX();
                dy = p[2].getY() - p[1].getY();
            } else if (p != null && p.length == 2) {
                dx = p[1].getX() - p[0].getX();
                dy = p[1].getY() - p[0].getY();
            } else {
                return 0;
            }
            double deg = Math.toDegrees(Math.atan2(dy, dx));
            int a = (int) Math.round(deg / 90.0) * 90;
            return ((a % 360) + 360) % 360;
        } catch (NotFoundException e) {
            return 0;
        }
    }

    /** The order/loading-number reading (document analyze templateId 4) of a document. */
    public static JSONArray orderAndLoading(List<Codes.Code> codes) {
        JSONArray data = new JSONArray();
        for (Codes.Code c : codes) {
            JSONObject json = Codes.jsonOf(c.text);
            if (json != null && (json.containsKey("orderNumber") || json.containsKey("loadingNumber"))) {
                JSONObject item = new JSONObject(true);
                item.put("orderNumber", json.getString("orderNumber"));
                item.put("loadingNumber", json.getString("loadingNumber"));
                data.add(item);
            }
        }
        return data;
    }

    static void reply(HttpExchange ex, JSONObject ret) throws IOException {
        StandInServer.reply(ex, 200, "application/json;charset=UTF-8", ret.toJSONString().getBytes(StandardCharsets.UTF_8));
    }
}
