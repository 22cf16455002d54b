/*
 * Runs the collection library end to end from a plain main method. main first sets up the request
 * context and configuration that services read, asks the license plugin whether bds_bill may open,
 * then runs collectExample and then submitExample. collectExample builds a two-page PDF, uploads
 * it, passes it to FileCollectService.addFile under PAGE_ID, waits for the thread pool, and reads
 * back the stored bds_file and bds_invoice rows. submitExample saves a bds_bill whose image_no
 * equals COVER_NO, submits the same page and reads the bill and its files back. The two examples
 * must run in this order, because submit works on the files that collect stored under PAGE_ID.
 */
package kd.imc.bds.common;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.client.j2se.MatrixToImageWriter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.imc.bds.common.collect.model.FileInfo;
import kd.imc.bds.common.collect.service.FileCollectService;
import kd.imc.bds.common.license.LicenseFormPlugin;
import kd.imc.bds.common.recognition.RecognitionService;
import kd.imc.bds.common.utils.ImcConfigUtil;
import standin.InvoiceCloud;
import standin.StandInServer;

/**
 * 示例：代替宿主平台完成宿主的那一部分（请求上下文、配置数据、上传控件），再按调用方的方式调用本库。
 * 外部服务（发票云、共享中心、第三方通知）由 stubs/ 中的替身提供。
 */
public class Example {

    /**
     * Shared key between both examples: each FileCollectService is built with it, it is passed to
     * addFile, and the bds_file query filters pageid on it.
     */
    public static final String PAGE_ID = "page-demo";
    /**
     * Encoded as the CODE_128 barcode on the first PDF page and saved as the bill's image_no,
     * which lets submit match the collected cover to that bill.
     */
    public static final String COVER_NO = "FM202401150001";

    public static void main(String[] args) throws Exception {
        // Created before any service call, because services read user and trace data through
        // RequestContext.get(), as BillLogService does for creater and traceid.
        RequestContext ctx = RequestContext.create();
        ctx.setTenantId("tenant_demo");
        ctx.setAccountId("account_demo");
        ctx.setUserId("10001");
        ctx.setOrgId(100000L);

        saveConfig("bds_config", "bds_config_image_size", "200");

        FormShowParameter param = new FormShowParameter();
        param.setFormId("bds_bill");
        PreOpenFormEventArgs event = new PreOpenFormEventArgs(param);
        // preOpenForm may set the event's cancel flag and message; the print shows which one it
        // did.
        new LicenseFormPlugin().preOpenForm(event);
        System.out.println("打开 bds_bill: cancel=" + event.isCancel() + ", message=" + event.getCancelMessage());

        System.out.println("bds_config image_size=" + ImcConfigUtil.getValue("bds_config", "image_size"));

        // collectExample runs before submitExample because submit needs the bds_file rows stored
        // under PAGE_ID.
        for (String line : collectExample()) {
            System.out.println(line);
        }
        for (String line : submitExample()) {
            System.out.println(line);
        }
    }

    /**
     * 两页 PDF（第 1 页封面条形码为封面编号，第 2 页发票二维码）经 addFile 采集到页面 PAGE_ID，返回每个 bds_file 的类型、封面编号与识别出的发票
     */
    public static List<String> collectExample() throws Exception {
        // 外部服务替身：发票云（token、match_file 分类、文档解析）；配置指向它
        saveConfig("dim_imc_config_fpy", "url", InvoiceCloud.start());
        // The client id and secret are saved under the same config type as the URL, and every
        // saveConfig call clears that type's cache so later reads see all three values.
        saveConfig("dim_imc_config_fpy", "clientid", "demo_client");
        saveConfig("dim_imc_config_fpy", "clientsecret", "demo_secret");
        // 多页 PDF 逐页分类
        saveConfig("bds_config", "split_pdf", "1");
        // 数电普票（类型编码 26）按发票处理
        DynamicObject fileType = BusinessDataServiceHelper.newDynamicObject("bds_file_type_config");
        // The type row is saved before upload so classification can find type code 26 when
        // recognition runs.
        fileType.set("number", "26");
        fileType.set("business_type", "5");
        SaveServiceHelper.save(new DynamicObject[]{fileType});

        // Page order matters: index 0 becomes page 1 (cover barcode, 420x120 px) and index 1
        // becomes page 2 (QR code, 300x300 px).
        BufferedImage[] pages = {code(COVER_NO, BarcodeFormat.CODE_128, 420, 120),
                code("01,32,,24442000000012345678,100.00,20240115,,8F3A", BarcodeFormat.QR_CODE, 300, 300)};
        byte[] pdf;
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (BufferedImage img : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    // Scales the height so the image is 300pt wide with its aspect ratio kept: the
                    // 420x120 barcode gives 300*120/420 ≈ 85.7pt, and the square QR code gives
                    // 300pt.
                    float h = 300f * img.getHeight() / img.getWidth();
                    // PDF y runs up from the bottom, so y = page height - 80 - h puts the image's
                    // top edge 80pt below the page top, 60pt from the left.
                    cs.drawImage(LosslessFactory.createFromImage(doc, img), 60, PDRectangle.A4.getHeight() - 80 - h, 300f, h);
                }
            }
            // The document must be saved into out before toByteArray is called, or pdf would be
            // empty.
            doc.save(out);
            pdf = out.toByteArray();
        }
        // 上传控件的那一步：文件存入文件服务，把路径交给采集
        String fileUrl = FileServiceFactory.getAttachmentFileService().upload(
                new FileItem("cover_and_invoice.pdf", "/upload/demo/cover_and_invoice.pdf", new ByteArrayInputStream(pdf)));
        FileInfo upload = new FileInfo();
        upload.setFileUrl(fileUrl);
        upload.setFileName("cover_and_invoice.pdf");
        upload.setFileSeq(1L);
        upload.setFileCollectNode("collect");

        String uploadBatch = "batch-demo";
        FileCollectService service = new FileCollectService(PAGE_ID);
        // Results are not taken from this call; they are read back from storage after the thread
        // pool goes idle.
        service.addFile(Collections.singletonList(upload), uploadBatch, 0L, 0L, false, false, "1", PAGE_ID, Boolean.FALSE, null, "");
        // 识别在线程池里异步进行
        ThreadPools.awaitIdle(60000);

        List<String> lines = new ArrayList<>();
        // Upload failures are reported through a cache string on the service instead of an
        // exception.
        if (StringUtils.isNotEmpty(service.getUploadFailCache())) {
            lines.add("上传失败: " + service.getUploadFailCache());
        }
        // One output line per stored page, in file_seq order; billno holds the cover number read
        // from the barcode.
        for (DynamicObject f : QueryServiceHelper.query("bds_file", "id,file_type,billno,pageno",
                new QFilter[]{new QFilter("pageid", "=", PAGE_ID)}, "file_seq")) {
            // queryOne returns null for a page with no recognised invoice, which prints as "无".
            DynamicObject inv = QueryServiceHelper.queryOne("bds_invoice", "invoice_no,total_amount",
                    new QFilter[]{new QFilter("fileid", "=", f.getLong("id"))});
            lines.add("第" + f.getInt("pageno") + "页 type=" + f.getString("file_type") + ", 封面编号=" + f.getString("billno")
                    + ", 发票=" + (inv == null ? "无" : inv.getString("invoice_no") + " " + inv.getBigDecimal("total_amount")));
        }
        // The recognition count is keyed by the same uploadBatch that was passed to addFile.
        lines.add("识别计数=" + RecognitionService.getRecogCount(uploadBatch).getIntValue("count"));
        return lines;
    }

    /**
     * 提交页面 PAGE_ID 到等待影像的单据（影像编号即封面编号），返回影像单与其文件
     */
    public static List<String> submitExample() throws InterruptedException {
        // Started before submit, which notifies the third-party service configured on the next
        // line.
        StandInServer.start();
        // 每次提交通知的第三方（记录调用的替身服务）
        saveConfig("bds_config", "submit_notify_third", "svc|third|ScanNotifyService|notify");
        // ERP 推送后等待影像的单据
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject("bds_bill");
        bill.set("image_no", COVER_NO);
        bill.set("billno", "BX-" + COVER_NO);
        bill.set("image_status", "1");
        bill.set("handle_status", "1");
        bill.set("createtime", new Date());
        // The bill must be saved before submit so matching can find it by image_no.
        SaveServiceHelper.save(new DynamicObject[]{bill});

        new FileCollectService(PAGE_ID).submit(0L, true, 0L, null, new ArrayList<>(), new ArrayList<>(), false);
        // 自动匹配与推送影像平台异步进行
        ThreadPools.awaitIdle(30000);

        List<String> lines = new ArrayList<>();
        // Reloads from storage, because the async work updates the stored row and not the
        // in-memory bill object.
        DynamicObject b = BusinessDataServiceHelper.loadSingle(bill.getPkValue(), "bds_bill");
        lines.add("影像单 " + b.getString("image_no") + ": image_status=" + b.getString("image_status")
                + ", handle_status=" + b.getString("handle_status") + ", image_count=" + b.getInt("image_count"));
        // Files now linked to the bill through billid, in file_seq order.
        for (DynamicObject f : BusinessDataServiceHelper.load("bds_file", "file_seq,file_type,file_name,image_status",
                new QFilter[]{new QFilter("billid", "=", b.getPkValue())}, "file_seq")) {
            lines.add("  文件 " + f.getString("file_seq") + " " + f.getString("file_type") + " "
                    + f.getString("file_name") + " image_status=" + f.getString("image_status"));
        }
        return lines;
    }

    /**
     * Encodes text with ZXing into a bit matrix of the given pixel size and turns it into an image
     * for the PDF page.
     */
    private static BufferedImage code(String text, BarcodeFormat format, int width, int height) throws Exception {
        return MatrixToImageWriter.toBufferedImage(new MultiFormatWriter().encode(text, format, width, height));
    }

    /**
     * 保存一行 invsm_param_configuration 配置并清理该类型的缓存
     */
    public static DynamicObject saveConfig(String type, String key, String value) {
        // Each call creates a new row and does not look up an existing one with the same type and
        // key.
        DynamicObject config = BusinessDataServiceHelper.newDynamicObject(ImcConfigUtil.INVSM_PARAM_CONFIGURATION);
        config.set("config_type", type);
        config.set("config_key", key);
        config.set("config_value", value);
        SaveServiceHelper.save(new DynamicObject[]{config});
        // The cache for the type is dropped after saving so the next ImcConfigUtil read reloads it
        // from storage.
        ImcConfigUtil.removeCache(type);
        return config;
    }
}
