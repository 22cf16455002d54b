/*
 * Builds zip archives synchronously in memory and uploads them through the inherited uploadTemp,
 * returning the resulting address. downloadTemp and downloadScanFile share the same loop. The
 * stream opens on the first element, each file's bytes are fetched through FileUtils, files
 * without content are skipped, and per-entry IO errors are logged without stopping the loop. The
 * two methods differ in entry naming and in how failures surface: downloadTemp returns null, while
 * downloadScanFile returns a URL and error pair for openFileUrl.
 */
package kd.imc.bds.common.export;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bds.common.utils.FileUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * 影像文件下载服务实现
 *
 */
public class ImageFileDownloadService extends DownloadService implements IImageFileDownloadService {

    private static Log LOGGER = LogFactory.getLog(ImageFileDownloadService.class);

    /**
     * 基础下载，需要参数，是否使用缓存
     *
     * @param uploadCache 是否使用缓存
     */
    public ImageFileDownloadService(boolean uploadCache) {
        super(uploadCache);
    }

    /**
     * 下载影像zip的实现
     *
     * @param fileList 影像信息
     * @param zipName  zip名称
     * @return 上传服务返回的zip打包文件下载地址
     */
    public String downloadTemp(List<Map<String, String>> fileList, String zipName) {
        ByteArrayOutputStream out = null;
        ZipOutputStream zipOut = null;
        // Streams open lazily, so an empty list leaves zipOut null and the method returns null
        // without uploading; a list whose files all lack content still uploads an archive with no
        // entries.
        for (Map<String, String> map : fileList) {
            if (zipOut == null) {
                // 实例化一个字节数组输出流
                out = new ByteArrayOutputStream();
                zipOut = new ZipOutputStream(out);
            }
            // 获取文件内容字节流
            Pair<String, byte[]> fileContent = FileUtils.getFileContent(map.get("url"), map.get("ext"));
            if (fileContent == null || fileContent.getRight() == null) {
                continue;
            }

            // 对文件内容的字节流进行压缩
            try {
                // Entry names come from imageNo and a file name whose extension is replaced by the
                // detected type.
                doZip(fileContent.getRight(), zipOut, map.get("imageNo"),
                        getFileName(map.get("fileName"), fileContent.getLeft()));
            } catch (IOException e) {
                LOGGER.info("【生成zip压缩包失败】：{}", e);
            }
        }
        if (zipOut != null) {
            try {
                //最后关闭流
                zipOut.flush();
                zipOut.close();
            } catch (IOException e) {
                LOGGER.info("【生成zip压缩包失败】：{}", e);
            }
            if (out != null) {
                String urls;
                try {
                    String ext = FileUtils.getFileType(zipName);
                    // Adds .zip only when FileUtils.getFileType finds no extension, e.g. images
                    // becomes images.zip while a.zip is kept.
                    zipName = StringUtils.isNotEmpty(ext) ? zipName : zipName + ".zip";
                    urls = uploadTemp(out.toByteArray(), zipName);
                    LOGGER.info("【生成zip压缩包成功】{}", urls);
                    return urls;
                } catch (Exception e) {
                    // Upload failures are logged and fall through to the null return.
                    LOGGER.info("【生成zip压缩包失败】：{}", e);
                }
            }
        }
        return null;
    }


    /**
     * 根据文件类型，设置文件名
     *
     * @param defaultFile 默认影像文件
     * @param fileType    影像实际的文件类型
     * @return 文件名
     */
    private static String getFileName(String defaultFile, String fileType) {
        // Keeps everything up to the last dot and appends the detected type, e.g. scan.jpg with
        // pdf gives scan.pdf; a missing name or type, or a name without a dot, is returned
        // unchanged.
        if (StringUtils.isEmpty(fileType) || StringUtils.isEmpty(defaultFile)) {
            return defaultFile;
        } else {
            int index = defaultFile.lastIndexOf('.');
            if (index < 0) {
                return defaultFile;
            } else {
                return defaultFile.substring(0, index + 1) + fileType;
            }
        }
    }

    @Override
    public String[] downloadScanFile(JSONArray fileList, String zipName) {
        String err = "";
        String uploadUrl = "";
        ByteArrayOutputStream out = null;
        ZipOutputStream zipOut = null;

        for (int i = 0; i < fileList.size(); i++) {
            JSONObject map = fileList.getJSONObject(i);
            if (zipOut == null) {
                // 实例化一个字节数组输出流
                out = new ByteArrayOutputStream();
                zipOut = new ZipOutputStream(out);
            }
            // 获取文件内容字节流
            Pair<String, byte[]> fileContent = FileUtils.getFileContent(map.getString("url"));
            if (fileContent == null || fileContent.getRight() == null) {
                continue;
            }

            // 对文件内容的字节流进行压缩,压缩失败应当跳过
            try {
                // Entries are named by the fileName field as given; a repeated name makes
                // putNextEntry throw a ZipException, so that file is logged and left out.
                ZipEntry entry = new ZipEntry(map.getString("fileName"));
                zipOut.putNextEntry(entry);
                zipOut.write(fileContent.getRight());
                zipOut.closeEntry();
            } catch (IOException e) {
                LOGGER.info("zip下载，打包报错：{}", e);
            }
        }
        if (zipOut != null && out != null) {
            try {
                zipOut.flush();
                zipOut.close();
            } catch (IOException e) {
                LOGGER.info("zip下载，关闭报错：{}", e);
            }
            // The error slot is never filled: an empty list returns an empty URL, and the name
            // always gets .zip appended.
            uploadUrl = uploadTemp(out.toByteArray(), zipName + ".zip");
        }

        return new String[]{uploadUrl, err};
    }


}
