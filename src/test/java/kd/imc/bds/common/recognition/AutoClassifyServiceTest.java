/*
 * Checks how a stored file is classified as invoice, cover or attach, how cover numbers are read
 * and matched against a rule, and how a page's rotation angle is found. Test images are ZXing
 * barcodes written as PNG or OFD through CollectFixtures, and getFileType returns JSON with
 * fileType, plus billNo for covers. The default path goes through the invoice cloud.
 * configuredClassifiers then breaks the cloud URL to reach the local fallback, toggles
 * fallBackFileTypeGetCoverNo, and selects other implementations through
 * auto_classify_third_service. That setting is a class name, optionally followed by "#" and a
 * service URL.
 */
package kd.imc.bds.common.recognition;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.google.zxing.BarcodeFormat;

import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bds.common.TestHost;
import kd.imc.bds.common.collect.service.CollectFixtures;
import kd.imc.bds.common.model.MatchFileInfo;
import kd.imc.bds.common.utils.ImcConfigUtil;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.Classifiers;

/**
 * 文件分类、角度与封面编号，配置可选的每个分类器。
 */
class AutoClassifyServiceTest {

    /**
     * Package prefix for the implementation class names written into auto_classify_third_service.
     */
    private static final String PKG = "kd.imc.bds.common.recognition.impl.";

    @BeforeEach
    void setUp() {
        TestHost.reset();
        CollectFixtures.outside();
    }

    /**
     * Encodes the image as PNG, stores it under f.png and returns the stored location, which the
     * service calls take as the file path.
     */
    private static String png(BufferedImage img) throws Exception {
        return CollectFixtures.store(CollectFixtures.png(img), "f.png");
    }

    /**
     * QR codes are drawn 320 by 320 pixels.
     */
    private static String qr(String text) throws Exception {
        return png(CollectFixtures.code(text, BarcodeFormat.QR_CODE, 320, 320));
    }

    @Test
    void defaultClassifierThroughInvoiceCloud() throws Exception {
        assertEquals("invoice", AutoClassifyService.getFileType(qr(CollectFixtures.INVOICE_QR), "f.png", null).getString("fileType"));
        // A one-dimensional CODE_128 barcode is drawn wide and short, 420 by 120, so the cover
        // number fits on one line.
        String cover = png(CollectFixtures.code("FM-2024-01", BarcodeFormat.CODE_128, 420, 120));
        JSONObject coverType = AutoClassifyService.getFileType(cover, "f.png", null);
        assertEquals("cover", coverType.getString("fileType"));
        assertEquals("FM-2024-01", coverType.getString("billNo"));
        assertEquals("FM-2024-01", AutoClassifyService.getCoverNo(cover, "f.png"));
        // The same kind of barcode inside an OFD file is still read as a cover with its number, so
        // OFD content is decoded too.
        String ofdCover = CollectFixtures.store(CollectFixtures.ofd(CollectFixtures.code("FM-2024-02", BarcodeFormat.CODE_128, 420, 120)), "cover.ofd");
        JSONObject ofdType = AutoClassifyService.getFileType(ofdCover, "cover.ofd", null);
        assertEquals("cover", ofdType.getString("fileType"));
        assertEquals("FM-2024-02", ofdType.getString("billNo"));
        // An all-black image holds no readable code, so it falls to attach.
        String blank = png(new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB));
        assertEquals("attach", AutoClassifyService.getFileType(blank, "f.png", null).getString("fileType"));
        // When the caller passes a type, that type is returned even for a blank page.
        assertEquals("invoice", AutoClassifyService.getFileType(blank, "f.png", "invoice").getString("fileType"));

        // 封面编号规则：FM 加 - 加 4 位，再加 - 加 2 位
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("bds_cover_config");
        // The example value is the number the segment rows below are meant to accept.
        rule.set("example", "FM-2024-01");
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        // Segments are ordered by seq: a fixed "FM" of type "1", then two type "2" segments of
        // lengths 4 and 2, each with separator "-".
        entry(entries, 1, "1", "FM", 0, "");
        entry(entries, 2, "2", "", 4, "-");
        entry(entries, 3, "2", "", 2, "-");
        SaveServiceHelper.save(new DynamicObject[]{rule});
        assertTrue(AutoClassifyService.matchCoverNo("FM-2024-01"));
        assertFalse(AutoClassifyService.matchCoverNo("XX-2024-01"));
        // Once the rule is saved, a barcode that doesn't match it is classified attach, not cover.
        assertEquals("attach", AutoClassifyService.getFileType(
                png(CollectFixtures.code("XX-2024-01", BarcodeFormat.CODE_128, 420, 120)), "f.png", null).getString("fileType"));
    }

    /**
     * Adds one cover-number segment row to the rule's entry collection.
     */
    private static void entry(DynamicObjectCollection entries, int seq, String type, String content, int length, String sep) {
        DynamicObject e = entries.addNew();
        e.set("seq", seq);
        e.set("type", type);
        e.set("content", content);
        e.set("length", length);
        e.set("separator", sep);
    }

    /** 改一条已存的配置值。 */
    private static void setConfig(String type, String key, String value) {
        // Loads the existing row for the type and key and overwrites its value, so the key must
        // already be saved.
        DynamicObject row = BusinessDataServiceHelper.loadSingle("invsm_param_configuration", "config_value", new QFilter[]{
                new QFilter("config_type", "=", type), new QFilter("config_key", "=", key)});
        row.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
        // The cache for the whole config type is dropped so the next read sees the new value.
        ImcConfigUtil.removeCache(type);
    }

    @Test
    void angleOfATurnedPage() throws Exception {
        BufferedImage upright = CollectFixtures.code(CollectFixtures.INVOICE_QR, BarcodeFormat.QR_CODE, 320, 320);
        // A quarter turn about the centre of the 320 by 320 image keeps the whole code inside the
        // frame.
        AffineTransform turn = AffineTransform.getQuadrantRotateInstance(1, 160, 160);
        BufferedImage turned = new AffineTransformOp(turn, AffineTransformOp.TYPE_NEAREST_NEIGHBOR).filter(upright, null);
        MatchFileInfo info = AutoClassifyService.getAngleByFile(png(turned), "f.png");
        // The turned page reports "90" and the upright one "0".
        assertEquals("90", info.getAngle());
        assertEquals("0", AutoClassifyService.getAngleByFile(png(upright), "f.png").getAngle());
    }

    @Test
    void configuredClassifiers() throws Exception {
        // 发票云不可用时退到本地（Java）分类：默认判为发票，按配置读取二维码封面
        String cloud = standin.InvoiceCloud.start();
        // Appending "-down" makes the cloud URL unreachable, so classification takes the local
        // fallback.
        setConfig("dim_imc_config_fpy", "url", cloud + "-down");
        String coverQr = qr("FM-QR-7");
        // With this switch on, the local fallback reads the QR text as a cover number; with it
        // off, the same file is reported as invoice.
        TestHost.saveConfig("bds_config", "fallBackFileTypeGetCoverNo", "1");
        JSONObject local = AutoClassifyService.getFileType(coverQr, "f.png", null);
        assertEquals("cover", local.getString("fileType"));
        assertEquals("FM-QR-7", local.getString("billNo"));
        TestHost.saveConfig("bds_config", "fallBackFileTypeGetCoverNo", "0");
        assertEquals("invoice", AutoClassifyService.getFileType(coverQr, "f.png", null).getString("fileType"));

        // 本地 base-AI 分类服务
        TestHost.saveConfig("bds_config", "auto_classify_third_service", PKG + "PrivateClassifyServiceImpl#" + Classifiers.startPrivate());
        assertEquals("cover", AutoClassifyService.getFileType(coverQr, "f.png", null).getString("fileType"));
        assertEquals("invoice", AutoClassifyService.getFileType(qr(CollectFixtures.INVOICE_QR), "f.png", null).getString("fileType"));

        // 订单号 + 提单号分类（经发票云的文档解析）
        setConfig("dim_imc_config_fpy", "url", cloud);
        TestHost.saveConfig("bds_config", "auto_classify_third_service", PKG + "BaiSiAutoClassifyServiceImpl");
        JSONObject order = new JSONObject();
        order.put("orderNumber", "SO-1");
        order.put("loadingNumber", "BL-9");
        // The QR carries order JSON, and billNo comes back as orderNumber and loadingNumber joined
        // by "+".
        JSONObject baisi = AutoClassifyService.getFileType(qr(order.toJSONString()), "f.png", null);
        assertEquals("cover", baisi.getString("fileType"));
        assertEquals("SO-1+BL-9", baisi.getString("billNo"));
        assertEquals("invoice", AutoClassifyService.getFileType(qr(CollectFixtures.INVOICE_QR), "f.png", null).getString("fileType"));
    }
}
