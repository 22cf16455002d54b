/*
 * Builds inputs for the collect and recognition tests. outside saves the config that points
 * recognition at the InvoiceCloud service and registers two file type configs. code, png, pdf and
 * ofd render QR or bar codes into image, PDF and OFD bytes, and store puts those bytes into the
 * attachment file service and returns the path. upload wraps that path in a FileInfo, while
 * pageFiles and invoiceOf read back the bds_file and bds_invoice rows the services write. Tests
 * call outside after TestHost.reset, because reset clears stored rows and caches.
 */
package kd.imc.bds.common.collect.service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import standin.InvoiceCloud;

/**
 * 采集与识别的测试夹具：外部服务替身的配置、带二维码/条形码的图片与 PDF、示例流程。
 */
public class CollectFixtures {

    /** 数电普票的发票二维码：类型 32，号码 24442000000012345678，金额 100.00，日期 2024-01-15。 */
    public static final String INVOICE_QR = "01,32,,24442000000012345678,100.00,20240115,,8F3A";
    /**
     * Cover number the collect example's cover page is expected to yield; FileCollectAddFileTest
     * asserts it on the first page.
     */
    public static final String COVER_NO = "FM202401150001";

    /** 发票云替身与读取它的配置，以及数电普票的文件类型配置（business_type 5 为发票）。 */
    public static void outside() {
        // The returned URL is saved as the url config so recognition calls reach the service
        // started here.
        String url = InvoiceCloud.start();
        TestHost.saveConfig("dim_imc_config_fpy", "url", url);
        TestHost.saveConfig("dim_imc_config_fpy", "clientid", "demo_client");
        TestHost.saveConfig("dim_imc_config_fpy", "clientsecret", "demo_secret");
        TestHost.saveConfig("dim_imc_config_fpy", "encryptkey", "0123456789abcdef");
        // Number 26 maps to business type 5 (invoice, per the comment above) and number 11 maps to
        // 4. Both are saved with support_switch "0".
        fileTypeConfig("26", "5");
        fileTypeConfig("11", "4");
    }

    private static void fileTypeConfig(String number, String businessType) {
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("bds_file_type_config");
        cfg.set("number", number);
        cfg.set("business_type", businessType);
        cfg.set("support_switch", "0");
        SaveServiceHelper.save(new DynamicObject[]{cfg});
    }

    public static BufferedImage code(String text, BarcodeFormat format, int width, int height) throws Exception {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // A margin of 2 modules keeps a quiet zone around the code so a reader can locate it.
        hints.put(EncodeHintType.MARGIN, 2);
        BitMatrix m = new MultiFormatWriter().encode(text, format, width, height, hints);
        return MatrixToImageWriter.toBufferedImage(m);
    }

    public static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** 一页一张图的 PDF（每张图放在 A4 页的上部）。 */
    public static byte[] pdf(BufferedImage... images) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (BufferedImage img : images) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                PDImageXObject x = LosslessFactory.createFromImage(doc, img);
                // Width is capped at 300 points and height scales with the aspect ratio: a 300x300
                // image is drawn at 300x300, and a 1000x500 image at 300x150.
                float w = Math.min(300f, img.getWidth());
                float h = w * img.getHeight() / img.getWidth();
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // PDF y runs up from the bottom, so this places the image's top edge 80 points
                    // below the top of the A4 page and 60 points from the left.
                    cs.drawImage(x, 60, PDRectangle.A4.getHeight() - 80 - h, w, h);
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /** 一张图片做成的 OFD（ofdrw 版式）。 */
    public static byte[] ofd(BufferedImage image) throws Exception {
        java.nio.file.Path dir = java.nio.file.Files.createTempDirectory("ofd-test");
        java.nio.file.Path png = dir.resolve("page.png");
        java.nio.file.Path out = dir.resolve("doc.ofd");
        java.nio.file.Files.write(png, png(image));
        // Closing the OFDDoc writes doc.ofd, so the bytes are read only after the try block ends.
        try (org.ofdrw.layout.OFDDoc doc = new org.ofdrw.layout.OFDDoc(out)) {
            doc.add(new org.ofdrw.layout.element.Img(80, 80, png));
        }
        return java.nio.file.Files.readAllBytes(out);
    }

    /** 按调用方（上传控件）的方式把文件存入文件服务，返回存储路径。 */
    public static String store(byte[] bytes, String name) {
        // The nanoTime segment keeps two uploads with the same name, such as a second copy of one
        // PDF, at different paths.
        return FileServiceFactory.getAttachmentFileService().upload(
                new FileItem(name, "/upload/" + System.nanoTime() + "/" + name, new ByteArrayInputStream(bytes)));
    }

    public static FileInfo upload(String url, String name, long seq) {
        FileInfo info = new FileInfo();
        info.setFileUrl(url);
        info.setFileName(name);
        info.setFileSeq(seq);
        // Every FileInfo built here carries the collect node "collect".
        info.setFileCollectNode("collect");
        return info;
    }

    public static DynamicObjectCollection pageFiles(String pageId) {
        // Returns only rows not marked deleted, ordered by file_seq, so tests can index rows by
        // upload order.
        return QueryServiceHelper.query("bds_file", "id,file_type,billno,deal_status,pageno,file_seq,file_hash,snapshot_url,file_url",
                new QFilter[]{new QFilter("pageid", "=", pageId), new QFilter("delete_status", "=", "0")}, "file_seq");
    }

    public static DynamicObject invoiceOf(long fileId) {
        // Returns null when no invoice row points at the file, which tests use to check deletes
        // and recognition-type switches.
        return QueryServiceHelper.queryOne("bds_invoice", "invoice_no,invoice_type,total_amount,invoice_date",
                new QFilter[]{new QFilter("fileid", "=", fileId)});
    }
}
