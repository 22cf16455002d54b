/*
 * Makes a smaller copy of an attachment image and stores it beside the other compressed files.
 * compress reads the source from the attachment file service and scales it to a tenth of its size
 * in memory with Thumbnailator. It uploads the result under a folder named by the MD5 of the
 * source path, replacing any earlier copy of the same source. Every failure is logged rather than
 * thrown, and the method then returns an empty path.
 */
package kd.imc.bds.common.collect.service;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.utils.FileUploadUtils;
import kd.imc.bds.common.utils.FileUtils;
import kd.imc.bds.common.utils.MD5;
import kd.imc.bds.common.utils.UUID;

import net.coobird.thumbnailator.Thumbnails;

public class ImageCompressService {

    private static final Log logger = LogFactory.getLog(ImageCompressService.class);


    /**
     * Created lazily on first request and shared afterwards; the instance holds no state of its
     * own.
     */
    private static ImageCompressService service;

    public static ImageCompressService getInstance(){
        if (service == null){
            service=new ImageCompressService();
        }
        return service;
    }

    /**
     * 压缩图片
     */
    public String compress(String filePath, String fileName) {
        long startTime = System.currentTimeMillis();
        String compressFileName = "";
        // The suffix goes before the last dot, so "a.b.jpg" becomes "a.b_compress.jpg"; a name
        // with no dot gets a random UUID name ending in "_compress.jpg".
        int suIndex = fileName.lastIndexOf(".");
        if (suIndex != -1) {
            compressFileName = fileName.substring(0, suIndex);
            compressFileName += "_compress" + fileName.substring(suIndex);
        } else {
            compressFileName = UUID.randomUUID() + "_compress.jpg";
        }
        logger.info("【影像采集-文件压缩】oldFileUrl：{}，fileName：{}，compressFileName：{}", filePath, fileName, compressFileName);
        InputStream oldFileIS = null;
        ByteArrayOutputStream newFileOS = null;
        String compressFilePath = "";
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        try {
            oldFileIS = fileService.getInputStream(filePath);
            newFileOS = new ByteArrayOutputStream();
            // Scaling by 0.1 shrinks both width and height, so a 2000×1000 image becomes 200×100,
            // about a hundredth of the pixels.
            Thumbnails.of(oldFileIS).scale(0.1F).toOutputStream(newFileOS);
            byte[] bytes = newFileOS.toByteArray();
            try (ByteArrayInputStream byteIS = new ByteArrayInputStream(bytes)) {
                // Hashing the source path gives each source its own fixed folder, so compressing
                // the same file again targets the same store path.
                String storePath = (getFileDir()+ MD5.md5Hex(filePath)+"/"+compressFileName);

                // Any earlier copy at that path is deleted before the new upload.
                if(fileService.exists(storePath)){
                    FileUtils.deleteAttach(storePath);
                }

                FileItem fileItem = new FileItem(compressFileName, storePath, byteIS);
                // The path returned by the file service is the method's result; if reading,
                // scaling or uploading fails it stays "".
                compressFilePath = fileService.upload(fileItem);
            } catch (Exception e) {
                logger.info("【影像采集-文件压缩】上传报错：{}", e);
            }
        }catch (Exception e){
            logger.info("【影像采集-文件压缩】压缩报错：{}", e);
        }finally {
            // Each stream is closed in its own try, so a failure closing one does not stop the
            // other from closing.
            try {

                if (oldFileIS != null) {
                    oldFileIS.close();
                }
            } catch (IOException e) {
                logger.info("【影像采集-文件压缩】关闭失败：{}", e);
            }

            try {
                if (newFileOS != null) {
                    newFileOS.close();
                }
            } catch (IOException e) {
                logger.info("【影像采集-文件压缩】关闭失败：{}", e);
            }
        }

        logger.info("【影像采集-文件压缩】，耗时：{}", System.currentTimeMillis() - startTime);

        return compressFilePath;
    }


    /**
     * Compressed copies live in the "compress" sub-directory of the common file directory.
     */
    public static String getFileDir() {
        return FileUploadUtils.getBdsFileDir("compress");
    }

}
