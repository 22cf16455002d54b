/**
 * Stand-in for the platform's script helper that calls a SOAP web service. call(ctx, {url, method,
 * params, cookies, headers}) posts a SOAP 1.1 envelope over HTTP and answers
 * {"status": http code, "result": the reply envelope as JSON}.
 * Request: soapenv:Header holds one element per header entry (local name = key), soapenv:Body holds
 * <ns1:METHOD xmlns:ns1="URL"> with one element per param (local name = key, text = value; Map
 * values nest). Reply to JSON: an element with child elements becomes an object keyed by the
 * children's qualified names (repeated names give an array); a leaf gives its text, or an object of
 * its attributes when it has no text.
 */
package kd.bos.isc.util.script.misc;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import standin.Codes;

public class CallWebService {

    public Object call(Object context, Object[] args) {
        if (args == null || args.length < 2) {
            throw new IllegalArgumentException("CallWebService needs url and method");
        }
        String url = String.valueOf(args[0]);
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        String method = String.valueOf(args[1]);
        Map<?, ?> params = args.length > 2 ? (Map<?, ?>) args[2] : null;
        Map<?, ?> cookies = args.length > 3 ? (Map<?, ?>) args[3] : null;
        Map<?, ?> headers = args.length > 4 ? (Map<?, ?>) args[4] : null;

        String envelope = envelope(url, method, params, headers);
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(120000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            con.setRequestProperty("SOAPAction", "\"\"");
            if (cookies != null && !cookies.isEmpty()) {
                StringBuilder c = new StringBuilder();
                for (Map.Entry<?, ?> e : cookies.entrySet()) {
                    if (c.length() > 0) {
                        c.append("; ");
                    }
                    c.append(e.getKey()).append('=').append(e.getValue());
                }
                con.setRequestProperty("Cookie", c.toString());
            }
            try (OutputStream os = con.getOutputStream()) {
                os.write(envelope.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            byte[] body = in == null ? new byte[0] : Codes.readAll(in);
            con.disconnect();
            JSONObject out = new JSONObject();
            out.put("status", code);
            if (body.length == 0) {
                throw new IllegalStateException("empty SOAP reply (http " + code + ") from " + url);
            }
            out.put("result", toJson(parse(body)));
            return out;
        } catch (IOException e) {
            throw new IllegalStateException("SOAP call failed: " + url + " " + method + ": " + e.getMessage(), e);
        }
    }

    private static String envelope(String url, String method, Map<?, ?> params, Map<?, ?> headers) {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        sb.append("<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"")
          .append(" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"")
          .append(" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">");
        sb.append("<soapenv:Header>");
        if (headers != null) {
            appendEntries(sb, headers);
        }
        sb.append("</soapenv:Header>");
        sb.append("<soapenv:Body>");
        sb.append("<ns1:").append(method).append(" xmlns:ns1=\"").append(escape(url)).append("\">");
        if (params != null) {
            appendEntries(sb, params);
        }
        sb.append("</ns1:").append(method).append('>');
        sb.append("</soapenv:Body></soapenv:Envelope>");
        return sb.toString();
    }

    private static void appendEntries(StringBuilder sb, Map<?, ?> map) {
        for (Map.Entry<?, ?> e : map.entrySet()) {
            String name = String.valueOf(e.getKey());
            Object v = e.getValue();
            sb.append('<').append(name).append('>');
            if (v instanceof Map) {
                appendEntries(sb, (Map<?, ?>) v);
            } else if (v != null) {
                sb.append(escape(String.valueOf(v)));
            }
            sb.append("</").append(name).append('>');
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element parse(byte[] body) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(false);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            f.setExpandEntityReferences(false);
            DocumentBuilder b = f.newDocumentBuilder();
            Document d = b.parse(new ByteArrayInputStream(body));
            return d.getDocumentElement();
        } catch (Exception e) {
            throw new IllegalStateException("SOAP reply is not XML: "
                    + new String(body, StandardCharsets.UTF_8), e);
        }
    }

    /** The element's content as JSON (see the class comment). */
    private static Object toJson(Element el) {
        NodeList kids = el.getChildNodes();
        JSONObject obj = null;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < kids.getLength(); i++) {
            Node n = kids.item(i);
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                if (obj == null) {
                    obj = new JSONObject(true);
                }
                String key = n.getNodeName();
                Object value = toJson((Element) n);
                Object old = obj.get(key);
                if (old == null && !obj.containsKey(key)) {
                    obj.put(key, value);
                } else if (old instanceof JSONArray) {
                    ((JSONArray) old).add(value);
                } else {
                    JSONArray arr = new JSONArray();
                    arr.add(old);
                    arr.add(value);
                    obj.put(key, arr);
                }
            } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(n.getNodeValue());
            }
        }
        if (obj != null) {
            return obj;
        }
        String t = text.toString();
        if (t.trim().isEmpty()) {
            NamedNodeMap attrs = el.getAttributes();
            if (attrs != null && attrs.getLength() > 0) {
                JSONObject a = new JSONObject(true);
                for (int i = 0; i < attrs.getLength(); i++) {
                    Node at = attrs.item(i);
                    a.put(at.getNodeName(), at.getNodeValue());
                }
                return a;
            }
        }
        return t;
    }
}
