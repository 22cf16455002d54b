/**
 * Stand-in for the old image server that the migration reads (its web service and document
 * reader), on the HTTP server stand-in under PREFIX; bds_config base_url takes baseUrl().
 * It serves the image numbers of a folder: folder/imageNo/title/document files (a title holding
 * "发票" or "附件" is how the reader tells invoices from attachments). Each image number and each
 * document gets an id (DI) and a time (DT, .NET ticks of the file time) computed from its path.
 * - SOAP GetViewUrl2ReScan (VIEW_PATH) and the form post VIEW_PATH/getViewUrl (XML string reply):
 *   the viewer URL AuthenticationViewImage.ashx?DI=..&DT=.. of the image number.
 * - AuthenticationViewImage.ashx: the login, sets the ASP.NET_SessionId cookie.
 * - API/Support.ashx?DI&DT&Type=getdocumentparameter: [{CreatedTime, ID}], [] for an unknown DI.
 * - API/GetDocumentInfo.ashx {cis:[{CreatedTime, ID}]}: the docList by title; with requireLogin
 *   on, a request without a live session cookie gets errorCode 1001.
 * - API/ExportPDF.ashx {exprotItem:[{di, pageNum}]}: writes the documents as one PDF under the
 *   reader's Temp folder, description = its path (backslashes); API/LoadImageByTitle.ashx
 *   {di, page, limit}: JPEG pages, pages[].src = their paths; the reader serves those paths.
 */
package standin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.w3c.dom.NodeList;

public final class OldImageServer implements HttpHandler {

    public static final String PREFIX = "/dkws";
    private static final String SERVICE = "/X-Smart.WebService/services/IScanWebServiceImplService.asmx";
    private static final String READER = "/X-Smart.DocumentReader/";
    private static final long TICKS_AT_EPOCH = 621355968000000000L;

    private static volatile Path folder;
    private static volatile Path temp;
    private static volatile boolean requireLogin;
    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<>();

    /** Serves the image numbers of dir; returns the base URL (no trailing slash). */
    public static synchronized String start(Path dir) {
        folder = dir.toAbsolutePath().normalize();
        try {
            if (temp == null) {
                temp = Files.createTempDirectory("old-image-reader");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return StandInServer.start().handle(PREFIX + "/", new OldImageServer()).baseUrl() + PREFIX;
    }

    /** Whether document info needs the login cookie (the server's setting). */
    public static void requireLogin(boolean on) {
        requireLogin = on;
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath().substring(PREFIX.length());
            if (path.equals(SERVICE)) {
                soap(ex);
            } else if (path.equals(SERVICE + "/getViewUrl")) {
                Map<String, String> form = form(StandInServer.bodyText(ex));
                String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><string xmlns=\"http://PaperPark.WebService/"
                        + "services/IScanWebServiceImplService\">" + esc(viewUrl(ex, form.get("imageNo"))) + "</string>";
                StandInServer.reply(ex, 200, "text/xml;charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(READER + "AuthenticationViewImage.ashx")) {
                String session = UUID.randomUUID().toString().replace("-", "").substring(0, 24);
                SESSIONS.put(session, String.valueOf(StandInServer.query(ex).get("DI")));
                ex.getResponseHeaders().add("Set-Cookie", "ASP.NET_SessionId=" + session + "; path=/; HttpOnly");
                StandInServer.reply(ex, 200, "text/html;charset=utf-8", "<html><body>viewer</body></html>".getBytes(StandardCharsets.UTF_8));
            } else if (path.equals(READER + "API/Support.ashx")) {
                Map<String, String> q = StandInServer.query(ex);
                JSONArray arr = new JSONArray();
                Path image = imageByDi(q.get("DI"));
                if ("getdocumentparameter".equals(q.get("Type")) && image != null) {
                    arr.add(ci(image));
                }
                json(ex, arr.toJSONString());
            } else if (path.equals(READER + "API/GetDocumentInfo.ashx")) {
                json(ex, documentInfo(ex, JSONObject.parseObject(StandInServer.bodyText(ex))).toJSONString());
            } else if (path.equals(READER + "API/ExportPDF.ashx")) {
                json(ex, exportPdf(JSONObject.parseObject(StandInServer.bodyText(ex))).toJSONString());
            } else if (path.equals(READER + "API/LoadImageByTitle.ashx")) {
                json(ex, loadImage(JSONObject.parseObject(StandInServer.bodyText(ex))).toJSONString());
            } else if (path.startsWith(READER)) {
                String rel = StandInServer.decodePath(path.substring(READER.length())).replace('\\', '/');
                Path f = temp.resolve(rel).normalize();
                if (!f.startsWith(temp) || !Files.isRegularFile(f)) {
                    StandInServer.reply(ex, 404, "text/plain", ("not found: " + rel).getBytes(StandardCharsets.UTF_8));
                } else {
                    StandInServer.reply(ex, 200, rel.endsWith(".pdf") ? "application/pdf" : "image/jpeg", Files.readAllBytes(f));
                }
            } else {
                StandInServer.reply(ex, 404, "text/plain", ("no such service: " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            StandInServer.reply(ex, 500, "text/plain;charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void soap(HttpExchange ex) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        NodeList nos = f.newDocumentBuilder().parse(new ByteArrayInputStream(StandInServer.body(ex)))
                .getElementsByTagNameNS("*", "imageNo");
        String head = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>";
        String body;
        int status = 200;
        if (nos.getLength() == 0 || nos.item(0).getTextContent().trim().isEmpty()) {
            status = 500;
            body = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>imageNo is required</faultstring></soap:Fault>";
        } else {
            body = "<GetViewUrl2ReScanResponse xmlns=\"http://tempuri.org/\"><GetViewUrl2ReScanResult>"
                    + esc(viewUrl(ex, nos.item(0).getTextContent().trim())) + "</GetViewUrl2ReScanResult></GetViewUrl2ReScanResponse>";
        }
        StandInServer.reply(ex, status, "text/xml;charset=utf-8", (head + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8));
    }

    /** The viewer URL of an image number; an unknown number still gets one (its DI finds nothing). */
    private static String viewUrl(HttpExchange ex, String imageNo) {
        Path image = folder.resolve(imageNo == null ? "" : imageNo);
        return "http://" + ex.getRequestHeaders().getFirst("Host") + PREFIX + READER + "AuthenticationViewImage.ashx?DI="
                + di(image) + "&DT=" + dt(image);
    }

    private static JSONObject documentInfo(HttpExchange ex, JSONObject req) throws IOException {
        JSONObject res = new JSONObject(true);
        res.put("displayMode", "center");
        JSONArray docList = new JSONArray();
        res.put("docList", docList);
        if (requireLogin && !SESSIONS.containsKey(cookie(ex))) {
            res.put("errorCode", "1001");
            res.put("description", "登录已失效，请重新登录");
            return res;
        }
        JSONArray cis = req == null ? null : req.getJSONArray("cis");
        for (int i = 0; cis != null && i < cis.size(); i++) {
            Path image = imageByDi(cis.getJSONObject(i).getString("ID"));
            if (image == null) {
                continue;
            }
            for (Path title : list(image)) {
                JSONArray category = new JSONArray();
                for (Path doc : list(title)) {
                    JSONObject d = new JSONObject(true);
                    d.put("id", dt(doc) + "-" + di(doc));
                    d.put("type", doc.getFileName().toString().replaceFirst("\\.[^.]*$", ""));
                    d.put("pageCount", pages(doc).size());
                    d.put("fileType", ext(doc));
                    d.put("di", di(doc));
                    d.put("dt", dt(doc));
                    category.add(d);
                }
                JSONObject group = new JSONObject(true);
                group.put("title", title.getFileName().toString());
                group.put("category", category);
                docList.add(group);
            }
        }
        res.put("errorCode", docList.isEmpty() ? "1001" : "0000");
        res.put("description", docList.isEmpty() ? "未找到影像文档" : "");
        return res;
    }

    private static JSONObject exportPdf(JSONObject req) throws IOException {
        JSONArray items = req.getJSONArray("exprotItem");
        try (PDDocument out = new PDDocument()) {
            for (int i = 0; items != null && i < items.size(); i++) {
                Path doc = docByDi(items.getJSONObject(i).getString("di"));
                if (doc == null) {
                    return error("1002", "文档不存在");
                }
                List<BufferedImage> pages = pages(doc);
                int pageNum = items.getJSONObject(i).getIntValue("pageNum");
                for (int p = 0; p < pages.size(); p++) {
                    if (pageNum <= 0 || pageNum == p + 1) {
                        BufferedImage img = pages.get(p);
                        PDPage page = new PDPage(new PDRectangle(img.getWidth(), img.getHeight()));
                        out.addPage(page);
                        try (PDPageContentStream cs = new PDPageContentStream(out, page)) {
                            cs.drawImage(LosslessFactory.createFromImage(out, img), 0, 0);
                        }
                    }
                }
            }
            if (out.getNumberOfPages() == 0) {
                return error("1003", "没有可导出的页");
            }
            String rel = "Temp/Export/" + UUID.randomUUID() + ".pdf";
            Files.createDirectories(temp.resolve(rel).getParent());
            out.save(temp.resolve(rel).toFile());
            JSONObject res = new JSONObject(true);
            res.put("errorCode", "0000");
            res.put("description", rel.replace('/', '\\'));
            return res;
        }
    }

    private static JSONObject loadImage(JSONObject req) throws IOException {
        Path doc = docByDi(req.getString("di"));
        if (doc == null) {
            return error("1002", "文档不存在");
        }
        List<BufferedImage> pages = pages(doc);
        int from = Math.max(1, req.getIntValue("page"));
        int limit = req.getIntValue("limit") <= 0 ? pages.size() : req.getIntValue("limit");
        JSONArray list = new JSONArray();
        for (int p = from; p < from + limit && p <= pages.size(); p++) {
            BufferedImage img = pages.get(p - 1);
            BufferedImage rgb = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
            rgb.createGraphics().drawImage(img, 0, 0, java.awt.Color.WHITE, null);
            String rel = "Temp/Image/" + UUID.randomUUID() + ".jpg";
            Files.createDirectories(temp.resolve(rel).getParent());
            ImageIO.write(rgb, "jpg", temp.resolve(rel).toFile());
            JSONObject page = new JSONObject(true);
            page.put("page", p);
            page.put("src", rel.replace('/', '\\'));
            list.add(page);
        }
        if (list.isEmpty()) {
            return error("1003", "页码超出范围");
        }
        JSONObject res = new JSONObject(true);
        res.put("errorCode", "0000");
        res.put("total", pages.size());
        res.put("pages", list);
        return res;
    }

    /** The pages of a document: a PDF rendered, else every frame of the image file. */
    private static List<BufferedImage> pages(Path doc) throws IOException {
        List<BufferedImage> list = new ArrayList<>();
        if ("pdf".equals(ext(doc))) {
            try (PDDocument pdf = PDDocument.load(doc.toFile())) {
                PDFRenderer r = new PDFRenderer(pdf);
                for (int i = 0; i < pdf.getNumberOfPages(); i++) {
                    list.add(r.renderImageWithDPI(i, 72));
                }
            }
            return list;
        }
        try (ImageInputStream in = ImageIO.createImageInputStream(doc.toFile())) {
            Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
            if (!readers.hasNext()) {
                throw new IOException("not an image: " + doc);
            }
            ImageReader reader = readers.next();
            reader.setInput(in);
            for (int i = 0; i < reader.getNumImages(true); i++) {
                list.add(reader.read(i));
            }
            reader.dispose();
        }
        return list;
    }

    private static JSONObject ci(Path image) {
        JSONObject ci = new JSONObject(true);
        ci.put("CreatedTime", dt(image));
        ci.put("ID", di(image));
        return ci;
    }

    private static Path imageByDi(String di) {
        for (Path image : list(folder)) {
            if (di(image).equals(di)) {
                return image;
            }
        }
        return null;
    }

    private static Path docByDi(String di) {
        for (Path image : list(folder)) {
            for (Path title : list(image)) {
                for (Path doc : list(title)) {
                    if (di(doc).equals(di)) {
                        return doc;
                    }
                }
            }
        }
        return null;
    }

    private static List<Path> list(Path dir) {
        File[] files = dir == null ? null : dir.toFile().listFiles();
        List<Path> list = new ArrayList<>();
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                list.add(f.toPath());
            }
        }
        return list;
    }

    private static String di(Path p) {
        String rel = folder.relativize(p.toAbsolutePath().normalize()).toString();
        return UUID.nameUUIDFromBytes(rel.replace(File.separatorChar, '/').getBytes(StandardCharsets.UTF_8)).toString();
    }

    private static String dt(Path p) {
        long ms = p.toFile().exists() ? p.toFile().lastModified() : 0L;
        return String.valueOf(TICKS_AT_EPOCH + ms * 10000L);
    }

    private static String ext(Path p) {
        String n = p.getFileName().toString();
        return n.lastIndexOf('.') < 0 ? "" : n.substring(n.lastIndexOf('.') + 1).toLowerCase();
    }

    private static String cookie(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Cookie");
        for (String part : h == null ? new String[0] : h.split(";")) {
            if (part.trim().startsWith("ASP.NET_SessionId=")) {
                return part.trim().substring("ASP.NET_SessionId=".length());
            }
        }
        return "";
    }

    private static Map<String, String> form(String body) {
        Map<String, String> map = new java.util.HashMap<>();
        for (String pair : body.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                try {
                    map.put(java.net.URLDecoder.decode(pair.substring(0, i), "UTF-8"), java.net.URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return map;
    }

    private static JSONObject error(String code, String description) {
        JSONObject res = new JSONObject(true);
        res.put("errorCode", code);
        res.put("description", description);
        return res;
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        StandInServer.reply(ex, 200, "application/json;charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
