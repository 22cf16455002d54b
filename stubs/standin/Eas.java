/**
 * Stand-in for the EAS server's web services (SOAP 1.1 over HTTP under /ormrpc/services/), a handler of
 * StandInServer; bds_bill_sys_config (bill_sys "1") ip "http://127.0.0.1" and port point at it.
 * - EASLogin.login(userName, password, slnName, dcName, language, dbType): a user name is required;
 *   opens a session (entity eas_session: session_id, user_name, dc_name) and answers it in a multiRef.
 * - WSSSCImageBaseServiceFacade.imageReady / updateImageState(materialXmlStr), SessionId header: with a
 *   known session, keeps the images the XML names (entity eas_image: image_no, bill_no, state, scan_user,
 *   rescan_message) and answers ns1:<method>Response/<method>Return with the image numbers; an unknown
 *   session, or updateImageState for an image EAS never had, gets a SOAP fault.
 * - WSImageWsFacade.queryTaxNo, SessionId header: answers the inner-trade tax numbers kept in entity
 *   eas_inner_tax (tax_no), joined by commas.
 * Call register() once (the example and the tests do) after StandInServer.start().
 */
package standin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class Eas implements HttpHandler {

    public static final String PATH = "/ormrpc/services/";

    private Eas() {
    }

    /** Registers the EAS services on the running stand-in server; returns the server. */
    public static StandInServer register() {
        return StandInServer.start().handle(PATH, new Eas());
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        String service = ex.getRequestURI().getPath().substring(PATH.length());
        String reply;
        int status = 200;
        try {
            Element envelope = parse(StandInServer.body(ex));
            Element body = child(envelope, "Body");
            Element call = body == null ? null : firstElement(body);
            if (call == null) {
                throw new SoapFault("no operation in the SOAP body");
            }
            String method = call.getLocalName();
            if ("EASLogin".equals(service) && "login".equals(method)) {
                reply = login(call);
            } else if ("WSSSCImageBaseServiceFacade".equals(service)
                    && ("imageReady".equals(method) || "updateImageState".equals(method))) {
                checkSession(envelope);
                reply = image(method, text(call, "materialXmlStr"));
            } else if ("WSImageWsFacade".equals(service) && "queryTaxNo".equals(method)) {
                checkSession(envelope);
                reply = queryTaxNo();
            } else {
                throw new SoapFault("no operation " + service + "." + method);
            }
        } catch (SoapFault f) {
            status = 500;
            reply = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + esc(f.getMessage())
                    + "</faultstring></soapenv:Fault>";
        } catch (Exception e) {
            status = 500;
            reply = "<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + esc(String.valueOf(e))
                    + "</faultstring></soapenv:Fault>";
        }
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
                + "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\""
                + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
                + "<soapenv:Body>" + reply + "</soapenv:Body></soapenv:Envelope>";
        StandInServer.reply(ex, status, "text/xml;charset=UTF-8", xml.getBytes(StandardCharsets.UTF_8));
    }

    private static String login(Element call) throws SoapFault {
        String user = text(call, "userName");
        if (user == null || user.trim().isEmpty()) {
            throw new SoapFault("login failed: user name is empty");
        }
        String sessionId = UUID.randomUUID().toString();
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("eas_session");
        row.set("session_id", sessionId);
        row.set("user_name", user);
        row.set("dc_name", text(call, "dcName"));
        row.set("create_time", new Date());
        SaveServiceHelper.save(new DynamicObject[]{row});
        return "<ns1:loginResponse xmlns:ns1=\"urn:standin:eas:login\">"
                + "<loginReturn href=\"#id0\"/></ns1:loginResponse>"
                + "<multiRef id=\"id0\"><sessionId>" + sessionId + "</sessionId><userName>" + esc(user)
                + "</userName></multiRef>";
    }

    private static void checkSession(Element envelope) throws SoapFault {
        Element header = child(envelope, "Header");
        String sessionId = header == null ? null : text(header, "SessionId");
        if (sessionId == null || BusinessDataServiceHelper.load("eas_session", "id",
                new QFilter[]{new QFilter("session_id", "=", sessionId.trim())}).length == 0) {
            throw new SoapFault("session is invalid: " + sessionId);
        }
    }

    private static String image(String method, String materialXml) throws Exception {
        if (materialXml == null || materialXml.trim().isEmpty()) {
            throw new SoapFault("materialXmlStr is empty");
        }
        Element list = parse(materialXml.trim().getBytes(StandardCharsets.UTF_8));
        NodeList images = list.getElementsByTagName("Image");
        List<String> imageNos = new ArrayList<>();
        for (int i = 0; i < images.getLength(); i++) {
            Element img = (Element) images.item(i);
            String imageNo = img.getAttribute("imageNo");
            if (imageNo.isEmpty()) {
                throw new SoapFault("imageNo is empty");
            }
            DynamicObject[] rows = BusinessDataServiceHelper.load("eas_image", "*",
                    new QFilter[]{new QFilter("image_no", "=", imageNo)});
            DynamicObject row;
            if (rows.length > 0) {
                row = rows[0];
            } else if ("imageReady".equals(method)) {
                row = BusinessDataServiceHelper.newDynamicObject("eas_image");
                row.set("image_no", imageNo);
            } else {
                throw new SoapFault("image not found: " + imageNo);
            }
            if ("imageReady".equals(method)) {
                row.set("bill_no", img.getAttribute("billNo"));
                row.set("state", "1");
            } else {
                row.set("state", img.getAttribute("state"));
                row.set("rescan_message", img.getAttribute("rescanMessage"));
            }
            row.set("scan_user", img.getAttribute("scanUserID"));
            row.set("update_time", new Date());
            SaveServiceHelper.save(new DynamicObject[]{row});
            imageNos.add(imageNo);
        }
        return "<ns1:" + method + "Response xmlns:ns1=\"urn:standin:eas:image\"><" + method + "Return>"
                + esc(String.join(",", imageNos)) + "</" + method + "Return></ns1:" + method + "Response>";
    }

    private static String queryTaxNo() {
        DynamicObject[] rows = BusinessDataServiceHelper.load("eas_inner_tax", "tax_no", new QFilter[0]);
        List<String> taxNos = new ArrayList<>();
        for (DynamicObject row : rows) {
            taxNos.add(row.getString("tax_no"));
        }
        return "<ns1:queryTaxNoResponse xmlns:ns1=\"urn:standin:eas:tax\"><queryTaxNoReturn>"
                + esc(String.join(",", taxNos)) + "</queryTaxNoReturn></ns1:queryTaxNoResponse>";
    }

    // ---- XML helpers ----

    private static Element parse(byte[] xml) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return f.newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    private static Element child(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && localName.equals(n.getLocalName())) {
                return (Element) n;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        return null;
    }

    private static String text(Element parent, String localName) {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent();
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static final class SoapFault extends Exception {
        SoapFault(String message) {
            super(message);
        }
    }
}
