/**
 * Stand-in for the K2 image platform's SOAP services (posted over HTTP to one URL under /k2/), a handler
 * of StandInServer; bds_bill_sys_config (bill_sys "4") sys_url points at it.
 * - GetCWGXCompanyName (input/Doucument/DoucumentNumber): answers the company kept for that document in
 *   entity k2_document (document_number, company_name); an unknown document gets an empty name.
 * - NoticeImageUploaded (input/DoucumentNumber, BatchInfo/DataCount, RequestID): keeps the notice in
 *   entity k2_notice (document_number, method, data_count, request_id, content) and answers ResultInfo/
 *   ResponseCode "S000", or "E001" with ResponseMessage when the document number is empty.
 * - NoticeInvoices (input/DoucumentNumber, input/NoticeInvoices = invoices JSON array): kept the same way;
 *   "E002" when the invoice text is not a JSON array.
 * Call register() once (the example and the tests do) after StandInServer.start().
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.alibaba.fastjson.JSONArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class K2 implements HttpHandler {

    public static final String PATH = "/k2/";

    private K2() {
    }

    /** Registers K2 on the running stand-in server; returns the service URL to store as sys_url. */
    public static String register() {
        return StandInServer.start().handle(PATH, new K2()).baseUrl() + PATH + "ImageService.asmx";
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String out;
        int status = 200;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            // The operation is taken from the first element inside the SOAP Body, and no
            // SOAPAction header is read. Any path under /k2/ reaches this handler, so the
            // ImageService.asmx name returned by register() is never checked.
            Element env = f.newDocumentBuilder().parse(new ByteArrayInputStream(StandInServer.body(ex))).getDocumentElement();
            Element body = first(env, "Body");
            Element call = body == null ? null : first(body, null);
            if (call == null) {
                throw new IllegalArgumentException("no operation in the SOAP body");
            }
            String method = call.getLocalName();
            Element input = first(call, "input");
            if ("GetCWGXCompanyName".equals(method)) {
                String doc = text(first(input, "Doucument"), "DoucumentNumber");
                String company = "";
                DynamicObject[] rows = BusinessDataServiceHelper.load("k2_document", "company_name",
                        new QFilter[]{new QFilter("document_number", "=", doc)});
                if (rows.length > 0 && rows[0].getString("company_name") != null) {
                    company = rows[0].getString("company_name");
                }
                out = "<GetCWGXCompanyNameResponse xmlns=\"http://tempuri.org/\"><GetCWGXCompanyNameResult><ResultInfo><ResponseCode>S000</ResponseCode></ResultInfo><Doucument>"
                        + "<CompanyName>" + esc(company) + "</CompanyName></Doucument></GetCWGXCompanyNameResult>"
                        + "</GetCWGXCompanyNameResponse>";
            } else if ("NoticeImageUploaded".equals(method) || "NoticeInvoices".equals(method)) {
                String doc = text(input, "DoucumentNumber");
                String content = "NoticeInvoices".equals(method) ? text(input, "NoticeInvoices") : null;
                String code = "S000";
                String message = "success";
                if (doc == null || doc.trim().isEmpty()) {
                    code = "E001";
                    message = "DoucumentNumber is empty";
                } else if (content != null && !isJsonArray(content)) {
                    code = "E002";
                    message = "NoticeInvoices is not a JSON array";
                } else {
                    DynamicObject row = BusinessDataServiceHelper.newDynamicObject("k2_notice");
                    row.set("document_number", doc.trim());
                    row.set("method", method);
                    row.set("data_count", text(first(first(input, "BatchType"), "BatchInfo"), "DataCount"));
                    row.set("request_id", text(first(first(input, "RequestPubProfile"), "RequestInfo"), "RequestID"));
                    row.set("content", content);
                    row.set("create_time", new Date());
                    SaveServiceHelper.save(new DynamicObject[]{row});
                }
                out = "<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method + "Result><ResultInfo>"
                        + "<ResponseCode>" + code + "</ResponseCode><ResponseMessage>" + esc(message)
                        + "</ResponseMessage></ResultInfo></" + method + "Result></" + method + "Response>";
            } else {
                throw new IllegalArgumentException("no operation " + method);
            }
        } catch (Exception e) {
            status = 500;
            out = "<soap:Fault><faultcode>soap:Client</faultcode><faultstring>" + esc(String.valueOf(e.getMessage()))
                    + "</faultstring></soap:Fault>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body>" + out + "</soap:Body></soap:Envelope>";
        StandInServer.reply(ex, status, "text/xml;charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean isJsonArray(String text) {
        try {
            return JSONArray.parseArray(text.trim()) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** The first child element of that local name (any name when null). */
    private static Element first(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        NodeList kids = parent.getChildNodes();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String localName) {
        Element e = first(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
