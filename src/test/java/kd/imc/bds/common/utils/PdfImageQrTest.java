/*
 * Builds PDFs, PNGs, QR images and a Word file in memory, stores them through FileUploadUtils, and
 * checks the results of several helpers. These are PdfUtils snapshots and font rewriting,
 * FilePageUtil page counts and rotation angles cached in bds_file_page_tpl by content hash,
 * JpgUtils rotation, and QR decoding by QRCodeUtil and QRCodeUtilOld. bds_config switches are
 * saved partway through tests, so later assertions depend on the saveConfig calls before them in
 * the same test. TestHost.reset() clears files, cached page data and config before each test.
 */
package kd.imc.bds.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.qrcode.QRCodeWriter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.commons.lang3.tuple.Pair;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bds.common.TestHost;

/** PDF pages and snapshots, page counts, rotation, and QR codes read from stored images. */
public class PdfImageQrTest {

    /**
     * Text placed in a QR code; the tests only check that decoding returns it unchanged.
     */
    private static final String INVOICE_QR = "01,32,,24412000000012345678,100.00,20250101,,A1B2";

    /**
     * Service used to read back what the helpers stored.
     */
    private final FileService fs = FileServiceFactory.getAttachmentFileService();

    @BeforeEach
    public void setUp() {
        TestHost.reset();
    }

    /**
     * PDF with the given number of blank A4 pages, returned as bytes.
     */
    static byte[] pdf(int pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage(PDRectangle.A4));
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Renders a 300 by 300 QR matrix for the text and encodes it as PNG.
     */
    static byte[] qrPng(String text) throws Exception {
        return png(MatrixToImageWriter.toBufferedImage(new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300)));
    }

    /**
     * Stores the bytes under /pdf-image-qr/ with the name as attachment name and returns the
     * stored path.
     */
    private String store(String name, byte[] bytes) {
        return FileUploadUtils.uploadBytes("/pdf-image-qr/" + name, name, bytes);
    }

    private static BufferedImage read(byte[] bytes) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }

    @Test
    public void pdfSnapshotFontsAndPageCounts() throws Exception {
        byte[] threePages = pdf(3);
        // The snapshot is rendered from the raw bytes, while pdf2imageAndUpload reads the stored
        // PDF and stores a JPG at the given path; the two widths differ.
        BufferedImage snapshot = read(PdfUtils.getPdfSnapshotImage(threePages));
        assertEquals(1240, snapshot.getWidth());
        String pdfPath = store("three.pdf", threePages);
        String jpg = FileUploadUtils.pdf2imageAndUpload(pdfPath, "three.jpg", "/pdf-image-qr/three.jpg");
        assertEquals(952, read(FileUtils.getByte(fs.getInputStream(jpg))).getWidth());

        // the page count is read once and then taken from bds_file_page_tpl
        Pair<String, Integer> pages = FilePageUtil.getFilePageForUrl(pdfPath);
        // The first read opens the file and saves page_size under its SHA-256 hash. getFilePage
        // with that hash then gets 3 from the template, an empty hash gives 0 for the PDF, and a
        // single image counts as one page.
        assertEquals("1", pages.getLeft());
        assertEquals(3, pages.getRight());
        String hash = FileUtils.getSHA256(threePages);
        DynamicObject tpl = QueryServiceHelper.queryOne("bds_file_page_tpl", "page_size,original_type",
            new QFilter[]{new QFilter("file_hash", "=", hash)});
        assertEquals(3, tpl.getInt("page_size"));
        assertEquals(3, FilePageUtil.getFilePage(pdfPath, hash, "1"));
        assertEquals(0, FilePageUtil.getFilePage(pdfPath, "", "1"));
        assertEquals(1, FilePageUtil.getFilePageForUrl(store("one.png", qrPng("x"))).getRight());

        XWPFDocument word = new XWPFDocument();
        word.createParagraph().createRun().setText("contract");
        // The docx's extended properties claim 4 pages. With type "5", getFilePage gives 1 until
        // getWordPageNumByPoi is on, and then gives the 4 read from those properties.
        word.getProperties().getExtendedProperties().getUnderlyingProperties().setPages(4);
        ByteArrayOutputStream docx = new ByteArrayOutputStream();
        word.write(docx);
        String wordPath = store("contract.docx", docx.toByteArray());
        assertEquals(1, FilePageUtil.getFilePage(wordPath, "", "5"));
        TestHost.saveConfig("bds_config", "getWordPageNumByPoi", "1");
        assertEquals(4, FilePageUtil.getFilePage(wordPath, "", "5"));
        // With close_bill_file_size on, getFilePage returns 1 even though the template for this
        // hash says 3.
        TestHost.saveConfig("bds_config", "close_bill_file_size", "1");
        assertEquals(1, FilePageUtil.getFilePage(pdfPath, hash, "1"));

        // a PDF has no angle to correct: 0 is kept for it
        assertEquals(0, FilePageUtil.getRotationAngle(pdfPath, "three.pdf", hash, "pdf"));
        assertEquals(0, FilePageUtil.getRotationAngle0(pdfPath, "three.pdf", hash, "pdf"));
        assertEquals("0", QueryServiceHelper.queryOne("bds_file_page_tpl", "rotation_angle",
            new QFilter[]{new QFilter("file_hash", "=", hash)}).getString("rotation_angle"));

        // font names are rewritten only when switched on
        byte[] badFont = "%PDF-1.4 /BaseFont /#CB#CE#CC#E5 end".getBytes(StandardCharsets.ISO_8859_1);
        String fontPath = store("font.pdf", badFont);
        assertEquals(fontPath, PdfUtils.dealPdfFont(fontPath));
        TestHost.saveConfig("bds_config", "dealPdfFont", "1");
        String dealt = PdfUtils.dealPdfFont(fontPath);
        assertTrue(dealt.endsWith("/font_deal.pdf"));
        assertEquals("%PDF-1.4 /BaseFont /SimSun end", new String(FileUtils.getByte(fs.getInputStream(dealt)), StandardCharsets.ISO_8859_1));
        assertEquals(dealt, PdfUtils.dealPdfFont(dealt));
    }

    @Test
    public void rotateImages() throws Exception {
        // 40 wide by 20 high with a red top-left pixel, so rotation shows in the read-back size.
        BufferedImage wide = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        wide.setRGB(0, 0, Color.RED.getRGB());
        String path = store("wide.png", png(wide));

        JSONObject info = new JSONObject();
        // The rotated result goes to the temp file cache; info gets fileUrl plus the width and
        // height values asserted here, which are not the pixel size of the rotated image (20 by
        // 40).
        JpgUtils.jpgRotate(path, 90, info);
        assertEquals(105, info.getIntValue("height"));
        assertEquals(52, info.getIntValue("width"));
        byte[] rotated = FileUtils.getByte(CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(info.getString("fileUrl")));
        assertEquals(20, read(rotated).getWidth());
        assertEquals(40, read(rotated).getHeight());

        JSONObject inPlace = new JSONObject();
        // With the extra flag true, the rotation is written back to the original path, which
        // fileUrl then holds; 180 degrees keeps the width at 40.
        JpgUtils.jpgRotate(path, 180, inPlace, true);
        assertEquals(path, inPlace.getString("fileUrl"));
        assertEquals(40, read(FileUtils.getByte(fs.getInputStream(path))).getWidth());

        // counterclockwise: the top-left pixel of a 2x1 image goes to the bottom-left
        BufferedImage two = new BufferedImage(2, 1, BufferedImage.TYPE_INT_RGB);
        two.setRGB(0, 0, Color.RED.getRGB());
        // rotateImage0 turns counterclockwise: pixel (0,0) of the 2x1 image ends at (0,1) of the
        // 1x2 result. A full 360 returns the same object, not a copy.
        BufferedImage turned = JpgUtils.rotateImage0(two, 90);
        assertEquals(Color.RED.getRGB(), turned.getRGB(0, 1));
        assertTrue(two == JpgUtils.rotateImage0(two, 360));
    }

    @Test
    public void qrCodesFromStoredImages() throws Exception {
        // A stored QR image decodes to its text with both utilities; a blank image gives "" rather
        // than null.
        String qr = store("qr.png", qrPng(INVOICE_QR));
        String blank = store("blank.png", png(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB)));
        assertEquals(INVOICE_QR, QRCodeUtil.getCoverNo(qr));
        assertEquals("", QRCodeUtil.getCoverNo(blank));
        assertEquals(INVOICE_QR, QRCodeUtilOld.deEncodeByUrl(qr));
        assertEquals("", QRCodeUtilOld.deEncodeByUrl(blank));

        // A QR holding 101 repeated digits still gives "" from getCoverNo.
        String longText = store("long.png", qrPng(new String(new char[101]).replace('\0', '7')));
        assertEquals("", QRCodeUtil.getCoverNo(longText));

        // qr_code_util_config is a JSON object of options. Decoding on 2 threads with a timeout
        // still works. With fileMaxSize set to 10 the same file gives "", while the timer,
        // needNewEncode2 and decodeOld settings all still decode it.
        TestHost.saveConfig("bds_config", "qr_code_util_config", "{\"mulThread\":true,\"threads\":2,\"timeOut\":20}");
        assertEquals(INVOICE_QR, QRCodeUtil.getCoverNo(qr));
        TestHost.saveConfig("bds_config", "qr_code_util_config", "{\"fileMaxSize\":10}");
        assertEquals("", QRCodeUtil.getCoverNo(qr));
        TestHost.saveConfig("bds_config", "qr_code_util_config", "{\"timer\":4,\"needNewEncode2\":true}");
        assertEquals(INVOICE_QR, QRCodeUtil.getCoverNo(qr));
        TestHost.saveConfig("bds_config", "qr_code_util_config", "{\"decodeOld\":true}");
        assertEquals(INVOICE_QR, QRCodeUtil.getCoverNo(qr));
    }
}
