/**
 * Stand-in for the rim app's RecognitionService (reached through DispatchServiceHelper): recognises a
 * stored file by decoding the invoice QR codes on it (zxing; a PDF page is rendered first) into the
 * invoice fields the callers read (invoiceType id, invoiceCode, invoiceNo, invoiceDate, amounts,
 * checkCode, pixel, rotationAngle, qrcode/barcode lists). A file with no invoice QR code is answered
 * as not an invoice: one item of type "其他票" carrying the codes found on it. ofdConvert/ofdConvertV2
 * turn an OFD file into a page image and a PDF through the served package org.ofdrw.
 */
package standin.rim;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import standin.Classifiers;
import standin.Codes;

public class RecognitionService {

    /** Params fileUrl, fileName, fileHash, pageNo (1-based page of a PDF), notCheck ("0": check too). */
    public JSONObject recognitionCheck(Map<String, Object> param) {
        String fileUrl = str(param.get("fileUrl"));
        int pageNo = 1;
        Object p = param.get("pageNo");
        if (p != null && !str(p).isEmpty()) {
            pageNo = Math.max(1, Integer.parseInt(str(p)));
        }
        JSONArray data;
        try {
            data = recognise(fileUrl, str(param.get("fileName")), str(param.get("fileHash")), pageNo);
        } catch (IOException e) {
            return result("2001", "文件无法识别: " + e.getMessage(), null);
        }
        if ("0".equals(str(param.get("notCheck")))) {
            for (int i = 0; i < data.size(); i++) {
                JSONObject checked = FpzsService.check(data.getJSONObject(i));
                if (checked != null) {
                    data.set(i, checked);
                }
            }
        }
        return result("0000", "请求成功", data);
    }

    /** Param fileUrl: the invoices on every page of the file; a file without one is answered as not an invoice. */
    public JSONObject analysis(Map<String, Object> param) {
        String fileUrl = str(param.get("fileUrl"));
        try {
            byte[] bytes = Codes.read(fileUrl);
            JSONArray data = new JSONArray();
            int pages = Codes.pageCount(bytes);
            for (int i = 1; i <= pages; i++) {
                for (Object item : recognise(bytes, fileName(fileUrl), "", i)) {
                    if (((JSONObject) item).getLongValue("invoiceType") != Codes.OTHER_INVOICE) {
                        data.add(item);
                    }
                }
            }
            if (data.isEmpty()) {
                return result("2003", "未识别到发票", data);
            }
            return result("0000", "请求成功", data);
        } catch (IOException e) {
            return result("2001", "文件无法识别: " + e.getMessage(), null);
        }
    }

    static JSONArray recognise(String fileUrl, String fileName, String fileHash, int pageNo) throws IOException {
        return recognise(Codes.read(fileUrl), fileName.isEmpty() ? fileName(fileUrl) : fileName, fileHash, pageNo);
    }

    private static JSONArray recognise(byte[] bytes, String fileName, String fileHash, int pageNo) throws IOException {
        List<BufferedImage> pages = Codes.pages(bytes, pageNo);
        if (pages.isEmpty()) {
            throw new IOException("not an image or PDF: " + fileName);
        }
        BufferedImage page = pages.get(Math.min(pageNo, pages.size()) - 1);
        List<Codes.Code> codes = Codes.decode(page, pageNo - 1);
        int angle = Classifiers.angle(page);
        JSONArray data = new JSONArray();
        List<String> others = new ArrayList<>();
        for (Codes.Code c : codes) {
            JSONObject inv = c.qr ? Codes.parseInvoiceQr(c.text) : null;
            if (inv == null) {
                others.add(c.text);
                continue;
            }
            JSONArray qr = new JSONArray();
            qr.add(c.text);
            inv.put("qrcode", qr);
            inv.put("barcode", new JSONArray());
            data.add(common(inv, fileName, fileHash, pageNo, page, angle));
        }
        if (data.isEmpty()) {
            JSONObject other = new JSONObject(true);
            other.put("invoiceType", Codes.OTHER_INVOICE);
            other.put("qrcode", Codes.texts(codes, true));
            other.put("barcode", Codes.texts(codes, false));
            data.add(common(other, fileName, fileHash, pageNo, page, angle));
        }
        return data;
    }

    private static JSONObject common(JSONObject item, String fileName, String fileHash, int pageNo, BufferedImage page, int angle) {
        item.put("fileName", fileName);
        item.put("fileHash", fileHash);
        item.put("pageNo", pageNo);
        item.put("pixel", page.getWidth() + "," + page.getHeight());
        item.put("region", "[0,0," + page.getWidth() + "," + page.getHeight() + "]");
        item.put("rotationAngle", angle);
        item.put("serialNo", UUID.randomUUID().toString().replace("-", ""));
        item.put("checkStatus", "0");
        item.put("originalState", "0");
        return item;
    }

    /** Params ofdUrl, fileName, fileHash: data {image, pdf} (stored paths). */
    public JSONObject ofdConvertV2(Map<String, Object> param) {
        return Ofd.convert(str(param.get("ofdUrl")), str(param.get("fileName")));
    }

    /** Params ofdUrl, fileName, savePath: data {image, pdf} (stored paths). */
    public JSONObject ofdConvert(Map<String, Object> param) {
        return Ofd.convert(str(param.get("ofdUrl")), str(param.get("fileName")));
    }

    static JSONObject result(String code, String description, Object data) {
        JSONObject ret = new JSONObject(true);
        ret.put("errcode", code);
        ret.put("description", description);
        ret.put("data", data);
        return ret;
    }

    private static String fileName(String url) {
        String s = url == null ? "" : url;
        return s.substring(s.lastIndexOf('/') + 1);
    }

    private static String str(Object o) {
        return o == null ? "" : String.valueOf(o);
    }
}
