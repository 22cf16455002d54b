/*
 * Turns a JSON list of attachment rows into one merged PDF and uploads it, either alone or as one
 * PDF per group packed into a zip. mergeToPdf0 is the core: each row is converted into an
 * in-memory PDF stream. Images are drawn onto a page, PDFs are copied, and Word/PPT files go
 * through the attachment preview service. checkPdfIn size-checks each stream before PDFBox's
 * merger takes it. uploadTemp then stores the bytes in the temp file cache or through
 * FileUtils.upload, depending on the flag set in the constructor. Streams handed to the merger are
 * collected and closed after merging or before a size or failure error is thrown.
 */
package kd.imc.bds.common.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.fileservice.enums.PreviewParams;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.constant.BdsConfigContant;
import kd.imc.bds.common.constant.FileContant;
import kd.imc.bds.common.open.exception.MsgException;
import kd.imc.bds.common.utils.CollUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public class DownloadService implements IDownloadService {

    private static final Log logger = LogFactory.getLog(DownloadService.class);

    /**
     * Fixed at construction. True makes uploadTemp return a temp-cache URL that expires after the
     * configured timeout; false stores the file through FileUtils.upload.
     */
    private boolean uploadCache;



    protected DownloadService(boolean cacheUrl){
        this.uploadCache = cacheUrl;
    }

    /**
     * Writes one complete entry, so entries can follow each other on the same stream; the caller
     * owns and closes out. An empty dir puts the entry at the zip root, while dir "img" with
     * "a.pdf" gives "img/a.pdf".
     */
    public void doZip(byte[] buffer, ZipOutputStream out, String dir, String entryName) throws IOException {
        if (!"".equals(dir)) {
            entryName = dir + "/" + entryName;
        }
        ZipEntry entry = new ZipEntry(entryName);
        out.putNextEntry(entry);
        out.write(buffer);
        out.closeEntry();
    }

    @Override
    public String[] groupMergePdfAndZipAndUpload(Map<String, JSONArray> groupImage, String zipName) {
        String urls = "";
        String msg = "";
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(); ZipOutputStream zipOut = new ZipOutputStream(out)) {
            for (Map.Entry<String, JSONArray> entry : groupImage.entrySet()) {
                mergeToPdfAndZip(entry.getValue(), zipOut, "影像导出_" + entry.getKey() + ".pdf");
            }
            // The zip must be finished before reading the buffer, otherwise the central directory
            // would be missing from the bytes; the later close by try-with-resources then does
            // nothing more.
            zipOut.flush();
            zipOut.close();
            urls = uploadTemp(out.toByteArray(), zipName);
            logger.info("【生成zip压缩包成功】{}", urls);
        } catch (IOException e) {
            logger.info("合并影像失败{}", groupImage);
            logger.error(e);
        }
        return new String[] { urls, msg };
    }

    public void mergeToPdfAndZip(JSONArray rows, ZipOutputStream zipOut, String name) throws IOException {
        // A null result from mergeToPdf0 means no row produced a PDF, and in that case no entry is
        // written.
        if (CollUtils.isNotEmpty(rows)) {
            byte[] bytes = mergeToPdf0(rows);
            if (bytes != null) {
                doZip(bytes, zipOut, "", name);
            }
        }
    }

    @Override
    public String[] mergeToPdfAndUpload(JSONArray rows, String bigPdfName) {
        String url = "";
        String msg = "";
        byte[] bigPdfByte = mergeToPdf0(rows);
        if (bigPdfByte != null) {
            url = uploadTemp(bigPdfByte, bigPdfName);
        }
        return new String[] { url, msg };
    }

    public String uploadTemp(byte[] fileByte, String fileName) {
        if (uploadCache) {
            return CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, fileByte,
                BdsConfigContant.getTempTimeOut());
        } else {
            return FileUtils.upload(fileByte, fileName);
        }
    }

    public static byte[] mergeToPdf0(JSONArray rows) {
        logger.info("影像文件合并成pdf {}", rows);
        byte[] mergePdfBytes = null;
        boolean emptyPdf = true;
        boolean hasFail = false;
        //内存占用
        int maxPdfSize = BdsConfigContant.mergePdfCheckTotalSize();
        AtomicLong pdfSize = new AtomicLong(0L);
        // Keyed by the URL that was merged. True means the file itself was merged, so a repeat row
        // is skipped. False means only its snapshot was merged; a repeat then skips conversion,
        // fails the check and retries the snapshot.
        Map<String, Boolean> pdfUrlContain = new HashMap<>(rows.size());
        List<Closeable> needCloseIn = new ArrayList<>(rows.size());
        PDFMergerUtility bigPdf = new PDFMergerUtility();
        for (int i = 0; i < rows.size(); i++) {
            //是否支持该类型合并
            boolean supportMergeType = true;
            JSONObject row = rows.getJSONObject(i);

            try {
                String fileType = row.getString("fileType");
                String fileUrl = row.getString("downloadUrl");
                if (StringUtils.isEmpty(fileUrl)) {
                    fileUrl = row.getString("localUrl");
                }
                if (pdfUrlContain.get(fileUrl) != null && pdfUrlContain.get(fileUrl)) {
                    continue;
                }
                String fileExtension = row.getString("fileExtension");
                InputStream pdfIn = null;
                //文件后缀不存在 根据attachName的后缀来做判断
                String extension = "";
                // With this config value set to "1" the extension stays empty. The pdf test below
                // then never matches, and the choice falls to FileContant.isImage and then to
                // fileType.
                if (!"1".equals(ImcConfigUtil.getValue("bds_config", "closeExtensionFromFileName"))) {
                    extension = getExtension(fileUrl, fileExtension, row.getString("originalFileName"),
                            row.getString("attachName"));
                }
                if (pdfUrlContain.get(fileUrl) == null) {
                    // A detected extension wins over fileType. For example, a row typed as Word
                    // whose extension is "pdf" is copied as a PDF.
                    if (FileContant.isImage(StringUtils.lowerCase(extension))) {
                        pdfIn = covertImageToPdf0(fileUrl);
                    } else if ("pdf".equalsIgnoreCase(extension)) {
                        pdfIn = covertPdfToPdf0(fileUrl);
                    } else {
                        if (FileContant.IMAGE_TYPE.equals(fileType)) {
                            pdfIn = covertImageToPdf0(fileUrl);
                        } else if (FileContant.WORD_TYPE.equals(fileType) || FileContant.PPT_TYPE.equals(fileType)) {
                            pdfIn = covertWordToPdf0(fileUrl);
                        } else if (FileContant.PDF_TYPE.equals(fileType)) {
                            pdfIn = covertPdfToPdf0(fileUrl);
                        } else if (FileContant.OFD_TYPE.equals(fileType)) {
                            // OFD rows are merged through their PDF copy when one exists, and the
                            // key recorded in pdfUrlContain becomes that PDF URL.
                            String pdfUrl = row.getString("pdfurl");
                            if (StringUtils.isNotEmpty(pdfUrl)) {
                                fileUrl = pdfUrl;
                                pdfIn = covertPdfToPdf0(fileUrl);
                            }
                            //excel导出的不支持转pdf
                        } else if (FileContant.EXCEL_TYPE.equals(fileType)) {
                            pdfIn = covertExcelToPdf0(fileUrl);
                            supportMergeType = false;
                        } else {
                            supportMergeType = false;
                        }
                    }
                }
                // On success the stream is handed to the merger and kept for closing. On failure
                // checkPdfIn has already closed it.
                if (checkPdfIn(pdfIn, pdfSize)) {
                    bigPdf.addSource(pdfIn);
                    needCloseIn.add(pdfIn);
                    emptyPdf = false;
                    pdfUrlContain.put(fileUrl, true);
                } else {
                    logger.info("合并pdf失败1 {} {} {}", fileType, extension, fileUrl);
                    logger.info("合并pdf失败1 {} ", row);
                    // Fallback: the snapshot URL is treated as an image. Without a snapshot, pdfIn
                    // still holds the rejected or null stream, so the second check fails too.
                    String snapshotUrl = row.getString("snapshotUrl");
                    if (StringUtils.isNotEmpty(snapshotUrl)) {
                        logger.info("尝试快照url {}", snapshotUrl);
                        pdfIn = covertImageToPdf0(snapshotUrl);
                    }
                    if (checkPdfIn(pdfIn, pdfSize)) {
                        bigPdf.addSource(pdfIn);
                        needCloseIn.add(pdfIn);
                        emptyPdf = false;
                        pdfUrlContain.put(fileUrl, false);
                    } else {
                        logger.info("合并pdf失败2 {}", snapshotUrl);
                        hasFail = hasFail || !supportMergeType;
                    }
                }
            } catch (Exception e) {
                logger.info("合并pdf文件失败{}", row);
                logger.error(e);
                hasFail = hasFail || !supportMergeType;
            }
            // Checked after every row so an oversized export stops early. The message uses integer
            // megabytes, e.g. a total of 157,400,000 bytes shows as 157M.
            if (pdfSize.get() > maxPdfSize) {
                closeStream(needCloseIn);
                throw new KDBizException("生成pdf过大" + pdfSize.get() / 1000000 + "M" + "(>" + maxPdfSize / 1000000 + "M),无法导出");
            }
        }
        if (pdfSize.get() > maxPdfSize) {
            closeStream(needCloseIn);
            throw new KDBizException("生成pdf过大" + pdfSize.get() / 1000000 + "M" + "(>" + maxPdfSize / 1000000 + "M),无法导出");
        }
        // Only aborts when the configuration forbids any failure; otherwise unsupported rows are
        // silently left out of the result.
        if (hasFail && BdsConfigContant.mergePdfNotAnyFail()) {
            closeStream(needCloseIn);
            throw new MsgException("存在转换pdf失败的影像文件");
        }
        try (ByteArrayOutputStream byteOs = new ByteArrayOutputStream()) {
            bigPdf.setDestinationStream(byteOs);
            // 内存占用
            bigPdf.setDocumentMergeMode(PDFMergerUtility.DocumentMergeMode.OPTIMIZE_RESOURCES_MODE);
            bigPdf.mergeDocuments(MemoryUsageSetting.setupTempFileOnly());
            // mergeDocuments runs even when no source was added, but its output is then discarded
            // and null is returned, which callers treat as nothing to upload or zip.
            if (!emptyPdf) {
                mergePdfBytes = byteOs.toByteArray();
            }
        } catch (IOException e) {
            logger.info("合并Pdf失败", e);
        }
        // The sources are read during mergeDocuments, so they may only be closed after it returns.
        closeStream(needCloseIn);

        return mergePdfBytes;
    }

    /**
     * Null entries are skipped, and a failing close is logged so the remaining streams still get
     * closed.
     */
    private static void closeStream(List<Closeable> needCloseIn) {
        for (Closeable in : needCloseIn) {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    logger.info("合并Pdf失败2", e);
                }
            }
        }
    }

    /**
     * Relies on the converters returning in-memory streams, where available() is the full length.
     * A stream passes only when its size is strictly between 200 bytes and mergePdfCheckSize, and
     * its size is then added to the total. A rejected stream is always closed.
     */
    private static boolean checkPdfIn(InputStream pdfIn, AtomicLong pdfSize) throws IOException {
        if (pdfIn == null) {
            return false;
        }
        int available = pdfIn.available();
        boolean flag = available < BdsConfigContant.mergePdfCheckSize() && available > 200;
        logger.info("校验生成的pdf大小 {} {}", flag, available);
        if (flag) {
            pdfSize.addAndGet(available);
        } else {
            try {
                // Tiny outputs are treated as a probable error response and logged as text. A
                // stream of exactly 200 bytes, or one over the limit, is closed without logging
                // its content.
                if (available < 200) {
                    byte[] bytes = new byte[available];
                    pdfIn.read(bytes);
                    String str = new String(bytes, StandardCharsets.UTF_8);
                    logger.info("生成pdf失败,响应返回{}", str);
                }
            } catch (IOException e) {
                logger.error(e);
            } finally {
                pdfIn.close();
            }
        }
        return flag;
    }

    /**
     * 获取文件后缀
     * 
     * @param fileUrl
     *            url
     * @param fileNames
     *            文件名称
     */
    private static String getExtension(String fileUrl, String extension, String... fileNames) {
        if (StringUtils.isNotEmpty(extension)) {
            return extension;
        }
        String nameExt = getExtension(fileUrl);
        if (StringUtils.isNotEmpty(nameExt)) {
            return nameExt;
        }
        if (fileNames != null) {
            for (String fileName : fileNames) {
                nameExt = getExtension(fileName);
                if (StringUtils.isNotEmpty(nameExt)) {
                    return nameExt;
                }
            }
        }
        Pair<String, byte[]> fileContent = FileUtils.getFileContent(fileUrl);
        if(fileContent != null){
            String fileExtension = fileContent.getLeft();
            if (StringUtils.isNotEmpty(fileExtension)) {
                return fileExtension;
            }
        }
        logger.info("文件后缀获取失败 {} ", fileUrl);
        return null;
    }

    /**
     * 获取文件名后缀
     */
    private static String getExtension(String fileName) {
        if (StringUtils.isNotEmpty(fileName)) {
            int lastIndex = fileName.lastIndexOf(".");
            // Requiring the dot past index 0 means ".pdf" yields null; "a.b.pdf" yields "pdf", and
            // "a." yields null because the suffix is empty.
            if (lastIndex > 0) {
                String substring = fileName.substring(lastIndex + 1);
                if (StringUtils.isNotEmpty(substring)) {
                    return substring;
                }
            }
        }
        return null;
    }

    /**
     * Copies the attachment into memory so the source stream can be closed at once. Returns null
     * if reading fails, and checkPdfIn then rejects it.
     */
    private static InputStream covertPdfToPdf0(String fileUrl) {
        InputStream ret = null;
        try (InputStream attachStream = FileUtils.getAttachStream(fileUrl)) {
            ret = covertInputStream(attachStream);
        } catch (IOException e) {
            logger.info("pdf读取失败 {}", fileUrl);
            logger.error(e);
        }
        return ret;
    }

    /**
     * 影像转pdf
     *
     * @throws IOException
     */
    private static InputStream covertImageToPdf0(String fileUrl) throws IOException {
        PDDocument document = new PDDocument();
        try (InputStream imageIs = FileUtils.getAttachStream(fileUrl);
            ByteArrayOutputStream imageOs = new ByteArrayOutputStream();) {
            byte[] cache = new byte[1024];
            int len;
            while ((len = imageIs.read(cache)) != -1) {
                imageOs.write(cache, 0, len);
            }
            // The bytes are kept because they are read twice: once by ImageIO for the dimensions
            // and once by PDFBox to build the image object.
            byte[] imageByte = imageOs.toByteArray();
            try (ByteArrayInputStream imageArrIn = new ByteArrayInputStream(imageByte);) {
                ImageInputStream input = ImageIO.createImageInputStream(imageArrIn);
                Iterator<ImageReader> iter = ImageIO.getImageReaders(input);
                if (!iter.hasNext()) {
                    throw new RuntimeException("no readers found!");
                }
                ImageReader reader = iter.next();
                reader.setInput(input, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                PDPage page = new PDPage(new PDRectangle(width, height));
                document.addPage(page);
                // 2.根据图片创建了一个PDXObjectImage对象
                PDImageXObject pdImage = PDImageXObject.createFromByteArray(document, imageByte, "图片构建错误");
                // 3.创建页面内容对象
                PDPageContentStream contentStream = new PDPageContentStream(document, page);
                // 4.将图片数据写进页面内容对象
                contentStream.drawImage(pdImage, 0, 0);
                contentStream.close();
            }
        } catch (Exception e) {
            logger.info("图片转pdf失败{}", fileUrl);
            logger.error(e);
            document.close();
            return null;
        }
// 按照输出流的方式，将文件保存
        try (ByteArrayOutputStream os = new ByteArrayOutputStream();) {
            document.save(os);
            // 关闭文档对象
            document.close();
            return new ByteArrayInputStream(os.toByteArray());
        }
    }

    /**
     * excel转pdf
     */
    public static InputStream covertExcelToPdf0(String excelUrl) {
        // excel转pdf暂不支持
        return null;
    }

    /**
     * word转pdf
     */
    public static InputStream covertWordToPdf0(String wordUrl) {
        // The name passed to the preview service is the part after the last slash; a URL without a
        // slash is used whole.
        String downFileName = wordUrl.substring(wordUrl.lastIndexOf("/") + 1);
        logger.info("word转换pdf开始 {} {}", wordUrl, downFileName);
        FileService service = FileServiceFactory.getAttachmentFileService();
        // Needs a current RequestContext, because the preview call takes the user agent from it.
        Map<String, Object> preview = service.preview(downFileName, wordUrl, RequestContext.get().getUserAgent());
        logger.info("word转换pdf响应 {} {}", wordUrl, preview);
        String status = (String)preview.get(PreviewParams.STATUS.getEnumName());
        // ERROR and XLSX_SUCCESS give null at once. Of the other statuses, only PDF_SUCCESS and
        // NOT_NEED_CHANGE lead to reading the RESULT stream into memory; any other status also
        // returns null.
        if (!(PreviewParams.ERROR.getEnumName().equals(status)) && !(PreviewParams.XLSX_SUCCESS.getEnumName().equals(status))) {
            if (!(PreviewParams.PDF_SUCCESS.getEnumName().equals(status))
                && !(PreviewParams.NOT_NEED_CHANGE.getEnumName().equals(status))) {
                return null;
            }
            try (InputStream is = (InputStream)preview.get(PreviewParams.RESULT.getEnumName())) {
                try (ByteArrayOutputStream byteOs = new ByteArrayOutputStream()) {
                    byte[] cache = new byte[1024];
                    int len = 0;
                    while ((len = is.read(cache)) != -1) {
                        byteOs.write(cache, 0, len);
                    }
                    logger.info("word转换pdf完成 {}", byteOs.size());
                    return new ByteArrayInputStream(byteOs.toByteArray());
                }
            } catch (IOException e) {
                logger.info("word转换pdf失败{}", wordUrl);
                logger.error(e);
            }
        } else {
            return null;
        }
        return null;
    }

    /**
     * 利用流进行转换
     */
    private static ByteArrayInputStream covertInputStream(InputStream is) {
        ByteArrayInputStream ret = null;
        try (ByteArrayOutputStream byteOs = new ByteArrayOutputStream()) {
            byte[] cache = new byte[1024];
            int len = 0;
            while ((len = is.read(cache)) != -1) {
                byteOs.write(cache, 0, len);
            }
            logger.info("流文件读取完成 {}", byteOs.size());
            ret = new ByteArrayInputStream(byteOs.toByteArray());
        } catch (IOException e) {
            logger.info("流文件读取失败");
            logger.error(e);
        }
        return ret;
    }
}
