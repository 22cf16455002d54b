/**
 * Stand-in for the platform's attachment file service: files live under a local folder (system
 * property bos.file.root, default a temp folder); each stored file gets an id recorded in
 * t_bas_filepathmapping(ffileid, fpath). Paths, those ids and the server stand-in's file URLs are
 * all accepted where a path is expected.
 */
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.url.UrlService;
import standin.StandInServer;

class LocalFileService implements FileService {

    private static final Log LOG = LogFactory.getLog(LocalFileService.class);

    private final Path root;

    LocalFileService() {
        try {
            String r = System.getProperty("bos.file.root");
            if (r == null || r.trim().isEmpty()) {
                root = Files.createTempDirectory("bos-files").toAbsolutePath().normalize();
            } else {
                root = Paths.get(r.trim()).toAbsolutePath().normalize();
                Files.createDirectories(root);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public String upload(FileItem item) {
        String path = item.getPath();
        if (path == null || path.trim().isEmpty()) {
            path = "/" + item.getFileName();
        }
        path = normalize(path);
        Path target = toLocal(path);
        try (InputStream in = item.getInputStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException("upload failed: " + path, e);
        }
        String fileId = UUID.randomUUID().toString().replace("-", "");
        try {
            DB.execute(DBRoute.base, "delete from t_bas_filepathmapping where fpath = ?", new Object[]{path});
            DB.execute(DBRoute.base, "insert into t_bas_filepathmapping (ffileid, fpath) values (?, ?)",
                    new Object[]{fileId, path});
        } catch (RuntimeException e) {
            LOG.error("file path mapping not recorded for " + path + ": " + e);
        }
        return path;
    }

    @Override
    public InputStream getInputStream(String path) {
        Path p = resolve(path);
        if (p == null) {
            throw new UncheckedIOException(new java.io.FileNotFoundException("file not found: " + path));
        }
        try {
            return new ByteArrayInputStream(Files.readAllBytes(p));
        } catch (IOException e) {
            throw new UncheckedIOException("read failed: " + path, e);
        }
    }

    @Override
    public void delete(String path) {
        Path p = resolve(path);
        if (p == null) {
            return;
        }
        try {
            Files.deleteIfExists(p);
        } catch (IOException e) {
            throw new UncheckedIOException("delete failed: " + path, e);
        }
        try {
            String stored = "/" + root.relativize(p).toString().replace(File.separatorChar, '/');
            DB.execute(DBRoute.base, "delete from t_bas_filepathmapping where fpath = ?", new Object[]{stored});
        } catch (RuntimeException e) {
            LOG.error("file path mapping not removed for " + path + ": " + e);
        }
    }

    @Override
    public boolean exists(String path) {
        return resolve(path) != null;
    }

    @Override
    public Map<String, Object> preview(String fileName, String url, String userAgent) {
        Map<String, Object> result = new HashMap<>();
        byte[] bytes;
        String name = fileName;
        try {
            Path local = resolve(url);
            if (local != null) {
                bytes = Files.readAllBytes(local);
                if (extension(name).isEmpty()) {
                    name = local.getFileName().toString();
                }
            } else if (url != null && url.startsWith("http")) {
                bytes = httpGet(url);
                if (extension(name).isEmpty()) {
                    name = stripQuery(url);
                }
            } else {
                return error(result, "file not found: " + url);
            }
        } catch (IOException | RuntimeException e) {
            return error(result, "read failed: " + url + ": " + e.getMessage());
        }
        String ext = extension(name);
        if (ext.isEmpty()) {
            ext = sniff(bytes);
        }
        if ("pdf".equals(ext)) {
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.NOT_NEED_CHANGE.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), new ByteArrayInputStream(bytes));
        } else if ("xls".equals(ext) || "xlsx".equals(ext)) {
            result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.XLSX_SUCCESS.getEnumName());
            result.put(PreviewParams.RESULT.getEnumName(), new ByteArrayInputStream(bytes));
        } else if ("doc".equals(ext) || "docx".equals(ext)) {
            try {
                byte[] pdf = WordToPdf.convert(bytes, ext);
                result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.PDF_SUCCESS.getEnumName());
                result.put(PreviewParams.RESULT.getEnumName(), new ByteArrayInputStream(pdf));
            } catch (Exception e) {
                return error(result, "word to pdf failed: " + e);
            }
        } else {
            return error(result, "no preview for type: " + ext);
        }
        return result;
    }

    private static Map<String, Object> error(Map<String, Object> result, String message) {
        result.put(PreviewParams.STATUS.getEnumName(), PreviewParams.ERROR.getEnumName());
        result.put("message", message);
        return result;
    }

    // ---- path handling ----

    /** The local file of a stored path, file id or file URL of the server stand-in; null if none. */
    private Path resolve(String path) {
        if (path == null || path.trim().isEmpty()) {
            return null;
        }
        String p = path.trim();
        if (p.startsWith("http")) {
            p = fromUrl(p);
            if (p == null) {
                return null;
            }
        }
        Path f = existing(p);
        if (f == null && p.indexOf('?') > 0) {
            f = existing(p.substring(0, p.indexOf('?')));
        }
        if (f == null && p.indexOf('/') < 0 && p.indexOf('\\') < 0) {
            String mapped = mappedPath(p);
            if (mapped != null && !mapped.equals(p)) {
                f = existing(mapped);
            }
        }
        if (f == null && p.indexOf('%') >= 0) {
            try {
                f = existing(URLDecoder.decode(p, "UTF-8"));
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                f = null;
            }
        }
        return f;
    }

    /** The stored path inside a file URL of the server stand-in, or null for other URLs. */
    private static String fromUrl(String url) {
        String domain = UrlService.getDomainContextUrl();
        if (!url.startsWith(domain)) {
            return null;
        }
        String rest = url.substring(domain.length());
        if (rest.startsWith(StandInServer.ATTACHMENT + "/")) {
            String raw = stripQuery(rest.substring(StandInServer.ATTACHMENT.length()));
            return StandInServer.decodePath(raw);
        }
        if (rest.startsWith(StandInServer.PREVIEW + "?")) {
            for (String pair : rest.substring(StandInServer.PREVIEW.length() + 1).split("&")) {
                if (pair.startsWith("path=")) {
                    try {
                        return URLDecoder.decode(pair.substring(5), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    private Path existing(String path) {
        if (path.isEmpty()) {
            return null;
        }
        Path f;
        try {
            f = toLocal(normalize(path));
        } catch (IllegalArgumentException e) {
            return null;
        }
        return Files.isRegularFile(f) ? f : null;
    }

    private static String mappedPath(String fileId) {
        try {
            return DB.query(DBRoute.base, "select fpath from t_bas_filepathmapping where ffileid = ?",
                    new String[]{fileId}, new ResultSetHandler<String>() {
                        @Override
                        public String handle(ResultSet rs) throws Exception {
                            String fpath = null;
                            while (rs.next()) {
                                fpath = rs.getString("fpath");
                            }
                            return fpath;
                        }
                    });
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String normalize(String path) {
        String p = path.replace('\\', '/');
        while (p.contains("//")) {
            p = p.replace("//", "/");
        }
        return p.startsWith("/") ? p : "/" + p;
    }

    /** Local file of a stored path; paths that would leave the root are refused. */
    private Path toLocal(String storedPath) {
        Path f = root.resolve(storedPath.substring(1)).normalize();
        if (!f.startsWith(root) || f.equals(root)) {
            throw new IllegalArgumentException("bad file path: " + storedPath);
        }
        return f;
    }

    // ---- misc ----

    private static String stripQuery(String s) {
        int q = s.indexOf('?');
        int h = s.indexOf('#');
        int end = s.length();
        if (q >= 0) {
            end = q;
        }
        if (h >= 0 && h < end) {
            end = h;
        }
        return s.substring(0, end);
    }

    private static String extension(String name) {
        if (name == null) {
            return "";
        }
        String n = stripQuery(name);
        int slash = n.lastIndexOf('/');
        int dot = n.lastIndexOf('.');
        if (dot < 0 || dot < slash) {
            return "";
        }
        return n.substring(dot + 1).toLowerCase();
    }

    /** Guesses the type from the first bytes: %PDF, OLE2 (doc), zip (docx). */
    private static String sniff(byte[] b) {
        if (b.length >= 4 && b[0] == '%' && b[1] == 'P' && b[2] == 'D' && b[3] == 'F') {
            return "pdf";
        }
        if (b.length >= 4 && (b[0] & 0xff) == 0xD0 && (b[1] & 0xff) == 0xCF && (b[2] & 0xff) == 0x11
                && (b[3] & 0xff) == 0xE0) {
            return "doc";
        }
        if (b.length >= 2 && b[0] == 'P' && b[1] == 'K') {
            return "docx";
        }
        return "";
    }

    private static byte[] httpGet(String url) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setConnectTimeout(30000);
        con.setReadTimeout(120000);
        try {
            int code = con.getResponseCode();
            if (code != 200) {
                throw new IOException("http " + code + " for " + url);
            }
            try (InputStream in = con.getInputStream()) {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) != -1) {
                    bos.write(buf, 0, n);
                }
                return bos.toByteArray();
            }
        } finally {
            con.disconnect();
        }
    }
}
