/**
 * Part of the rim RecognitionService stand-in: converts an OFD file into an image of its first page and
 * a PDF through the served package org.ofdrw, stores both through the file-service stand-in and answers
 * {errcode, description, data: {image, pdf}} with the stored paths.
 */
package standin.rim;

import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;

import org.ofdrw.converter.ConvertHelper;

import standin.Codes;

final class Ofd {

    private Ofd() {
    }

    static JSONObject convert(String ofdUrl, String fileName) {
        Path dir = null;
        try {
            byte[] bytes = Codes.read(ofdUrl);
            dir = Files.createTempDirectory("rim-ofd");
            Path ofd = dir.resolve("src.ofd");
            Files.write(ofd, bytes);
            String base = fileName == null || fileName.lastIndexOf('.') <= 0 ? "ofd" : fileName.substring(0, fileName.lastIndexOf('.'));
            String folder = "/rim/ofd/" + UUID.randomUUID().toString().replace("-", "") + "/";
            byte[] jpg = Codes.jpg(Codes.pages(bytes, 1).get(0));
            Path pdf = dir.resolve("out.pdf");
            synchronized (Ofd.class) {
                ConvertHelper.usePDFBox();
                ConvertHelper.toPdf(ofd, pdf);
            }
            JSONObject data = new JSONObject(true);
            data.put("image", store(folder + base + ".jpg", base + ".jpg", jpg));
            data.put("pdf", store(folder + base + ".pdf", base + ".pdf", Files.readAllBytes(pdf)));
            return RecognitionService.result("0000", "请求成功", data);
        } catch (IOException | RuntimeException e) {
            return RecognitionService.result("2002", "OFD转换失败: " + e.getMessage(), null);
        } finally {
            if (dir != null) {
                try (java.util.stream.Stream<Path> s = Files.walk(dir)) {
                    s.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
                } catch (IOException ignored) {
                    // temp folder left behind
                }
            }
        }
    }

    private static String store(String path, String name, byte[] bytes) {
        return FileServiceFactory.getAttachmentFileService().upload(new FileItem(name, path, new ByteArrayInputStream(bytes)));
    }
}
