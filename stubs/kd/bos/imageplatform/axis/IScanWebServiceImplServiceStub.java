/**
 * Stand-in for the generated SOAP client of the old image server's IScanWebServiceImplService.
 * getViewUrl2ReScan posts a SOAP 1.1 envelope to the endpoint given to the constructor:
 * SOAPAction "http://tempuri.org/GetViewUrl2ReScan", body
 * <GetViewUrl2ReScan xmlns="http://tempuri.org/"> with children viewUserID, viewUserName, imageNo,
 * allowEditAnnotationMask, allowHideMask, allowShowAnnotation, language, isCanRescan; the reply's
 * GetViewUrl2ReScanResult element (any namespace) is the viewer URL. A SOAP fault is thrown as
 * RemoteException.
 */
package kd.bos.imageplatform.axis;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

import standin.Codes;

public class IScanWebServiceImplServiceStub {

    private static final String NS = "http://tempuri.org/";

    private final String endpoint;

    public IScanWebServiceImplServiceStub(String endpoint) {
        this.endpoint = endpoint;
    }

    public GetViewUrl2ReScanResponse getViewUrl2ReScan(GetViewUrl2ReScan request) throws RemoteException {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>")
          .append("<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">")
          .append("<soap:Body><GetViewUrl2ReScan xmlns=\"").append(NS).append("\">");
        field(sb, "viewUserID", request.viewUserID);
        field(sb, "viewUserName", request.viewUserName);
        field(sb, "imageNo", request.imageNo);
        field(sb, "allowEditAnnotationMask", String.valueOf(request.allowEditAnnotationMask));
        field(sb, "allowHideMask", String.valueOf(request.allowHideMask));
        field(sb, "allowShowAnnotation", String.valueOf(request.allowShowAnnotation));
        field(sb, "language", request.language);
        field(sb, "isCanRescan", String.valueOf(request.isCanRescan));
        sb.append("</GetViewUrl2ReScan></soap:Body></soap:Envelope>");

        byte[] reply = post(sb.toString(), NS + "GetViewUrl2ReScan");
        Document doc;
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setNamespaceAware(true);
            f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            doc = f.newDocumentBuilder().parse(new ByteArrayInputStream(reply));
        } catch (Exception e) {
            throw new RemoteException("reply is not XML: " + new String(reply, StandardCharsets.UTF_8), e);
        }
        NodeList fault = doc.getElementsByTagNameNS("*", "Fault");
        if (fault.getLength() > 0) {
            NodeList fs = doc.getElementsByTagNameNS("*", "faultstring");
            String msg = fs.getLength() > 0 ? fs.item(0).getTextContent() : fault.item(0).getTextContent();
            throw new RemoteException(msg == null ? "SOAP fault" : msg.trim());
        }
        NodeList result = doc.getElementsByTagNameNS("*", "GetViewUrl2ReScanResult");
        GetViewUrl2ReScanResponse response = new GetViewUrl2ReScanResponse();
        if (result.getLength() > 0) {
            response.setGetViewUrl2ReScanResult(result.item(0).getTextContent());
        }
        return response;
    }

    private static void field(StringBuilder sb, String name, String value) {
        if (value == null) {
            return;
        }
        sb.append('<').append(name).append('>')
          .append(value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"))
          .append("</").append(name).append('>');
    }

    private byte[] post(String xml, String action) throws RemoteException {
        try {
            HttpURLConnection con = (HttpURLConnection) new URL(endpoint).openConnection();
            con.setConnectTimeout(30000);
            con.setReadTimeout(120000);
            con.setRequestMethod("POST");
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            con.setRequestProperty("SOAPAction", "\"" + action + "\"");
            try (OutputStream os = con.getOutputStream()) {
                os.write(xml.getBytes(StandardCharsets.UTF_8));
            }
            int code = con.getResponseCode();
            InputStream in = code >= 400 ? con.getErrorStream() : con.getInputStream();
            if (in == null) {
                throw new RemoteException("http " + code + " without body from " + endpoint);
            }
            try {
                return Codes.readAll(in);
            } finally {
                con.disconnect();
            }
        } catch (IOException e) {
            if (e instanceof RemoteException) {
                throw (RemoteException) e;
            }
            throw new RemoteException("SOAP call failed: " + endpoint, e);
        }
    }

    /** Request of GetViewUrl2ReScan. */
    public static class GetViewUrl2ReScan {
        private String viewUserID;
        private String viewUserName;
        private String imageNo;
        private boolean allowEditAnnotationMask;
        private boolean allowHideMask;
        private boolean allowShowAnnotation;
        private String language;
        private boolean isCanRescan;

        public void setViewUserID(String viewUserID) {
            this.viewUserID = viewUserID;
        }

        public void setViewUserName(String viewUserName) {
            this.viewUserName = viewUserName;
        }

        public void setImageNo(String imageNo) {
            this.imageNo = imageNo;
        }

        public void setAllowEditAnnotationMask(boolean allowEditAnnotationMask) {
            this.allowEditAnnotationMask = allowEditAnnotationMask;
        }

        public void setAllowHideMask(boolean allowHideMask) {
            this.allowHideMask = allowHideMask;
        }

        public void setAllowShowAnnotation(boolean allowShowAnnotation) {
            this.allowShowAnnotation = allowShowAnnotation;
        }

        public void setLanguage(String language) {
            this.language = language;
        }

        public void setIsCanRescan(boolean isCanRescan) {
            this.isCanRescan = isCanRescan;
        }

        @Override
        public String toString() {
            return "GetViewUrl2ReScan{viewUserID=" + viewUserID + ", viewUserName=" + viewUserName
                    + ", imageNo=" + imageNo + ", allowEditAnnotationMask=" + allowEditAnnotationMask
                    + ", allowHideMask=" + allowHideMask + ", allowShowAnnotation=" + allowShowAnnotation
                    + ", language=" + language + ", isCanRescan=" + isCanRescan + "}";
        }
    }

    /** Response of GetViewUrl2ReScan. */
    public static class GetViewUrl2ReScanResponse {
        private String getViewUrl2ReScanResult;

        public String getGetViewUrl2ReScanResult() {
            return getViewUrl2ReScanResult;
        }

        public void setGetViewUrl2ReScanResult(String value) {
            this.getViewUrl2ReScanResult = value;
        }
    }
}
