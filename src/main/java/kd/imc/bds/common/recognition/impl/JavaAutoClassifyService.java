/*
 * Builds a MatchFileInfo locally from the file itself, with no classification service involved.
 * When bds_config fallBackFileTypeGetCoverNo is "1", it tries to read a cover number with
 * QRCodeUtil. For a PDF it first renders and uploads a snapshot image so the reader gets an image
 * URL. A non-empty cover number yields an "other" result; in all other cases the name is
 * "invoice", or "other" when autoClassifySetOther is "1", and the page count comes from
 * FilePageUtil.
 */
package kd.imc.bds.common.recognition.impl;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.model.MatchFileInfo;
import kd.imc.bds.common.recognition.IAutoClassifyService;
import kd.imc.bds.common.utils.FilePageUtil;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.ImcConfigUtil;
import kd.imc.bds.common.utils.PdfUtils;
import kd.imc.bds.common.utils.QRCodeUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 基础文件分类服务（JAVA实现版本）
 */
public class JavaAutoClassifyService implements IAutoClassifyService {

    private static final Log logger = LogFactory.getLog(JavaAutoClassifyService.class);

    @Override
    public MatchFileInfo getTypeByFile(String fileUrl, String fileName) throws Exception {
        return getFallBackResult(fileUrl);
    }


    /**
     * Any exception while reading the cover is logged and swallowed, leaving coverNo empty so the
     * default result below is returned.
     */
    private MatchFileInfo getFallBackResult(String fileUrl) {
        if ("1".equals(ImcConfigUtil.getValue("bds_config", "fallBackFileTypeGetCoverNo"))) {
            String coverNo = "";
            String snapUrl = null;
            String snapshotName = null;
            try {
                Pair<String, byte[]> bytes = FileUtils.getFileContent(fileUrl);
                // The key of the returned pair is the file's type; a null pair or any non-PDF
                // sends the original URL straight to the QR reader.
                if (bytes != null && "pdf".equalsIgnoreCase(bytes.getKey())) {
                    byte[] pdfByte = bytes.getValue();
                    byte[] snapshotImage = PdfUtils.getPdfSnapshotImage(pdfByte);
                    // The snapshot name is derived from the URL's main name, for example "scan"
                    // becomes "scan_mf.jpg" plus a random prefix.
                    snapUrl = FileUtils.upload(snapshotImage, FileUtils.addRandomPrefix(FileUtils.getMainName(fileUrl) + "_mf.jpg"));
                    coverNo = QRCodeUtil.getCoverNo(snapUrl);
                } else {
                    coverNo = QRCodeUtil.getCoverNo(fileUrl);
                }
            } catch (Exception e) {
                logger.error("封面解析失败");
                logger.error(e);
            }
            if (StringUtils.isNotEmpty(coverNo)) {
                MatchFileInfo result = new MatchFileInfo();
                // The right side of the page pair supplies the page count.
                result.setPageNum(FilePageUtil.getFilePageForUrl(fileUrl).getRight());
                result.setName("other");
                result.setQrcode(coverNo);
                result.setSnapshotUrl(snapUrl);
                result.setSnapshotName(snapshotName);
                logger.info("【获取基础文件分类】请求降级{}", result.toString());
                return result;
            }
        }

        MatchFileInfo result = new MatchFileInfo();
        result.setPageNum(FilePageUtil.getFilePageForUrl(fileUrl).getRight());
        result.setName("invoice");
        // The config switch only changes the name; the page count is the same either way.
        if ("1".equalsIgnoreCase(ImcConfigUtil.getValue("bds_config", "autoClassifySetOther"))) {
            result.setName("other");
        }
        logger.info("【获取基础文件分类】请求降级{}", result.toString());
        return result;
    }
}
