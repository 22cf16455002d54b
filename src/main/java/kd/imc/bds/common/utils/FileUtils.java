/*
 * Moves attachment files between the platform file service, HTTP sources and business tables: it
 * reads, sizes, hashes, uploads and deletes stored files, and downloads remote files to store them
 * again. Remote downloads go through getFileContent or downLoadAndUpload, which follow at most one
 * 302 redirect and pick a file suffix from Content-Disposition, then Content-Type, then the URL.
 * downLoadAndUpload keys each HTTP URL by its MD5 in rim_download_file, so a URL that is already
 * stored returns its recorded path instead of being downloaded again. Deletions read the
 * bds_config setting and always write a bds_attach_force_delete log row, sometimes after backing
 * the file up. When a stored path shows no suffix, getRealPath's lookup tables supply the real
 * path.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.Date;
import java.util.Optional;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.constant.ErrorCodeContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.service.AwsFpyService;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import com.google.common.net.HttpHeaders;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;

/**
 * 附件相关功能类
 *
 */
public class FileUtils {

    private static Log logger = LogFactory.getLog(FileUtils.class);
    public static final String FILE_TYPE_PDF = "pdf";
    public static final String FILE_TYPE_OFD = "ofd";
    public static final String FILE_TYPE_JPG = "jpg";
    public static final String FILE_TYPE_XML = "xml";
    /**
     * Placeholders are filled by getFileDir in order: tenant id, account id, year, month, day.
     * Year and month are joined with no separator, so tenant T, account A, month 3 and day 5 give
     * "/T/A/<year>03/bds/5/".
     */
    private static final String FMT_ATT_PATH = "/%s/%s/%s%s/bds/%s/";  //上传目录

    /**
     * 获取附件的文件大小
     *
     * @param path
     * @return
     */
    public static long getAttachSize(String path) {
        // Stays 0 for a null or empty path and when reading fails, so callers cannot tell an empty
        // file from an unreadable one.
        long size = 0;
        if (path != null && !path.isEmpty()) {
            try (InputStream attachStream = getAttachStream(path)) {
                long count = 0;
                // The whole stream is read and discarded just to count bytes, so cost grows with
                // file size; a 20000-byte file takes reads of 8192, 8192 and 3616.
                byte[] buffer = new byte[8192];
                int len;
                while ((len = attachStream.read(buffer)) != -1) {
                    count += len;
                }
                // Assigned only after the loop finishes; an IOException part way through leaves
                // size at 0 rather than the partial count.
                size = count;
            } catch (IOException e) {
                logger.error(e);
            }
        }
        return size;
    }

    /**
     * 获取附件流
     *
     * @param fileUrl
     * @return
     */
    public static InputStream getAttachStream(String fileUrl) {
        // The returned stream belongs to the caller, who must close it; getAttachSize and
        // getSHA256(String) do so with try-with-resources.
        return FileServiceFactory.getAttachmentFileService().getInputStream(fileUrl);
    }

    /**
     * 删除附件，不可回滚，按配置决定直接删除、备份后删除或仅记录日志
     *
     * @param fileUrl 删除文件地址
     */
    public static void deleteAttach(String fileUrl) {
        logger.info("删除文件，{}", fileUrl);
        if (StringUtils.isEmpty(fileUrl)) {
            return;
        }
        // The config value selects the mode: "1" deletes directly, "2" backs up then deletes, and
        // "3" or any other or missing value only logs.
        String val = ImcConfigUtil.getValue("bds_config", "deleteAttachConfig");
        String bakUrl = "";
        String deleteStatus = "1"; // 1-直接删除；2-不删除，仅记录日志；0-备份后删除
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        //默认僅記錄日誌
        deleteStatus = "2";

        // Example: with val "2" and a failed backup, bakFileUrl returns "" and deleteStatus
        // becomes "2", so the file is kept; with a backup path it becomes "0" and the file is
        // deleted.
        if (StringUtils.equals("1", val)) {
            deleteStatus = "1";
        } else if (StringUtils.equals("2", val)) {
            bakUrl = bakFileUrl(fileUrl);
            deleteStatus = StringUtils.isEmpty(bakUrl) ? "2" : "0";
        } else if (StringUtils.equals("3", val)) {
            deleteStatus = "2";
        }

        // Only statuses "1" and "0" remove the file, and the removal cannot be rolled back.
        if ("1".equals(deleteStatus) || "0".equals(deleteStatus)) {
            fileService.delete(fileUrl);
        }

        logger.info("文件删除方式 {} fileUrl:{} bakUrl:{}", deleteStatus, fileUrl, bakUrl);
        // The log row is written in every mode, including when the file was kept, with the backup
        // path or "" when there is none.
        saveDelLog(fileUrl, bakUrl, deleteStatus);
    }

    /**
     * 删除文件前，先备份
     *
     * @param fileUrl
     * @return
     */
    private static String bakFileUrl(String fileUrl) {
        String bakUrl = "";

        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // Reads through the file-service branch of getFileContent, since stored paths do not
            // start with "http"; a missing file yields null and therefore no backup.
            Pair<String, byte[]> fileContent = getFileContent(fileUrl);
            String fileType = Optional.ofNullable(fileContent).map(Pair::getLeft).orElse("");
            byte[] bytes = Optional.ofNullable(fileContent).map(Pair::getRight).orElse(null);

            // The backup name is the MD5 of the original path plus the detected suffix, so backing
            // up the same path twice targets the same name; an empty suffix leaves the name ending
            // in a dot.
            String fileName = MD5.md5Hex(fileUrl) + "." + fileType;
            if (bytes != null) {
                try (ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes)) {
                    String storePath = FileUploadUtils.getBdsFileDir("delBak") + fileName;
                    FileItem fileItem = new FileItem(fileName, storePath, byteStream);
                    bakUrl = fileService.upload(fileItem);
                }
            }
        } catch (Exception e) {
            // Any failure is swallowed and leaves bakUrl empty, which deleteAttach reads as keep
            // the file and only log.
            logger.error(e);
        }

        logger.info("{}文件已备份至：{}", fileUrl, bakUrl);
        return bakUrl;
    }

    /**
     * 记录删除文件日志
     *
     * @param fileUrl
     * @param bakUrl
     * @param deleteStatus
     */
    private static void saveDelLog(String fileUrl, String bakUrl, String deleteStatus) {
        // Outside a request context the trace id is "" and the creator is 0.
        String traceid = Optional.ofNullable(RequestContext.get()).map(RequestContext::getTraceId).orElse("");
        Long userId = Optional.ofNullable(RequestContext.get()).map(RequestContext::getCurrUserId).orElse(0l);
        DynamicObject attachForceDeleteLog = BusinessDataServiceHelper.newDynamicObject("bds_attach_force_delete");
        attachForceDeleteLog.set("file_url", fileUrl);
        attachForceDeleteLog.set("traceid", traceid);
        attachForceDeleteLog.set("bak_url", bakUrl);
        attachForceDeleteLog.set("creator", userId);
        attachForceDeleteLog.set("delete_status", deleteStatus);
        attachForceDeleteLog.set("createtime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{attachForceDeleteLog});
    }

    /**
     * 上传临时文件
     *
     * @param fileByte
     * @param fileName
     * @param timeOutSecond
     * @return
     */
    public static String uploadTemp(byte[] fileByte, String fileName, int timeOutSecond) {
        return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, fileByte, timeOutSecond);
    }

    /**
     * 上传文件
     *
     * @param byteArray
     * @param fileName
     * @return
     */
    public static String upload(byte[] byteArray, String fileName) {
        // The lock key depends only on fileName, so concurrent uploads of the same name are
        // serialised while different names do not block each other.
        String lockKey = "lock_" + MD5.md5Hex(fileName);
        DLock lock = DLock.create(lockKey, "影像文件上传处理锁");
        try {
            // tryLock does not wait: a second caller with the same name takes the else branch and
            // the method returns "" instead of a path.
            if (lock.tryLock()) {
                try (ByteArrayInputStream stream = new ByteArrayInputStream(byteArray)) {
                    // The target is today's tenant/account directory plus the name, so the same
                    // name uploaded on different days lands in different places.
                    String storePath = getFileDir() + fileName;
                    logger.info("upload storePath={} {}", storePath, lockKey);
                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                    // A file already at the path is reused and its path returned without writing
                    // the new bytes.
                    if (fileService.exists(storePath)) {
                        return storePath;
                    }
                    FileItem fileItem = new FileItem(fileName, storePath, stream);
                    if (fileService.exists(storePath)) {
                        deleteAttach(storePath);
                    }
                    return fileService.upload(fileItem);
                } catch (Exception e) {
                    logger.error("upload fileName={}", fileName);
                    // Any failure is rethrown as KDException with UPLOAD_ERROR; the inner finally
                    // still releases the lock before the outer finally closes it.
                    throw new KDException(e, ErrorCodeContant.UPLOAD_ERROR);
                } finally {
                    lock.unlock();
                }
            } else {
                logger.info("同一影像文件不能并发上传{}", fileName);
            }
        } finally {
            if (lock != null) {
                lock.close();
            }
        }
        return "";
    }

    /**
     * 根据文件url获取文件后缀
     *
     * @param url
     * @return
     */
    public static String getFileTypeByUrl(String url) {
        // Falls back to the mapped storage path when the URL or id carries no extension, e.g. a
        // bare file id whose t_bas_filepathmapping row ends in ".pdf" yields "pdf".
        String fileType = getFileType(url);
        if (StringUtils.isEmpty(fileType)) {
            String realPath = getRealPath(url);
            fileType = getFileType(realPath);
        }
        return fileType;
    }

    public static String getFileType(String fileName) {
        String fileType = null;
        try {
            URL url = new URL(fileName);
            fileType = FilenameUtils.getExtension(url.getPath());
        } catch (Exception e) {
            logger.info("上传文件，后缀获取失败1：{}", fileName);
        }
        // Also reached when a URL path has no extension; the whole string is then scanned after
        // its last separator.
        if (StringUtils.isEmpty(fileType)) {
            fileType = FilenameUtils.getExtension(fileName);
        }
        logger.info("后缀获取结果: {} {}", fileName, fileType);
        return fileType;
    }

    /**
     * 拼接附件产存路径
     *
     * @return
     */
    public static String getFileDir() {
        // Requires a RequestContext, because tenant and account ids come from it.
        RequestContext context = RequestContext.get();
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        int tempMonth = calendar.get(Calendar.MONTH) + 1;
        // Month is zero-padded to two digits (3 becomes "03"), but the day is used unpadded (5
        // stays "5").
        String month = tempMonth >= 10 ? String.valueOf(tempMonth) : "0" + tempMonth;
        int date = calendar.get(Calendar.DATE);
        return String.format(FMT_ATT_PATH, context.getTenantId(), context.getAccountId(), year, month, date);
    }

    /**
     * 获取byte数组
     *
     * @param inputStream
     * @return
     */
    public static byte[] getByte(InputStream inputStream) {
        // Reads to end of stream without closing inputStream, which stays the caller's. Returns
        // null instead of throwing on IOException, so callers must check for null.
        try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int len = 0;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * 抓取文件sha256，抓不到则返回空字串
     *
     * @param fileUrl
     * @return
     */
    public static String fetchSHA256(String fileUrl) {
        // Swallows every exception, including the KDException from getSHA256(String), and returns
        // "" in that case.
        String fileHash = "";
        try {
            fileHash = getSHA256(fileUrl);
        } catch (Exception e) {
        }
        return fileHash;
    }

    /**
     * 获取文件sha256，读取失败则抛出下载异常
     *
     * @param fileUrl
     * @return
     */
    public static String getSHA256(String fileUrl) {
        // getSHA256(InputStream) absorbs read errors and returns a random value instead, so the
        // IOException caught here mainly comes from closing the stream.
        try (InputStream fileInputStream = getAttachStream(fileUrl)) {
            return getSHA256(fileInputStream);
        } catch (IOException e) {
            throw new KDException(ErrorCodeContant.DOWNLOAD_ERROR);
        }
    }

    /**
     * 获取文件sha256，抓不到则返回随机数
     *
     * @param inputStream
     * @return
     */
    public static String getSHA256(InputStream inputStream) {
        // Any failure, including a null stream, returns randomUUID() instead of a digest; its 33
        // characters, against the 64 hex characters of a SHA-256, mark a fallback value.
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            byte[] buffer = new byte[8192];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                sha256.update(buffer, 0, length);
            }
            // Hex.encodeHex gives lowercase hex, two characters per digest byte.
            return new String(Hex.encodeHex(sha256.digest()));
        } catch (Exception e) {
            return randomUUID();
        }
    }

    /**
     * 获取文件sha256，抓不到则返回随机数
     *
     * @param byteArray
     * @return
     */
    public static String getSHA256(byte[] byteArray) {
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            // byteArray must not be null: only NoSuchAlgorithmException is turned into the random
            // fallback.
            sha256.update(byteArray, 0, byteArray.length);
            return new String(Hex.encodeHex(sha256.digest()));
        } catch (NoSuchAlgorithmException e) {
            return randomUUID();
        }
    }

    /**
     * 随机生成去掉横线的uuid，末尾加0
     *
     * @return
     */
    public synchronized static String randomUUID() {
        // Removing the four hyphens leaves 32 hex characters, and the appended "0" makes 33.
        String uuid = java.util.UUID.randomUUID().toString();
        uuid = uuid.replace("-", "") + "0";
        return uuid;
    }

    /**
     * 获取文件类型及内容
     *
     * @param fileUrl
     * @param ext
     * @return
     */
    public static Pair<String, byte[]> getFileContent(String fileUrl, String ext) {
        logger.info("【下载影像】，打包的url：{}，ext：{}", fileUrl, ext);

        // Returns null for empty input, a missing stored file, a read error, or an HTTP status
        // other than 200 or a 302 that leads to 200, so callers must handle null.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl)) {
            return null;
        }
        // Only a URL beginning with "http", which also covers "https", is downloaded; anything
        // else is treated as a file-service path.
        if (fileUrl.indexOf("http") != 0) {
            FileService service = FileServiceFactory.getAttachmentFileService();
            if (service.exists(fileUrl)) {
                String fileType = "";
                // The suffix is derived, first from the path and then from the mapped real path,
                // only when ext is blank; otherwise the returned type stays "".
                if (StringUtils.isBlank(ext)) {
                    fileType = FileUtils.getFileType(fileUrl);
                    if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
                        String path = FileUtils.getRealPath(fileUrl);
                        fileType = FileUtils.getFileType(path);
                    }
                }
                try (InputStream fileStream = service.getInputStream(fileUrl)) {
                    // getByte buffers the whole file in memory before the stream closes; a null
                    // byte array here means the read failed.
                    return Pair.of(fileType, FileUtils.getByte(fileStream));
                } catch (IOException e) {
                    logger.error("下载文件失败" + fileUrl, e);
                    return null;
                }
            } else {
                logger.info("文件不存在:" + fileUrl);
                return null;
            }
        }
        HttpClient client = HttpUtil.getConnection(null, false);
        HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
        CloseableHttpResponse response = null;
        CloseableHttpResponse response302 = null;
        try {
            long start = System.currentTimeMillis();
            response = (CloseableHttpResponse) client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            // Only one redirect is followed; a 302 whose target answers with another redirect or
            // an error falls through to return null.
            if (HttpStatus.SC_OK == statusCode) {
                // getContentFromResonse reads the content fully, so the finally block can close
                // the response after the pair is built.
                return getContentFromResonse(fileUrl, response);
            } else if (HttpStatus.SC_MOVED_TEMPORARILY == statusCode) {
                Header header = response.getFirstHeader("location");
                String newUrl = header.getValue();
                logger.info("重定向:" + newUrl);
                HttpGet get302 = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
                response302 = (CloseableHttpResponse) client.execute(get302);
                int statusCode302 = response302.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == statusCode302) {
                    return getContentFromResonse(fileUrl, response302);
                } else {
                    logger.error(String.format("下载文件失败302[%s]%s:%s", statusCode, newUrl, JSON.toJSONString(response302)));
                }
            }
            // Reached only when no content was returned, so the logged time covers failed
            // attempts, including statuses such as 404 that get no error log.
            logger.info("下载文件耗时[{}]{},{}", System.currentTimeMillis() - start, statusCode, fileUrl);
        } catch (IOException e) {
            logger.error("下载文件失败" + fileUrl, e);
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException e) {
                    logger.info("下载文件失败：{}，关闭流失败报错：{}", fileUrl, e);
                }
            }
            if (response302 != null) {
                try {
                    response302.close();
                } catch (IOException e) {
                    logger.info("下载文件失败：{}，请求失败报错：{}", fileUrl, e);
                }
            }
            // Abort and release run on every path, so the connection is handed back whether or not
            // the download succeeded.
            try {
                get.abort();
                get.releaseConnection();
            } catch (Exception e) {
                logger.info("下载文件失败：{}，释放流失败报错：{}", fileUrl, e);
            }
        }
        return null;
    }

    /**
     * 获取文件类型及内容
     *
     * @param fileUrl
     * @return
     */
    public static Pair<String, byte[]> getFileContent(String fileUrl) {
        return getFileContent(fileUrl, "");
    }


    /**
     * 根据文件id查询文件真实路径
     *
     * @param fileId
     * @return
     */
    public static String getRealPath(String fileId) {
        // Returns "" for an empty id; otherwise the last matching row wins, because the handlers
        // keep overwriting path.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
            return "";
        }
        String path = "";
        try {
            String sql = "select fpath from t_bas_filepathmapping where FFILEID = ? ";
            path = DB.query(DBRoute.base, sql, new String[]{fileId}, new ResultSetHandler<String>() {
                @Override
                public String handle(ResultSet rs) throws Exception {
                    String path = "";
                    while (rs.next()) {
                        path = rs.getString("fpath");
                    }
                    return path;
                }
            });
        } catch (Exception e) {
            logger.info("查询真实地址失败：" + e);
        }
        // The second table is tried only when the first lookup found nothing and bds_config
        // close_getrealpath2 is not "1"; query errors are logged and leave the current value.
        if ((path == null || path.isEmpty()) && !"1".equals(ImcConfigUtil.getValue("bds_config", "close_getrealpath2"))) {
            try {
                String sql = "select fpath from t_svc_attachment where fnumber = ? ";
                path = DB.query(DBRoute.base, sql, new String[]{fileId}, new ResultSetHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws Exception {
                        String path = "";
                        while (rs.next()) {
                            path = rs.getString("fpath");
                        }
                        return path;
                    }
                });
            } catch (Exception e) {
                logger.info("查询真实地址失败2：" + e);
            }
        }
        return path;
    }

    /**
     * Suffix precedence is the Content-Disposition file name, then Content-Type, then the URL
     * extension for a generic octet-stream: an application/octet-stream response for ".../a.pdf"
     * gives "pdf", and for ".../download" stays "ofd".
     */
    private static Pair<String, byte[]> getContentFromResonse(String fileUrl, CloseableHttpResponse response) throws IOException {
        String fileType = getSuffixFromDisposition(response);
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
            fileType = getSuffixFromContentType(response);
            if (FILE_TYPE_OFD.equals(fileType)) {
                fileType = FileUtils.getFileType(fileUrl);
                if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
                    fileType = FILE_TYPE_OFD;
                }
            }
        }
        HttpEntity entity = response.getEntity();
        return Pair.of(fileType, FileUtils.getByte(entity.getContent()));
    }

    /**
     * 附件后缀
     *
     * @param response
     * @return
     */
    private static String getSuffixFromDisposition(CloseableHttpResponse response) {
        // Several Content-Disposition headers are checked in order, and the first one yielding a
        // dotted name wins.
        Header[] headers = response.getHeaders(HttpHeaders.CONTENT_DISPOSITION);
        if (headers == null) {
            headers = response.getHeaders(HttpHeaders.CONTENT_DISPOSITION.toLowerCase());
        }
        if (headers != null) {
            for (Header header : headers) {
                // Quotes are stripped, the text from ten characters after "filename" is taken with
                // semicolons removed, and only the part after its last dot is returned:
                // attachment; filename="inv.pdf" gives "pdf". "filename" at position 0, or a value
                // of ten characters or fewer, yields nothing.
                String value = header.getValue().replace("\"", "");
                logger.info("getSuffixFromDisposition headervalue:{}", value);
                int nameIndex = value.indexOf("filename");
                if (nameIndex > 0) {
                    if (value.length() > 10) {
                        String fileName = value.substring(nameIndex + 10, value.length());
                        fileName = fileName.replace(";", "");
                        if (fileName.lastIndexOf('.') > 0) {
                            return fileName.substring(fileName.lastIndexOf('.') + 1);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 根据相应头的类型获取文件后缀名
     *
     * @param response
     * @return
     */
    private static String getSuffixFromContentType(CloseableHttpResponse response) {
        // Checks run in a fixed order and the first match wins: pdf, octet (reported as ofd),
        // image/png, image/gif, any other image as jpg, then heic and xml. An image/heic value
        // therefore maps to jpg, and null is returned when nothing matches.
        Header[] headers = response.getHeaders(HttpHeaders.CONTENT_TYPE);
        if (headers != null) {
            for (Header header : headers) {
                if (header.getValue().indexOf("pdf") > 0) {
                    return FILE_TYPE_PDF;
                } else if (header.getValue().indexOf("octet") > 0) {
                    return FILE_TYPE_OFD;
                } else if (header.getValue().indexOf("image/png") >= 0) {
                    return "png";
                } else if (header.getValue().indexOf("image/gif") >= 0) {
                    return "gif";
                } else if (header.getValue().indexOf("image") >= 0) {
                    return FILE_TYPE_JPG;
                } else if (header.getValue().indexOf("heic") >= 0) {
                    return "heic";
                } else if (header.getValue().indexOf("xml") >= 0) {
                    return FILE_TYPE_XML;
                }
            }
        }
        return null;
    }

    /**
     * Returns the last path segment without its final extension: "/a/b/report.v2.pdf" gives
     * "report.v2", "dir/" gives "dir", a name without a dot comes back whole, and null or "" come
     * back unchanged.
     */
    public static String getMainName(String fileName) {
        if (null == fileName) {
            return null;
        } else {
            int len = fileName.length();
            if (0 == len) {
                return fileName;
            } else {
                // Dropping one trailing separator lets a directory path return its own name
                // instead of "".
                if (isFileSeparator(fileName.charAt(len - 1))) {
                    --len;
                }

                int begin = 0;
                int end = len;

                for (int i = len - 1; i >= 0; --i) {
                    char c = fileName.charAt(i);
                    // Only the first dot met while scanning backwards, i.e. the last dot, sets
                    // end; earlier dots stay in the name.
                    if (len == end && '.' == c) {
                        end = i;
                    }
                    // Stopping at the separator keeps dots in parent directories from being taken
                    // as the extension.
                    if (isFileSeparator(c)) {
                        begin = i + 1;
                        break;
                    }
                }
                return fileName.substring(begin, end);
            }
        }
    }

    public static boolean isFileSeparator(char c) {
        return '/' == c || '\\' == c;
    }

    /**
     * 下载文件并上传到附件
     *
     * @param fileUrl
     * @param fileName
     * @return
     */
    public static String downLoadAndUpload(String fileUrl, String fileName) {
        // Uses the proxy from AwsFpyService and the plain-path result form; the cast holds because
        // needFileType is false.
        return (String) downLoadAndUpload(fileUrl, fileName, true, false);
    }

    /**
     * Returns a String path, or a JSONObject when needFileType is set. A cached hit carries only
     * file_url and file_type, while a fresh download also carries fileHash, fileSize and fileName.
     */
    public static Object downLoadAndUpload(String fileUrl, String fileName, boolean proxy, boolean needFileType) {
        logger.info("downLoadAndUpload fileUrl:{}, fileName:{}", fileUrl, fileName);
        String tempSavePath = "";
        String urlFileType = "";
        String fileHash = "";
        int fileSize = 0;
        // Empty input or a non-HTTP path is returned as is, with no lookup or download.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileUrl) || fileUrl.indexOf("http") != 0) {
            if (needFileType) {
                JSONObject result = new JSONObject();
                result.put("file_url", fileUrl);
                return result;
            } else {
                return fileUrl;
            }
        }
        // The MD5 of the full URL is the cache key in rim_download_file, so a URL is downloaded
        // and uploaded once and later calls get the recorded path.
        String fileId = MD5.md5Hex(fileUrl);
        if (needFileType) {
            JSONObject pathAndType = queryFilePathAndType(fileId);
            if (pathAndType != null) {
                return pathAndType;
            }
        } else {
            String path = queryFilePath(fileId);
            if (!org.apache.commons.lang.StringUtils.isEmpty(path)) {
                return path;
            }
        }
        int statusCode1, statusCode2;
        HttpClient client = null;
        AwsFpyService service = AwsFpyService.newInstance();
        if (proxy) {
            client = HttpUtil.getConnection(service.getProxy(), false);
        } else {
            client = HttpUtil.getConnection(null, false);
        }

        HttpGet get = HttpUtil.getHttpGet(HttpUtil.replaceUrl(fileUrl));
        CloseableHttpResponse response1 = null;
        CloseableHttpResponse response302 = null;
        try {
            urlFileType = FileUtils.getFileType(fileUrl);
            // A URL extension other than "do" replaces the caller's name with a random one plus
            // that extension, e.g. ".../inv.pdf" gives "<random>.pdf". With no extension or "do",
            // the caller's name is kept for dealResponse to complete.
            if (org.apache.commons.lang.StringUtils.isEmpty(urlFileType) || "do".equals(urlFileType)) {
                //不修改没有后缀的附件名
            } else {
                fileName = UUID.randomUUIDZero() + '.' + urlFileType;
            }
            long start = System.currentTimeMillis();
            response1 = (CloseableHttpResponse) client.execute(get);
            statusCode1 = response1.getStatusLine().getStatusCode();
            if (HttpStatus.SC_OK == statusCode1) {
                JSONObject result = dealResponse(response1, fileName, fileUrl);
                tempSavePath = result.getString("url");
                if (org.apache.commons.lang.StringUtils.isNotEmpty(result.getString("fileType"))) {
                    urlFileType = result.getString("fileType");
                }
                logger.info("文件上传，处理结果1：" + result.toJSONString());
                fileHash = result.getString("fileHash");
                fileSize = result.getIntValue("fileSize");
                // dealResponse may change the name and type, for example by appending a suffix, so
                // the values from its result overwrite the local ones.
                fileName = result.getString("fileName");
            } else if (HttpStatus.SC_MOVED_TEMPORARILY == statusCode1) {
                Header header = response1.getFirstHeader("location");
                String newUrl = header.getValue();
                logger.info("重定向:" + newUrl);
                // On a redirect with no name, the target URL's extension is used to build one; a
                // target without an extension leaves fileName empty, and dealResponse then
                // generates it.
                if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
                    urlFileType = FileUtils.getFileType(newUrl);
                    if (!org.apache.commons.lang.StringUtils.isEmpty(urlFileType)) {
                        fileName = UUID.randomUUIDZero() + '.' + urlFileType;
                    }
                }
                HttpGet newget = HttpUtil.getHttpGet(HttpUtil.replaceUrl(newUrl));
                response302 = (CloseableHttpResponse) client.execute(newget);
                statusCode2 = response302.getStatusLine().getStatusCode();
                if (HttpStatus.SC_OK == statusCode2) {
                    JSONObject result = dealResponse(response302, fileName, newUrl);
                    logger.info("文件上传，处理结果2：" + result.toJSONString());
                    tempSavePath = result.getString("url");
                    if (org.apache.commons.lang.StringUtils.isNotEmpty(result.getString("fileType"))) {
                        urlFileType = result.getString("fileType");
                    }
                    fileHash = result.getString("fileHash");
                    fileSize = result.getIntValue("fileSize");
                    fileName = result.getString("fileName");
                } else {
                    logger.error("下载文件失败302[{}]{}:{}", statusCode2, newUrl, JSON.toJSONString(response302));
                }
            } else {
                // Any status other than 200 or 302 leaves tempSavePath empty, so nothing is
                // recorded and the caller gets an empty path.
                logger.error("下载文件失败[{}]{}:{}", statusCode1, fileUrl, JSON.toJSONString(response1));
            }
            logger.info("下载文件耗时[{}]{}", System.currentTimeMillis() - start, fileUrl);
        } catch (IOException e) {
            logger.error("下载文件失败" + fileUrl, e);
        } finally {
            if (response1 != null) {
                try {
                    response1.close();
                } catch (IOException e) {
                }
            }
            if (response302 != null) {
                try {
                    response302.close();
                } catch (IOException e) {
                }
            }
            // The connection is released on every path, and close failures are ignored so they
            // never replace the result.
            try {
                get.abort();
                get.releaseConnection();
            } catch (Exception e) {
            }
        }
        // Only a successful upload is cached; failures stay uncached and are retried on the next
        // call.
        if (!org.apache.commons.lang.StringUtils.isEmpty(tempSavePath)) {
            saveFilePath(fileUrl, tempSavePath, fileId, urlFileType);
        }
        if (needFileType) {
            JSONObject result = new JSONObject();
            result.put("file_url", tempSavePath);
            result.put("file_type", urlFileType);
            result.put("fileHash", fileHash);
            result.put("fileSize", fileSize);
            result.put("fileName", fileName);
            return result;
        } else {
            return tempSavePath;
        }
    }


    /**
     * 处理文件
     *
     * @param response
     * @param fileName
     * @param fileUrl
     * @return
     * @throws UnsupportedOperationException
     * @throws IOException
     */
    private static JSONObject dealResponse(CloseableHttpResponse response, String fileName, String fileUrl) throws UnsupportedOperationException, IOException {
        JSONObject result = new JSONObject();

        // Same suffix rules as getContentFromResonse, except that a generic octet-stream prefers
        // the extension of fileName over the URL's.
        String fileType = getSuffixFromDisposition(response);
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType)) {
            fileType = getSuffixFromContentType(response);
            if (FILE_TYPE_OFD.equals(fileType)) {
                String fileTypeFromName = FileUtils.getFileType(fileName);
                if (!org.apache.commons.lang.StringUtils.isEmpty(fileTypeFromName)) {
                    fileType = fileTypeFromName;
                }
            }
        }

        HttpEntity entity = response.getEntity();

        // Makes the stored name carry a suffix: an empty name becomes a random one plus fileType,
        // and a name without a dot gets ".<fileType>" appended, e.g. "inv" with "pdf" becomes
        // "inv.pdf".
        if (org.apache.commons.lang.StringUtils.isEmpty(fileName)) {
            fileName = UUID.randomUUIDZero() + '.' + fileType;
        } else {
            if (fileName.indexOf('.') < 0) {
                fileName += '.' + fileType;
            }
        }

        // A result without "url" makes downLoadAndUpload skip recording and return an empty path.
        if (org.apache.commons.lang.StringUtils.isEmpty(fileType) && fileName.indexOf('.') < 0) {
            logger.error("文件类型错误取消上传:" + fileUrl);
            result.put("fleType", fileType);
            return result;
        }

        // The whole body is buffered so the same bytes can be uploaded, sized and hashed.
        byte[] fileByte = FileUtils.getByte(entity.getContent());

        if (fileByte == null) {
            logger.error("文件内容为空:" + fileUrl);
            return result;
        }
        try (ByteArrayInputStream bs = new ByteArrayInputStream(fileByte);) {
            // Stored under the invoice directory from FileUploadUtils; fileSize is the byte count
            // of the downloaded body.
            String url = FileUploadUtils.upload(FileUploadUtils.getBdsFileDir("invoice") + fileName, fileName, bs);
            result.put("url", url);
            result.put("fileType", fileType);
            result.put("fileSize", fileByte.length);
            result.put("fileHash", getSHA256(fileByte));
            result.put("fileName", fileName);
        }
        return result;
    }

    /**
     * 查询影像是否已有路径和文件类型
     *
     * @param fileId
     * @return
     */
    public static JSONObject queryFilePathAndType(String fileId) {
        // Null means not yet downloaded: an empty id, no row, or a row with an empty file_url all
        // return null.
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
            JSONObject result = new JSONObject();
            QFilter filter = new QFilter("fileid", "=", fileId);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_download_file", "id,file_url,file_type", new QFilter[]{filter});
            if (obj != null) {
                if (!org.apache.commons.lang.StringUtils.isEmpty(obj.getString("file_url"))) {
                    result.put("file_url", obj.getString("file_url"));
                    result.put("file_type", obj.getString("file_type"));
                    return result;
                }
            }
        }
        return null;
    }

    /**
     * 查询影像是否已有路径，无则返回null
     *
     * @param fileId
     * @return
     */
    public static String queryFilePath(String fileId) {
        // Same rule as queryFilePathAndType, but returns only the path.
        if (!org.apache.commons.lang.StringUtils.isEmpty(fileId)) {
            QFilter filter = new QFilter("fileid", "=", fileId);
            DynamicObject obj = QueryServiceHelper.queryOne("rim_download_file", "id,file_url", new QFilter[]{filter});
            if (obj != null) {
                if (!org.apache.commons.lang.StringUtils.isEmpty(obj.getString("file_url"))) {
                    return obj.getString("file_url");
                }
            }
        }
        return null;
    }

    /**
     * 记录影像下载情况
     *
     * @param fileUrl
     * @param attachPath
     * @param fileId
     * @param urlFileType
     */
    public static void saveFilePath(String fileUrl, String attachPath, String fileId, String urlFileType) {
        // Recording is best effort: a failed save is swallowed, so the file stays uploaded but the
        // URL is downloaded again next time.
        try {
            DynamicObject downResult = BusinessDataServiceHelper.newDynamicObject("rim_download_file");
            downResult.set("fileid", fileId);
            downResult.set("http_url", fileUrl);
            downResult.set("file_url", attachPath);
            downResult.set("create_time", new Date());
            // The type is normalised to pdf, ofd, xml or jpg before storing.
            downResult.set("file_type", convertFileType(urlFileType));
            SaveServiceHelper.save(new DynamicObject[]{downResult});
        } catch (Exception e) {
        }
    }

    /**
     * 转换文件类型
     *
     * @param fileType
     * @return
     */
    public static String convertFileType(String fileType) {
        logger.info("下载文件类型{}",fileType);
        String result = "";
        // Accepts either the code strings "1", "4" and "9" or the suffix names; everything else,
        // including null, png and gif, becomes jpg.
        if ("1".equals(fileType) || FILE_TYPE_PDF.equals(fileType)) {
            result = FILE_TYPE_PDF;
        } else if ("4".equals(fileType) || FILE_TYPE_OFD.equals(fileType)) {
            result = FILE_TYPE_OFD;
        } else if ("9".equals(fileType) || FILE_TYPE_XML.equals(fileType)) {
            result = FILE_TYPE_XML;
        } else {
            result = FILE_TYPE_JPG;
        }
        return result;
    }


    /**
     * 根据文件名生成一个相对唯一不同的文件名，防止重复
     *
     * @param attachName 要生成的文件名
     * @return
     */
    public static String addRandomPrefix(String attachName) {
        // Prefixing the current millisecond as a directory keeps equal names apart, e.g. "a.pdf"
        // becomes "12345/a.pdf" at millisecond 12345.
        return System.currentTimeMillis() + "/" + attachName;
    }

    /**
     * 判断文件是否图片
     *
     * @param fileName 文件名称
     * @param url      文件链接
     * @return 是否图片
     */
    public static boolean isImage(String fileExt, String fileName, String url, String fileType) {
        // The extension comes from fileExt if given, then from url (including the real-path
        // lookup), then from fileName. Only when none yields one does fileType decide, and then
        // only "2" counts as an image.
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(fileExt) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(url)) {
            fileExt = getFileTypeByUrl(url);
        }
        if (kd.bos.dataentity.utils.StringUtils.isEmpty(fileExt) && kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileName)) {
            fileExt = getFileType(fileName);
        }
        return kd.bos.dataentity.utils.StringUtils.isNotEmpty(fileExt) ? FileContant.isImage(fileExt) : "2".equals(fileType);
    }

}
