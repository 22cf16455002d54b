/*
 * Uploads content given as Base64 text, a byte array or a stream to the attachment file service,
 * then hands the path the service returns to saveBasAttachmentSync so a bos_attachment row is
 * recorded. Other helpers delete, move and hash stored files, build dated storage directories from
 * the request context, and render the first page of a stored PDF to a JPEG that goes through the
 * byte-array upload. Every upload helper strips any directory part from the file name before
 * building the FileItem. uploadBase64 deletes an existing file at the store path and rethrows
 * failures as MsgException, while uploadBytes and upload log failures and return null.
 */
package kd.imc.bds.common.utils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;

import javax.imageio.ImageIO;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.open.exception.MsgException;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;

/**
 * 文件上传
 *
 * @ClassName FileUploadUtils
 */
public class FileUploadUtils {

    private static final Log logger = LogFactory.getLog(FileUploadUtils.class);
    /**
     * Filled by getBdsFileDir with tenant id, account id, year and month joined with no separator,
     * day, then type; the type "bds/snapshot" therefore yields a path ending in
     * "/bds/bds/snapshot/".
     */
    private static final String FMT_ATT_PATH = "/%s/%s/%s%s/bds/%s/%s/";

    /**
     * base64上传文件
     *
     * @param storePath 例："/imc/bds/123.png"
     * @param fileName  例："/imc/bds/123.png"
     * @param base64    BASE64编码内容
     * @return 上传后的全路径
     */
    public static String uploadBase64(String storePath, String fileName, String base64) {
        // Backslashes become slashes so the last-separator search keeps only the bare name:
        // "a\b\123.png" becomes "123.png", and a name with no separator is kept whole. A null name
        // fails here, outside the try block.
        fileName = fileName.replaceAll("\\\\", "/");
        int index = fileName.lastIndexOf('/');
        if (index != -1) {
            fileName = fileName.substring(index + 1);
        }
        InputStream stream = null;
        // Failures are held rather than thrown so the finally block closes the stream first; a
        // close failure replaces an earlier upload failure.
        MsgException mse = null;
        String path = "";
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The basic decoder rejects characters outside the Base64 alphabet, line breaks
            // included, with IllegalArgumentException, which ends up as MsgException.
            byte[] decoded = Base64.getDecoder().decode(base64);
            stream = new ByteArrayInputStream(decoded);
            FileItem fi = new FileItem(fileName, storePath, stream);
            // Only this upload helper removes an existing file at the store path before uploading;
            // uploadBytes and upload do no such check.
            if (fileService.exists(storePath)) {
                logger.info("delete-file-uploadBase64:{}", storePath);
                FileUtils.deleteAttach(storePath);
            }
            path = fileService.upload(fi);
            // The record uses the path returned by the service, not storePath, and the decoded
            // byte count as size.
            saveBasAttachmentSync(path, fileName, "rim_fpzs_main", "", decoded.length);
        } catch (Exception e) {
            logger.error("上传文件失败：" + storePath, e);
            mse = new MsgException(e.getMessage());
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.error("上传文件失败：" + storePath, e);
                    mse = new MsgException(e.getMessage());
                }
            }
        }
        if (mse != null) {
            throw mse;
        }
        return path;

    }

    /**
     * 上传
     *
     * @param storePath 例："/imc/bds/123.png"
     * @param fileName  例："/imc/bds/123.png"
     * @param bytes     文件内容
     * @return 上传后的全路径
     */
    public static String uploadBytes(String storePath, String fileName, byte[] bytes) {
        fileName = fileName.replaceAll("\\\\", "/");
        int index = fileName.lastIndexOf('/');
        if (index != -1) {
            fileName = fileName.substring(index + 1);
        }
        InputStream stream = null;
        try {
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // A null byte array fails here inside the try, so it is logged and null is returned.
            logger.info("上传文件:{}大小{}", storePath, bytes.length);
            stream = new ByteArrayInputStream(bytes);
            FileItem fi = new FileItem(fileName, storePath, stream);
            String path = fileService.upload(fi);
            saveBasAttachmentSync(path, fileName, "rim_fpzs_main", "", bytes.length);
            return path;
        } catch (Exception e) {
            logger.error("上传文件失败：" + storePath, e);
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException e) {
                    logger.error("上传文件失败：" + storePath, e);
                }
            }
        }
        // Reached only after a caught failure, so null means the upload did not complete.
        return null;
    }

    /**
     * 上传
     *
     * @param storePath 例："/imc/bds/123.png"
     * @param fileName  例："/imc/bds/123.png"
     * @param in        文件流
     * @return 上传后的全路径
     */
    public static String upload(String storePath, String fileName, InputStream in) {
        fileName = fileName.replaceAll("\\\\", "/");
        int index = fileName.lastIndexOf('/');
        if (index != -1) {
            fileName = fileName.substring(index + 1);
        }
        try {
            // The size recorded for the attachment row is whatever available() reports before
            // uploading; for a ByteArrayInputStream that is the full remaining length.
            int length = in.available();
            FileService fileService = FileServiceFactory.getAttachmentFileService();
            // The stream is not closed here; the caller keeps ownership, as moveToNewPath does
            // with try-with-resources.
            FileItem fi = new FileItem(fileName, storePath, in);
            String path = fileService.upload(fi);
            saveBasAttachmentSync(path, fileName, "rim_fpzs_main", "", length);
            return path;
        } catch (Exception e) {
            logger.error("上传文件失败：" + storePath, e);
        }
        return null;
    }

    /**
     * 删除文件
     */
    public static void delete(String fileFullName) {
        FileService fs = FileServiceFactory.getAttachmentFileService();
        // A path with no stored file is ignored without error.
        if (fs.exists(fileFullName)) {
            logger.info("delete-file-delete:{}", fileFullName);
            FileUtils.deleteAttach(fileFullName);
        }
    }

    /**
     * 获取缓存 SHA256 值
     */
    public static String getSHA256FromCache(String url) {
        TempFileCache tempFileCache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Null distinguishes a missing cache entry from a hashed one.
        if (tempFileCache.exists(url)) {
            return FileUtils.getSHA256(tempFileCache.getInputStream(url));
        }
        return null;
    }

    /**
     * 获取附件 SHA256 值
     */
    public static String getSHA256FromAttach(String url) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        // Unlike the cache variant there is no existence check, so a missing path is left to the
        // file service.
        return FileUtils.getSHA256(service.getInputStream(url));
    }

    /**
     * 文件转移
     */
    public static void moveToNewPath(String oldFileFullName, String newFileFullName) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        boolean uploaded = false;
        try (InputStream fileInputStream = service.getInputStream(oldFileFullName)) {
            // Takes the text after the last slash: "/a/b/c.pdf" gives "c.pdf"; with no slash,
            // lastIndexOf gives -1, so the whole string is used.
            String fileName = newFileFullName.substring(newFileFullName.lastIndexOf('/') + 1, newFileFullName.length());
            // upload returns null on any failure, so uploaded is true only when the new copy was
            // stored.
            uploaded = upload(newFileFullName, fileName, fileInputStream) != null;
        } catch (Exception e) {
            //这里再捕获下异常，因为存在上传文件失败的情况，不抛出就行，上传失败时保留原文件不删除
        }
        // The old file is removed only after a confirmed upload, so a failed move leaves the
        // original in place.
        if (uploaded && service.exists(oldFileFullName)) {
            logger.info("delete-file-moveToNewPath:{}", oldFileFullName);
            FileUtils.deleteAttach(oldFileFullName);
        }

    }

    /**
     * 根据上传文件路径获取预览图片存放路径
     */
    public static String getSnapshotPathByUploadUrl(String uploadUrl) {
        // The directory already ends in "/", so the id is appended directly; the same upload url
        // hashes to the same id, and within one day to the same snapshot path.
        return getBdsFileDir("bds/snapshot") + getFileIdByUploadUrl(uploadUrl);
    }

    /**
     * 根据上传文件路径获取fileId
     */
    public static String getFileIdByUploadUrl(String uploadUrl) {
        if (StringUtils.isEmpty(uploadUrl)) {
            return UUID.randomUUIDZero();
        }
        return MD5.md5Hex(uploadUrl);
    }

    /**
     * 获取文件存放目录
     */
    public static String getBdsFileDir(String type) {
        RequestContext rc = RequestContext.get();
        //使用Calendar获取当前时间的年、月、日
        Calendar calendar = Calendar.getInstance();
        String year = String.valueOf(calendar.get(Calendar.YEAR));
        // Calendar.MONTH is zero-based, hence the +1; month 3 is padded to "03", while the day is
        // not padded, so day 5 stays "5".
        int tempMonth = calendar.get(Calendar.MONTH) + 1;
        String month = tempMonth >= 10 ? String.valueOf(tempMonth) : "0" + tempMonth;
        int date = calendar.get(Calendar.DATE);
        // Needs a current RequestContext; without one rc is null and this line throws.
        return String.format(FMT_ATT_PATH, rc.getTenantId(), rc.getAccountId(), year, month, date, type);
    }

    public static void saveBasAttachmentSync(String path, String fileName, String billtype, String interid, int fileSize) {
        // Any failure of the save stays out of the caller's path, because saveBasAttachment
        // catches every Throwable.
        ThreadPools.executeOnceIncludeRequestContext("saveBasAttachmentSync", () -> saveBasAttachment(path, fileName, billtype, interid, fileSize));
    }

    public static void saveBasAttachment(String path, String fileName, String billtype, String interid, int fileSize) {
        try {
            logger.info("保存bos_attachment,{},{}", path, fileName);
            QFilter billIdsFilter = new QFilter("ffileid", "=", path);
            // A row whose ffileid already equals this path stops the method, so uploading to the
            // same path twice leaves one record.
            DynamicObject idObject = QueryServiceHelper.queryOne("bos_attachment", "id", billIdsFilter.toArray());
            DynamicObject dynamicObject = null;
            Date today = new Date();
            if (idObject != null) {
                return;
            }
            dynamicObject = BusinessDataServiceHelper.newDynamicObject("bos_attachment");
            dynamicObject.set("fcreatetime", today);
            // finterid defaults to a UUID.randomUUIDZero() value and is replaced only by a
            // non-empty interid; every caller in this class passes "".
            dynamicObject.set("finterid", UUID.randomUUIDZero());
            if (StringUtils.isEmpty(billtype)) {
                billtype = "rim_fpzs_main";
            }
            if (!StringUtils.isEmpty(interid)) {
                dynamicObject.set("finterid", interid);
            }
            dynamicObject.set("fbilltype", billtype);
            dynamicObject.set("fmodifytime", today);
            dynamicObject.set("faliasfilename", fileName);
            dynamicObject.set("fattachmentname", fileName);
            // Extension is the text after the last dot: "123.png" gives "png", and "readme" gives
            // "readme" because -1 + 1 selects index 0.
            dynamicObject.set("fextname", fileName != null ? fileName.substring(fileName.lastIndexOf('.') + 1) : "");
            // Size is stored in whole kilobytes, truncated, with a minimum of 1: 3000 bytes gives
            // 2, 500 bytes gives 0 and is stored as 1.
            int size = fileSize / 1024;
            if (size > 0) {
                dynamicObject.set("fattachmentsize", size);
            } else {
                dynamicObject.set("fattachmentsize", 1);
            }
            dynamicObject.set("fcreatemen", RequestContext.get().getUserId());
            dynamicObject.set("fattachmentpanel", "attachmentpanel");
            dynamicObject.set("ffileid", path);
            SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
        } catch (Throwable e) {
            // The exception itself is not logged, and the upload result is unaffected.
            logger.info("保存bos_attachment1失败:{},{}", path, fileName);
        }
    }

    public static String pdf2imageAndUpload(String pdfPath, String fileName, String storePath) {
        // Only a null rendering leads to another attempt; an exception while reading or uploading
        // is thrown as MsgException on the first pass, and three null renderings end with null.
        int retryCount = 3;
        for (int i = 1; i <= retryCount; i++) {
            MsgException mse = null;
            try (InputStream fileInputStream = UrlServiceUtils.getAttachmentDecodedStream(FileServiceFactory
                .getAttachmentFileService().getInputStream(pdfPath))) {
                byte[] fileContent = FileUtils.getByte(fileInputStream);
                byte[] imageArray = pdf2imageByte(fileContent);
                if (imageArray == null) {
                    continue;
                }
                // A null from uploadBytes is returned as is, without a retry.
                return uploadBytes(storePath, fileName, imageArray);
            } catch (Exception e) {
                logger.info("pdf2imageAndUpload-error,{}", e);
                mse = new MsgException(e.getMessage());
            }
            if (mse != null) {
                throw mse;
            }
        }
        return null;
    }

    private static byte[] pdf2imageByte(byte[] byteArray) {
        try (PDDocument doc = PDDocument.load(byteArray)) {
            PDFRenderer renderer = new PDFRenderer(doc);
            // Renders page index 0 only, at scale 1.6 of PDFBox's 72 dpi base, about 115 dpi.
            BufferedImage image = renderer.renderImage(0, 1.6f);
            try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {

                // Encoded as JPEG whatever extension fileName carries.
                ImageIO.write(image, "jpg", os);
                return os.toByteArray();
            }
        } catch (Exception e) {
            // Any load or render failure returns null, which pdf2imageAndUpload treats as a failed
            // attempt and retries.
            logger.info("pdf2image-error,{}", e);

        }
        return null;
    }
}
