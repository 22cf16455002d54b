/*
 * Covers the file helpers over the attachment FileService. These include uploading under a tenant
 * and account directory, reading back, SHA-256 of stored, in-memory and temp-cached content,
 * resolving file ids and http URLs to paths, downloading a URL into storage once, and deleting
 * under the deleteAttachConfig policy. Several steps write side tables (bos_attachment,
 * t_bas_filepathmapping, rim_download_file, bds_attach_force_delete), which the tests query
 * directly. TestHost.reset() before each test empties storage, config and these tables.
 */
package kd.imc.bds.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.url.UrlService;
import kd.imc.bds.common.TestHost;

/** Storing, fetching, downloading, deleting and hashing files through the file service. */
public class FileUtilsTest {

    /**
     * Fixed content compared against whatever is read back.
     */
    private static final byte[] CONTENT = "receipt 42".getBytes(StandardCharsets.UTF_8);

    /**
     * The service FileUtils stores into, used here to read or check files directly and bypass the
     * helpers under test.
     */
    private final FileService fs = FileServiceFactory.getAttachmentFileService();

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    /**
     * File id that the mapping table holds for a stored path, or null when no row matches.
     */
    private static String fileIdOf(String path) {
        return DB.query(DBRoute.base, "select ffileid from t_bas_filepathmapping where fpath = ?", new Object[]{path},
            rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * Delete-log rows for one path, used to check delete_status, the backup url and that repeats
     * add no rows.
     */
    private static DynamicObjectCollection deleteLogs(String path) {
        return QueryServiceHelper.query("bds_attach_force_delete", "file_url,bak_url,delete_status",
            new QFilter[]{new QFilter("file_url", "=", path)});
    }

    @Test
    public void storeFetchAndHash() throws Exception {
        String dir = FileUploadUtils.getBdsFileDir("invoice");
        assertTrue(dir.startsWith("/tenant_test/account_test/"));
        // The first argument is the stored path. The second gives the attachment name, and only
        // its last segment after the backslashes is kept, giving "a.txt" and extension "txt". The
        // bos_attachment row is written on a pool thread, hence the wait before querying it.
        String path = FileUploadUtils.uploadBytes(dir + "a.txt", "x\\y\\a.txt", CONTENT);
        assertEquals(dir + "a.txt", path);
        assertEquals(CONTENT.length, FileUtils.getAttachSize(path));
        assertTrue(ThreadPools.awaitIdle(5000));
        DynamicObject attachment = QueryServiceHelper.queryOne("bos_attachment", "fattachmentname,fextname,fattachmentsize",
            new QFilter[]{new QFilter("ffileid", "=", path)});
        assertEquals("a.txt", attachment.getString("fattachmentname"));
        assertEquals("txt", attachment.getString("fextname"));

        // base64 upload replaces what is stored at the path
        byte[] other = "second".getBytes(StandardCharsets.UTF_8);
        FileUploadUtils.uploadBase64(path, "a.txt", Base64.getEncoder().encodeToString(other));
        assertArrayEquals(other, FileUtils.getByte(FileUtils.getAttachStream(path)));

        String sha = DigestUtils.sha256Hex(other);
        // The same hash comes from the path, the raw bytes and the attachment. A missing file
        // gives "" from fetchSHA256, while an unknown temp key gives null from getSHA256FromCache.
        assertEquals(sha, FileUtils.getSHA256(path));
        assertEquals(sha, FileUtils.getSHA256(other));
        assertEquals(sha, FileUploadUtils.getSHA256FromAttach(path));
        assertEquals("", FileUtils.fetchSHA256("/missing/file.txt"));
        String temp = FileUtils.uploadTemp(other, "t.txt", 60);
        assertEquals(sha, FileUploadUtils.getSHA256FromCache(temp));
        assertNull(FileUploadUtils.getSHA256FromCache("/tempfile/none"));

        // the same name is stored once a day
        String stored = FileUtils.upload(CONTENT, "b.png");
        // upload puts the file under getFileDir with its own name. Uploading the same name again
        // returns the same path and keeps the first content, as the byte check shows.
        assertEquals(FileUtils.getFileDir() + "b.png", stored);
        assertEquals(stored, FileUtils.upload("changed".getBytes(StandardCharsets.UTF_8), "b.png"));
        assertArrayEquals(CONTENT, FileUtils.getByte(fs.getInputStream(stored)));

        // by path, by file id through the mapping table, and by http URL
        Pair<String, byte[]> byPath = FileUtils.getFileContent(stored);
        // getFileContent returns the extension on the left and the bytes on the right.
        assertEquals("png", byPath.getLeft());
        String fileId = fileIdOf(stored);
        // getRealPath resolves an id through t_bas_filepathmapping first and then t_svc_attachment
        // by number, returning "" when neither matches. The close_getrealpath2 switch turns off
        // the second look-up.
        assertEquals(stored, FileUtils.getRealPath(fileId));
        assertEquals("", FileUtils.getRealPath("no-such-id"));
        DB.execute(DBRoute.base, "insert into t_svc_attachment (fnumber, fpath) values (?, ?)", new Object[]{"svc-1", "/svc/a.ofd"});
        assertEquals("/svc/a.ofd", FileUtils.getRealPath("svc-1"));
        TestHost.saveConfig("bds_config", "close_getrealpath2", "1");
        assertEquals("", FileUtils.getRealPath("svc-1"));
        assertEquals("png", FileUtils.getFileTypeByUrl(fileId));
        // A full attachment URL is fetched over http and typed from its path. A missing file, by
        // path or by URL, returns null.
        Pair<String, byte[]> byUrl = FileUtils.getFileContent(UrlService.getAttachmentFullUrl(stored));
        assertEquals("png", byUrl.getLeft());
        assertArrayEquals(CONTENT, byUrl.getRight());
        assertNull(FileUtils.getFileContent("/missing/file.txt"));
        assertNull(FileUtils.getFileContent(UrlService.getAttachmentFullUrl("/missing/file.txt")));
    }

    @Test
    public void downloadAndStoreOnce() {
        String source = FileUploadUtils.uploadBytes("/source/inv.pdf", "inv.pdf", CONTENT);
        String url = UrlService.getAttachmentFullUrl(source);
        // The download is stored under the invoice directory, keeping the extension, and recorded
        // in rim_download_file with the MD5 of the URL as fileid.
        String path = FileUtils.downLoadAndUpload(url, "inv.pdf");
        assertTrue(path.startsWith(FileUploadUtils.getBdsFileDir("invoice")));
        assertTrue(path.endsWith(".pdf"));
        assertArrayEquals(CONTENT, FileUtils.getByte(fs.getInputStream(path)));
        DynamicObject record = QueryServiceHelper.queryOne("rim_download_file", "http_url,file_url,file_type",
            new QFilter[]{new QFilter("fileid", "=", MD5.md5Hex(url))});
        assertEquals(path, record.getString("file_url"));

        // a second download of the same URL gives the stored file
        assertEquals(path, FileUtils.downLoadAndUpload(url, "again.pdf"));
        JSONObject typed = (JSONObject) FileUtils.downLoadAndUpload(url, "inv.pdf", false, true);
        assertEquals(path, typed.getString("file_url"));
        assertEquals("pdf", typed.getString("file_type"));

        // a stored path passes through; a URL that fails stores nothing
        assertEquals(source, FileUtils.downLoadAndUpload(source, "x.pdf"));
        assertEquals("", FileUtils.downLoadAndUpload(UrlService.getAttachmentFullUrl("/missing.pdf"), "m.pdf"));
    }

    @Test
    public void deleteFollowsPolicyAndLogs() {
        // With no policy configured, deleteAttach keeps the file and only logs delete_status "2".
        String kept = FileUploadUtils.uploadBytes("/del/kept.txt", "kept.txt", CONTENT);
        FileUtils.deleteAttach(kept);
        assertTrue(fs.exists(kept));
        assertEquals("2", deleteLogs(kept).get(0).getString("delete_status"));

        // Policy "1" removes the file and logs "1". A second delete of the same path adds no
        // further log row.
        TestHost.saveConfig("bds_config", "deleteAttachConfig", "1");
        String gone = FileUploadUtils.uploadBytes("/del/gone.txt", "gone.txt", CONTENT);
        FileUploadUtils.delete(gone);
        assertFalse(fs.exists(gone));
        assertEquals("1", deleteLogs(gone).get(0).getString("delete_status"));
        FileUploadUtils.delete(gone);
        assertEquals(1, deleteLogs(gone).size());

        // Policy "2" removes the file after copying it to bak_url, which ends with the MD5 of the
        // original path plus its extension and holds the original bytes; the log gets status "0".
        TestHost.saveConfig("bds_config", "deleteAttachConfig", "2");
        String backedUp = FileUploadUtils.uploadBytes("/del/bak.txt", "bak.txt", CONTENT);
        FileUtils.deleteAttach(backedUp);
        assertFalse(fs.exists(backedUp));
        DynamicObject log = deleteLogs(backedUp).get(0);
        assertEquals("0", log.getString("delete_status"));
        String bak = log.getString("bak_url");
        assertNotEquals("", bak);
        assertTrue(bak.endsWith(MD5.md5Hex(backedUp) + ".txt"));
        assertArrayEquals(CONTENT, FileUtils.getByte(fs.getInputStream(bak)));

        // Policy "3" keeps the file and logs "2", as when nothing is configured.
        TestHost.saveConfig("bds_config", "deleteAttachConfig", "3");
        String logged = FileUploadUtils.uploadBytes("/del/log.txt", "log.txt", CONTENT);
        FileUtils.deleteAttach(logged);
        assertTrue(fs.exists(logged));
        assertEquals("2", deleteLogs(logged).get(0).getString("delete_status"));
    }
}
