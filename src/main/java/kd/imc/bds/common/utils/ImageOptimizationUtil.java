/*
 * Turns any picture into pure black and white in two passes. The first pass reduces every pixel to
 * a grey level from 0 to 255 and counts it in a histogram. Otsu's method then picks a cut from
 * that histogram. The second pass writes black for pixels at or below the cut and white above it.
 * Grey values are kept in a flat array indexed y * width + x, so the source image is read only
 * once.
 */
package kd.imc.bds.common.utils;

import java.awt.image.BufferedImage;

/**
 * 图片优化：灰度化后二值化，提高二维码识别率
 */
public class ImageOptimizationUtil {

    private static final int BLACK = 0xFF000000;

    private static final int WHITE = 0xFFFFFFFF;

    /**
     * 灰度化并按大津法阈值二值化，返回新图片，原图不变
     * <p>
     * The result holds only black and white pixels, so running it again on its own output gives
     * the same picture. Transparent pixels are treated as lying on white paper.
     */
    public static BufferedImage getFile(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] gray = new int[width * height];
        int[] histogram = new int[256];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int value = toGray(image.getRGB(x, y));
                gray[y * width + x] = value;
                histogram[value]++;
            }
        }
        int threshold = otsuThreshold(histogram, gray.length);
        BufferedImage result = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Pixels equal to the threshold become black, because the threshold is the last
                // grey level counted in the background class.
                result.setRGB(x, y, gray[y * width + x] <= threshold ? BLACK : WHITE);
            }
        }
        return result;
    }

    /**
     * 加权灰度值 0.299R + 0.587G + 0.114B，按透明度与白色混合
     */
    private static int toGray(int argb) {
        int alpha = (argb >>> 24) & 0xFF;
        int red = (argb >> 16) & 0xFF;
        int green = (argb >> 8) & 0xFF;
        int blue = argb & 0xFF;
        int value = (red * 299 + green * 587 + blue * 114) / 1000;
        // Example: a fully transparent pixel (alpha 0) gives 255, white. Opaque pure red gives
        // 299*255/1000 = 76.
        return (value * alpha + 255 * (255 - alpha)) / 255;
    }

    /**
     * 大津法求阈值：取使前景、背景类间方差最大的灰度值
     */
    private static int otsuThreshold(int[] histogram, int total) {
        long sumAll = 0;
        for (int i = 0; i < 256; i++) {
            sumAll += (long) i * histogram[i];
        }
        long sumBack = 0;
        long countBack = 0;
        double maxVariance = -1;
        // 127 survives only when no cut splits the pixels, as in a one-colour image. Then
        // everything at or below 127 becomes black.
        int threshold = 127;
        for (int i = 0; i < 256; i++) {
            countBack += histogram[i];
            if (countBack == 0) {
                continue;
            }
            long countFore = total - countBack;
            if (countFore == 0) {
                break;
            }
            sumBack += (long) i * histogram[i];
            double meanBack = (double) sumBack / countBack;
            double meanFore = (double) (sumAll - sumBack) / countFore;
            // Counts are used instead of fractions, since dividing by total squared would not
            // change which i wins.
            double variance = (double) countBack * countFore * (meanBack - meanFore) * (meanBack - meanFore);
            if (variance > maxVariance) {
                maxVariance = variance;
                threshold = i;
            }
        }
        return threshold;
    }
}
