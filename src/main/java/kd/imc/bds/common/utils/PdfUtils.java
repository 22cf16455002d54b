/*
 * Optionally repairs font names inside stored PDF attachments and renders a PDF's first page as a
 * JPEG snapshot. dealPdfFont downloads the attachment and hands its bytes to dealPdfFontByStr,
 * which applies a table of text replacements. If anything changed, dealPdfFont uploads the result
 * as a new attachment and deletes the old one. Both font steps read settings from the bds_config
 * group through ImcConfigUtil. getPdfSnapshotImage is independent and works on raw bytes.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;

public class PdfUtils {

    private static final Log logger = LogFactory.getLog(PdfUtils.class);


    /**
     * 处理pdf字体
     */
    public static String dealPdfFont(String fileUrl) {
        // 不开启不处理
        String value = ImcConfigUtil.getValue("bds_config", "dealPdfFont");
        // The feature is off unless the setting is exactly "1"; any other value, null included,
        // returns the URL untouched without reading the file.
        if (!"1".equals(value)) {
            return fileUrl;
        }

        try (InputStream is = FileUtils.getAttachStream(fileUrl)) {
            byte[] pdfByte = FileUtils.getByte(is);

            // 处理字体
            Object[] retArr = dealPdfFontByStr(pdfByte);
            // Index 0 holds the rewritten bytes and index 1 a Boolean saying whether any
            // replacement changed the text.
            pdfByte = (byte[]) retArr[0];
            boolean dealComplete = (boolean) retArr[1];

            // 成功处理字体
            if (dealComplete) {
                // 重新上传，并获取文件路径
                String newFileUrl = FileUtils.upload(pdfByte, FileUtils.addRandomPrefix(FileUtils.getMainName(fileUrl) + "_deal.pdf"));

                // 删掉原来附件
                FileUtils.deleteAttach(fileUrl);
                // The caller gets a URL that differs from the one passed in, whose attachment has
                // just been given to deleteAttach, so stored references must be switched to the
                // returned value.
                return newFileUrl;
            }

        } catch (IOException e) {
            logger.error("pdf字体处理异常");
            logger.error(e);
        }

        // Reached when no replacement matched or reading failed with IOException; the original
        // attachment is kept.
        return fileUrl;
    }


    /**
     * 返回处理好后，处理过字体的pdf,和是否处理成功 boolean 且处理字体的 byte[]
     */
    public static Object[] dealPdfFontByStr(byte[] pdfByte) {
        // 乱码对应表
        HashMap<String, String> badMap = new HashMap<>(1);
        // Default mapping; a configured entry with the same key overrides it because config
        // entries are put afterwards.
        badMap.put("/BaseFont /#CB#CE#CC#E5", "/BaseFont /SimSun");

        // 特殊配置 {"/BaseFont /#CB#CE#CC#E5":"/BaseFont /SimSun"}
        String config = ImcConfigUtil.getValue("bds_config", "dealPdfFontConfig");
        // The setting must be a JSON object of old-to-new strings; each key adds or replaces one
        // mapping.
        if (StringUtils.isNotEmpty(config)) {
            JSONObject configJson = JSONObject.parseObject(config);
            for (String key : configJson.keySet()) {
                badMap.put(key, configJson.getString(key));
            }
        }

        // ISO-8859-1 maps every byte 0-255 to exactly one char and back, so binary streams in the
        // PDF survive the string round trip byte for byte.
        String oldPdfStr = new String(pdfByte,StandardCharsets.ISO_8859_1);
        String newPdfStr = oldPdfStr;
        // 处理每一条对应关系
        for (Map.Entry<String, String> badEntry : badMap.entrySet()) {
            String badStr = badEntry.getKey();
            String newStr = badEntry.getValue();
            // Keys go through replaceAll, so they are read as regular expressions and values as
            // replacement strings, where $ and backslash carry special meaning.
            newPdfStr = newPdfStr.replaceAll(badStr, newStr);
        }

        byte[] newPdfByte = newPdfStr.getBytes(StandardCharsets.ISO_8859_1);
        // Identical text means no key matched, so false tells dealPdfFont to skip the re-upload.
        boolean dealComplete = !newPdfStr.equals(oldPdfStr);

        return new Object[]{newPdfByte,dealComplete};

    }

    /**
     * 获取pdf快照
     */
    public static byte[] getPdfSnapshotImage(byte[] pdf) {
        try (PDDocument document = PDDocument.load(pdf);
             ByteArrayOutputStream imageOs = new ByteArrayOutputStream()) {
            // 初始化PDF渲染器
            PDFRenderer pdfRenderer = new PDFRenderer(document);
            // 渲染第一页为BufferedImage
            BufferedImage bufferedImage = pdfRenderer.renderImageWithDPI(0, 150, ImageType.RGB);
            // 将BufferedImage转换为JPG图片
            ImageIO.write(bufferedImage, "jpg", imageOs);
            return imageOs.toByteArray();
        } catch (IOException ioException) {
            logger.error(ioException);
        }
        // Null signals that loading or rendering failed, so callers must check for it.
        return null;
    }

}
