/*
 * Reads a QR code from an image attachment and turns its text into a cover number through
 * AutoClassifyService. deEncodeByUrl reads its tuning from the qr_code_util_config JSON setting.
 * It can delegate everything to QRCodeUtilOld or build one decoding task. That task first tries
 * getCode, which re-optimizes the image and retries on failure, then optionally newEncode2 for
 * images filled by the code. The task runs on the calling thread or on a shared fixed pool with a
 * timeout. Every failure path ends with an empty string.
 */
package kd.imc.bds.common.utils;

import com.alibaba.fastjson.JSONObject;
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
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.imageio.ImageIO;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.recognition.AutoClassifyService;

import org.apache.commons.lang3.StringUtils;

public class QRCodeUtil {

    private static Log logger = LogFactory.getLog(QRCodeUtil.class);

    /**
     * Shared by all calls and created lazily on the first asynchronous decode.
     */
    private static ThreadPool QR_THREAD_POOL;

    private static ThreadPool getQRThreadPool(int threads) {
        if (QR_THREAD_POOL == null) {
            synchronized (QRCodeUtil.class) {
                if (QR_THREAD_POOL == null) {
                    // The pool size comes from the first caller's threads value; later calls reuse
                    // this pool whatever their setting.
                    QR_THREAD_POOL = ThreadPools.newFixedThreadPool("qr_code_thread_pool", threads);
                }
            }
        }
        return QR_THREAD_POOL;
    }

    public static String getCoverNo(String fileUrl) {
        return AutoClassifyService.convertCoverNo(deEncodeByUrl(fileUrl));
    }

    /**
     * Defaults: one starting attempt number, no second method, no old decoder, synchronous run, 40
     * second timeout, one thread, 1 MB size limit.
     */
    private static String deEncodeByUrl(String fileUrl) {
        int timer = 1;
        boolean needNewEncode2 = false;
        boolean decodeOld = false;
        boolean mulThread = false;
        int timeOut = 40;
        int threads = 1;

        // 1M如果超过该大小则不处理
        int fileMaxSize = 1024 * 1024;

        // Each key in the JSON overrides only its own default; absent keys keep the values above.
        String value = ImcConfigUtil.getValue("bds_config", "qr_code_util_config");
        logger.info("二维码识别配置{}",value);
        if (StringUtils.isNotEmpty(value)) {
            JSONObject config = JSONObject.parseObject(value);
            if (config.containsKey("decodeOld")) {
                decodeOld = config.getBoolean("decodeOld");
            }
            if (config.containsKey("timer")) {
                timer = config.getInteger("timer");
            }

            if (config.containsKey("needNewEncode2")) {
                needNewEncode2 = config.getBoolean("needNewEncode2");
            }if (config.containsKey("timeOut")) {
                timeOut = config.getInteger("timeOut");
            }

            if(config.containsKey("threads")){
                threads = config.getInteger("threads");
            }

            if(config.containsKey("mulThread")){
                mulThread = config.getBoolean("mulThread");
            }
            if(config.containsKey("fileMaxSize")){
                fileMaxSize = config.getInteger("fileMaxSize");
            }


        }

        // The old decoder takes over completely and none of the other settings apply.
        if (decodeOld) {
            return QRCodeUtilOld.deEncodeByUrl(fileUrl);
        }


        // Copies so the anonymous Callable can capture values that are effectively final.
        int finalTimer = timer;
        boolean finalNeedNewEncode = needNewEncode2;
        int finalFileMaxSize = fileMaxSize;
        Callable<String> callable = new Callable<String>() {
            @Override
            public String call() throws Exception {
                logger.info("开始解析二维码{}",fileUrl);
                long startTime = System.currentTimeMillis();

                String content = "";
                Map<DecodeHintType, Object> hints = new HashMap<>(1);
                // zxing识别参数
                hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");

                // A starting value of 4 skips getCode entirely, leaving only newEncode2 if
                // enabled.
                if (finalTimer != 4) {
                    try (InputStream streamAttach = FileUtils.getAttachStream(fileUrl)) {
                        // Images whose available() count reaches the limit are not decoded, and
                        // content stays empty.
                        if(finalFileMaxSize > streamAttach.available()){
                            logger.info("getCode by timer");
                            BufferedImage image = ImageIO.read(streamAttach);
                            content = QRCodeUtil.getCode(image, hints, finalTimer);
                        }
                    } catch (Throwable ex){
                        logger.error(ex);
                        throw ex;
                    }
                }

                // The attachment is opened again because the first stream was consumed by
                // ImageIO.read.
                if (finalNeedNewEncode && StringUtils.isEmpty(content)) {
                    // 另一种二维码解析方式，用于兼容上传二维码是纯二维码图片，图片被二维码占满

                    logger.info("newEncode2");

                    try(InputStream attachStream = FileUtils.getAttachStream(fileUrl)){
                        if(finalFileMaxSize > attachStream.available()){
                            content = newEncode2(attachStream);
                        }
                    } catch (Throwable ex) {
                        logger.error("二维码解析失败");
                        logger.error(ex);
                        // Rethrown so the outer catch logs it and deEncodeByUrl returns an empty
                        // string.
                        throw ex;
                    }
                }

                logger.info("二维码识别耗时{} {}",System.currentTimeMillis()-startTime,fileUrl);
                return content;
            }
        };
        try {

            if(!mulThread){
                logger.info("同步解析二维码");
                // Runs on the calling thread, so the timeout does not apply here.
                return callable.call();
            }
            logger.info("异步解析二维码");

            Future<String> submit = getQRThreadPool(threads).submit(callable);

            try{
                // Waits at most timeOut seconds; with the default this is 40.
                return submit.get(timeOut, TimeUnit.SECONDS);
            }catch (TimeoutException e){
                logger.info("超时解析二维码{}",fileUrl);
                // Interrupts the worker so it does not keep a pool thread busy after the caller
                // has given up.
                submit.cancel(true);
            }

        } catch (Exception e) {
            logger.error(e);
            logger.error("二维码解析失败");
        }
        // Timeout, execution failure and other exceptions all fall through to an empty string.
        return "";
    }

    /**
     * timer counts attempts: starting at 1, a miss optimizes the image and retries at 2, then 3,
     * after which null is returned, so at most three decodes run; starting at 3 allows only one.
     */
    private static String getCode(BufferedImage image, Map<DecodeHintType, Object> hints, int timer) throws IOException {
        long startTime = System.currentTimeMillis();
        LuminanceSource source = new BufferedImageLuminanceSource(image);
        Binarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);

        String code = null;
        try {
            Result result = new MultiFormatReader().decode(binaryBitmap, hints);
            code = result.getText();
            image.getGraphics().dispose();
            logger.info("【二维码识别】{}次 图片二值化耗时：{}", timer, System.currentTimeMillis() - startTime);
        } catch (NotFoundException e) {
            logger.error(e);
            logger.error("【二维码识别】{}次 图片二值化失败", timer);

            // 如果没匹配，优化图片后再次匹配
            if (timer < 3) {
                // The optimized copy is decoded in the next attempt, and the previous image's
                // graphics are disposed first.
                BufferedImage imageTemp = ImageOptimizationUtil.getFile(image);
                image.getGraphics().dispose();
                code = getCode(imageTemp, hints, timer + 1);
            }else {
                image.getGraphics().dispose();
            }

        }
        // Null when every attempt missed; callers test it with StringUtils.isEmpty, which accepts
        // null.
        return code;
    }


    private static String newEncode2(InputStream attachStream) throws IOException, NotFoundException{

        BufferedImage bufferedImage = ImageIO.read(attachStream);
        // The image is always optimized before this single decode attempt, with no retries.
        BufferedImage image = ImageOptimizationUtil.getFile(bufferedImage);

        LuminanceSource source = new BufferedImageLuminanceSource(image);
        Binarizer binarizer = new HybridBinarizer(source);
        BinaryBitmap binaryBitmap = new BinaryBitmap(binarizer);

        Map<DecodeHintType, Object> hints = new HashMap<>(3);
        // zxing识别参数
        hints.put(DecodeHintType.CHARACTER_SET, "UTF-8");
        // TRY_HARDER makes ZXing spend more time searching the image.
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        hints.put(DecodeHintType.PURE_BARCODE, boolean.class);

        // A miss throws NotFoundException, which propagates to the task, where it is logged and
        // rethrown.
        Result result = new MultiFormatReader().decode(binaryBitmap, hints);

        bufferedImage.getGraphics().dispose();
        return result.getText();
    }



}
