/*
 * Image helpers for stored attachments. The rotation path reads a file by URL, decodes it through
 * toBufferedImage, turns it with rotateImage0, re-encodes it as JPEG and uploads it. The new URL
 * and a scaled display size go into the caller's jpgInfo object. sharpenImage follows a similar
 * read, convert and upload path but runs the pixels through greyScale, which darkens each colour
 * channel in place. sharpenKernel applies a 3×3 convolution and is separate from both upload
 * paths.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONObject;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JpgUtils {


    private static final Log logger = LogFactory.getLog(JpgUtils.class);

    /**
     * Sharpening kernel whose weights sum to 1 (9 − 8), so flat areas keep their brightness while
     * edges are boosted.
     */
    private static final float[] STRONG_SHARPEN = {
            -1, -1, -1,
            -1, 9, -1,
            -1, -1, -1};

    /**
     * 根据角度旋转图片
     *
     * @param fileUrl
     * @param angle
     * @param jpgInfo 返回旋转完的jpg大小
     */
    public static void jpgRotate(String fileUrl, int angle, JSONObject jpgInfo) {
        // Delegates with angleOnFileUrl false, so the result goes to temporary storage.
        jpgRotate(fileUrl, angle, jpgInfo, false);

    }

    /**
     * 根据角度旋转图片
     *
     * @param fileUrl
     * @param angle
     * @param jpgInfo       返回旋转完的jpg大小
     * @param angleOnFileUrl true为使用原base的bizId存储引用，false为使用临时file存储
     */
    public static void jpgRotate(String fileUrl, int angle, JSONObject jpgInfo, boolean angleOnFileUrl) {
        long start = System.currentTimeMillis();
        logger.info("开始旋转{} {} {}", fileUrl, angle, angleOnFileUrl);
        try (InputStream is = FileUtils.getAttachStream(fileUrl);) {
            byte[] jpgByte = FileUtils.getByte(is);
            jpgByte = jpgRotate(jpgByte, angle, jpgInfo);
            String newUrl = "";
            if (angleOnFileUrl) {
                // 通过bizId引用
                try (ByteArrayInputStream stream = new ByteArrayInputStream(jpgByte)) {
                    FileService fileService = FileServiceFactory.getAttachmentFileService();
                    // 名称，bizId，流
                    FileItem fileItem = new FileItem(FileUtils.getMainName(fileUrl), fileUrl, stream);
                    // The original URL is passed as the new item's bizId, with the file's main
                    // name as its name; the upload returns the new address.
                    newUrl = fileService.upload(fileItem);
                }
            } else {
                // 上传到临时文件,有效期60
                newUrl = FileUtils.uploadTemp(jpgByte, FileUtils.getSHA256(jpgByte), 60);
            }
            // Reached only when reading, rotating and uploading all succeed; on any exception it
            // is logged, and jpgInfo gets no fileUrl, though height and width may already be set.
            jpgInfo.put("fileUrl", newUrl);
        } catch (Exception e) {
            logger.error(e);
        }
        long costTime = System.currentTimeMillis() - start;
        // Timing is logged on success and on failure alike.
        logger.info("图片旋转耗时:{}", costTime);
    }

    private static byte[] jpgRotate(byte[] src, int angle, JSONObject jpgInfo) {
        // Decoded through the AWT Toolkit; toBufferedImage then waits for the pixels before
        // drawing them.
        Image imageSrc = Toolkit.getDefaultToolkit().createImage(src);
        BufferedImage image = toBufferedImage(imageSrc);
        BufferedImage rotatedImage = rotateImage0(image, angle);
        int height = rotatedImage.getHeight();
        int width = rotatedImage.getWidth();
        // Fits the rotated size into a 101-wide or 105-tall box keeping the aspect ratio; only
        // these numbers go into jpgInfo, the encoded image keeps its full size. Example: 600×800
        // (w×h) gives ratio 1.33 > 1, so height 105 and width (int)(105/1.33) = 78; 1000×500 gives
        // ratio 0.5, so width 101 and height 50.
        double ratio = (double) height / width;
        if (ratio > 1) {
            height = 105;
            width = (int) (height / ratio);
        } else {
            width = 101;
            height = (int) (width * ratio);
        }
        jpgInfo.put("height", height);
        jpgInfo.put("width", width);

        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
            ImageIO.write(rotatedImage, "jpg", os);
            return os.toByteArray();
        } catch (IOException e) {
            logger.error(e);
            return null;
        }
    }

    /**
     * 按角度（逆时针）旋转图片
     */
    public static BufferedImage rotateImage0(BufferedImage srcImage, int rote) {
        //图片旋转
        rote = (360 - rote % 360) % 360;
        // The counter-clockwise angle is first turned into its clockwise equivalent in 0..359: 90
        // becomes 270, 270 becomes 90, −90 becomes 90, 0 stays 0. Each branch covers a 90-degree
        // range, so an input of 300 (→ 60) also lands here.
        if (0 < rote && rote <= 90) {
            // Quarter turn clockwise: width and height swap and source pixel (w, h) lands at
            // (H−1−h, w), moving the top-left corner to the top-right. Output is TYPE_INT_RGB, so
            // any alpha is lost.
            BufferedImage buffimg = new BufferedImage(srcImage.getHeight(), srcImage.getWidth(), BufferedImage.TYPE_INT_RGB);
            int srcW = srcImage.getWidth();
            int srcH = srcImage.getHeight();
            for (int w = 0; w < srcW; w++) {
                for (int h = 0; h < srcH; h++) {
                    buffimg.setRGB(srcH - h - 1, w, srcImage.getRGB(w, h));
                }
            }
            return buffimg;
        }
        if (90 < rote && rote <= 180) {
            // Half turn: (w, h) goes to (W−1−w, H−1−h), size unchanged.
            BufferedImage buffimg = new BufferedImage(srcImage.getWidth(), srcImage.getHeight(), BufferedImage.TYPE_INT_RGB);
            int srcW = srcImage.getWidth();
            int srcH = srcImage.getHeight();
            for (int w = 0; w < srcW; w++) {
                for (int h = 0; h < srcH; h++) {
                    buffimg.setRGB(srcW - w - 1, srcH - h - 1, srcImage.getRGB(w, h));
                }
            }
            return buffimg;
        }
        if (180 < rote && rote <= 270) {
            // Quarter turn counter-clockwise: (w, h) goes to (h, W−1−w), moving the top-right
            // corner to the top-left; an input of 90 reaches this branch.
            BufferedImage buffimg = new BufferedImage(srcImage.getHeight(), srcImage.getWidth(), BufferedImage.TYPE_INT_RGB);
            int srcW = srcImage.getWidth();
            int srcH = srcImage.getHeight();
            for (int w = 0; w < srcW; w++) {
                for (int h = 0; h < srcH; h++) {
                    buffimg.setRGB(h, srcW - w - 1, srcImage.getRGB(w, h));
                }
            }
            return buffimg;
        }
        // Clockwise values 0 and 271..359 return the source image itself, so an input of 45 (→
        // 315) leaves the image as it was.
        return srcImage;
    }

    /**
     * @Description: BufferedImage与image转化
     */
    public static BufferedImage toBufferedImage(Image image) {
        // 判断image是否是BufferedImage类型
        if (image instanceof BufferedImage) {
            // An existing BufferedImage comes back as the same instance, not a copy.
            return (BufferedImage) image;
        }
        // 确保所有像素加载
        image = new ImageIcon(image).getImage();
        // 声明一个BufferedImage对象
        BufferedImage bimage = null;
        // 创建BufferedImage对象
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        // ImageIcon waits for loading so width and height are known. A screen-compatible opaque
        // image is tried first; in a headless JVM getDefaultScreenDevice throws HeadlessException
        // and bimage stays null.
        try {
            int transparency = Transparency.OPAQUE;
            // 获取图形设备
            GraphicsDevice gs = ge.getDefaultScreenDevice();
            // 获取图形配置
            GraphicsConfiguration gc = gs.getDefaultConfiguration();
            // 根据图形配置与图片的尺寸创建BufferedImage对象
            bimage = gc.createCompatibleImage(image.getWidth(null), image.getHeight(null), transparency);
        } catch (HeadlessException e) {
            // 系统不支持图形调用,使用默认的图形创建
        }
        // Fallback used when no screen configuration exists; both paths give an opaque image.
        if (bimage == null) {
            // 创建bufferedImage对象
            int type = BufferedImage.TYPE_INT_RGB;
            bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
        }
        Graphics g = bimage.createGraphics();
        // 将Image画到bimage上
        g.drawImage(image, 0, 0, null);
        // Releases the graphics context once the single draw is done.
        g.dispose();
        return bimage;
    }

    /**
     * ConvolveOp with EDGE_NO_OP copies the one-pixel border unchanged, and the null destination
     * makes it create a new image, leaving the input as is; the time is logged only when it
     * exceeds 500 ms.
     */
    public static BufferedImage sharpenKernel(BufferedImage image) {
        long start = System.currentTimeMillis();
        // 创建卷积核对象
        Kernel kernel = new Kernel(3, 3, STRONG_SHARPEN);
        // 卷积操作对象
        ConvolveOp convolveOp = new ConvolveOp(kernel, ConvolveOp.EDGE_NO_OP, null);
        // 开始卷积处理
        BufferedImage filter = convolveOp.filter(image, null);
        long costTime = System.currentTimeMillis() - start;
        if (costTime > 500) {
            logger.info("锐化图片耗时:{}", costTime);
        }
        return filter;
    }

    /**
     * 锐化文件上传新图片
     *
     * @param imageUrl
     * @return
     */
    public static String sharpenImage(String imageUrl) {
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Inputs whose available() reports 1 MiB or more are skipped and the original URL is
        // returned.
        try (InputStream inputStream = fileService.getInputStream(imageUrl)) {
            // 小于1m
            if (inputStream.available() < 1024 * 1024) {
                // The pixels go through greyScale only, then are uploaded as a JPEG named with a
                // random prefix, the original main name and "_sharp_mf.jpg".
                Image imageSrc = Toolkit.getDefaultToolkit().createImage(FileUtils.getByte(inputStream));
                BufferedImage image = toBufferedImage(imageSrc);
                // 灰化
                BufferedImage bufferedImage = greyScale(image);
                try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
                    ImageIO.write(bufferedImage, "jpg", baos);
                    // 使用原文件名，加上锐化
                    imageUrl = FileUtils.upload(baos.toByteArray(), FileUtils.addRandomPrefix(FileUtils.getMainName(imageUrl) + "_sharp_mf.jpg"));
                    logger.info("锐化图片成功，新路径为：{}", imageUrl);
                }
            }
        } catch (Throwable e) {
            logger.error("锐化图片失败");
            logger.error(e);
        }
        // imageUrl changes only after a successful upload, so any failure, caught as Throwable,
        // returns the URL passed in.
        return imageUrl;
    }

    /**
     * 灰化处理
     *
     * @param image
     * @return
     */
    public static BufferedImage greyScale(BufferedImage image) {
        // Works in place on the given image and returns that same image; each channel is darkened
        // on its own with no mixing into grey, and new Color(r, g, b) makes every pixel fully
        // opaque.
        int height = image.getHeight();
        int width = image.getWidth();

        for (int i = 0; i < height; i++) {
            for (int j = 0; j < width; j++) {
                int value = image.getRGB(j, i);
                // Unpacks the ARGB int: red in bits 16–23, green in 8–15, blue in 0–7.
                int red = (value >> 16) & 0xff;
                int green = (value >> 8) & 0xff;
                int blue = (value >> 0) & 0xff;
                // 颜色进行中度变深
                red = setNewColor2(red);
                green = setNewColor2(green);
                blue = setNewColor2(blue);
                Color newColor = new Color(red, green, blue);
                image.setRGB(j, i, newColor.getRGB());
            }
        }
        return image;
    }

    /**
     * 进行中等程度加深，接近白色的转为白色
     *
     * @param x
     * @return
     */
    private static int setNewColor2(int x) {
        // Channels at 250 or above become pure white 255; lower ones drop to 80%, truncated: 100 →
        // 80, 249 → 199. The & 0xFF never changes the value since the result is at most 199.
        float minRate = 0.8f;
        int newColor = 255;
        if (x < 250) {
            newColor = ((int) (x * minRate)) & 0xFF;
        }
        return newColor;
    }


}
