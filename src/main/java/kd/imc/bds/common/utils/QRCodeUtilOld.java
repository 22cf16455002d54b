/*
 * Reads a QR code or barcode from an image fetched by attachment URL, using ZXing. deEncodeByUrl
 * first decodes the image as read, with a UTF-8 character-set hint. Only when ZXing reports
 * NotFoundException does it fall back to newEncode, which fetches the image again, runs it through
 * ImageOptimizationUtil.getFile up to three times in a row, and tries a decode after each pass.
 * getCode is the decoding step that both paths share. deEncodeByUrl logs caught exceptions and
 * returns an empty string instead of rethrowing them.
 */
package kd.imc.bds.common.utils;

import com.google.zxing.Binarizer;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.client.j2se.BufferedImageLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class QRCodeUtilOld {

    private static Log logger = LogFactory.getLog(QRCodeUtilOld.class);

    /**
     * 根据URL地址获取二维码信息
     *
     * @param fileUrl
     * @return
     */
    public static String deEncodeByUrl(String fileUrl) {
        // Start time for the elapsed-time logs of both the first attempt and the fallback.
        long beginDate = System.currentTimeMillis();
        // Stays empty when every attempt fails, so callers get "" rather than null.
        String result = "";
        InputStream inputStream = null;
        try {
            // This stream is closed in the finally block, and newEncode opens its own separate
            // stream.
            inputStream = FileUtils.getAttachStream(fileUrl);
            BufferedImage image = ImageIO.read(inputStream);
            Map<DecodeHintType, Object> hints = new HashMap<>();
            hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
            result = getCode(image, hints);
            logger.info("【二维码识别】第一次提取二维码耗时：{}", (System.currentTimeMillis() - beginDate));
        } catch (IOException e) {
            // A fetch or read failure gets no fallback retry, so the result stays "".
            logger.info("【二维码识别】第一次提取二维码失败IOException:{}, {}", fileUrl, e);
        } catch (NotFoundException e) {
            // 直接识别失败时，改用二值化后的图片再识别
            try {
                // Reached only when the image was read but no code was found in it; any failure
                // inside the fallback is logged and leaves the result "".
                result = newEncode(fileUrl);
                logger.info("【二维码识别】第三次提取二维码耗时：{}", (System.currentTimeMillis() - beginDate));
            } catch (Exception e1) {
                logger.info("【二维码识别】第三次提取二维码失败IOException1:{}, {}", fileUrl, e1);
            }
        } catch (Exception e) {
            // Other exceptions, such as runtime errors during decoding, are only logged and get no
            // retry.
            logger.error(e);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    logger.info("【二维码识别】影像提取二维码失败IOException:{}, {}", fileUrl, e);
                }
            }
        }
        return result;
    }

    /**
     * Fetches the image again and applies ImageOptimizationUtil.getFile before decoding, then
     * reapplies it before each retry, for at most three decodes. Returns "" if fetching or
     * optimizing fails, and lets the last NotFoundException reach the caller.
     */
    private static String newEncode(String fileUrl) throws IOException, NotFoundException {
        long startTime = System.currentTimeMillis();
        Map<DecodeHintType, Object> hints = new HashMap<>();
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        BufferedImage bufferedImage = null;
        try (InputStream inputStream = FileUtils.getAttachStream(fileUrl)) {
            bufferedImage = ImageOptimizationUtil.getFile(ImageIO.read(inputStream));
            logger.info("【二维码识别】图片二值化耗时：{}", (System.currentTimeMillis() - startTime));
        } catch (Throwable e) {
            logger.error("二维码解析失败");
            logger.error(e);
            return "";
        }
        // 解析失败时再做二值化后重试，最多再重试两次
        try {
            return getCode(bufferedImage, hints);
        } catch (NotFoundException e) {
            try {
                // Each retry feeds the previous output back into getFile, so the third decode sees
                // an image processed three times.
                bufferedImage = ImageOptimizationUtil.getFile(bufferedImage);
                logger.info("【二维码识别】再次二值化耗时：{}", (System.currentTimeMillis() - startTime));
                return getCode(bufferedImage, hints);
            } catch (NotFoundException e1) {
                bufferedImage = ImageOptimizationUtil.getFile(bufferedImage);
                logger.info("【二维码识别】三次二值化耗时：{}", (System.currentTimeMillis() - startTime));
                // A NotFoundException from this last decode is not caught here and goes to
                // deEncodeByUrl's fallback handler.
                return getCode(bufferedImage, hints);
            }
        }
    }

    /**
     * 获取读取二维码结果
     *
     * @param image
     * @param hints
     * @return
     * @throws NotFoundException
     */
    private static String getCode(BufferedImage image, Map<DecodeHintType, Object> hints) throws NotFoundException {
        // The luminance is taken from the image, HybridBinarizer turns it into black and white,
        // and MultiFormatReader tries its supported formats with the given hints, throwing
        // NotFoundException when no code is found.
        LuminanceSource source = new BufferedImageLuminanceSource(image);
        Binarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);
        Result result = new MultiFormatReader().decode(binaryBitmap, hints);
        return result.getText();
    }
}
