/*
 * Uploads files and checks the preview and download URLs that UrlServiceUtils and UrlUtil build
 * for stored paths and for plain http URLs. These URLs carry the ticket suffix in TICKET, joined
 * with "?" or "&" depending on whether a query is already present. setUp fills a fresh request
 * context with a session id, a client context path and that session's kdCsrfToken. The second test
 * shows how the preview type and replace URL are chosen from config rows and public parameter
 * rows, where a later source overrides an earlier one.
 */
package kd.imc.bds.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.session.SessionDAOFactory;
import kd.bos.url.UrlService;
import kd.imc.bds.common.TestHost;

/** Preview and download URLs of stored files, carrying the session ticket. */
public class UrlServiceUtilsTest {

    /**
     * The tk1 here matches the kdCsrfToken set on session-1 in setUp. Every expected URL is
     * compared against the whole suffix.
     */
    private static final String TICKET = "kd_cs_ticket=tk1&accountId=account_test";

    private RequestContext ctx;

    @BeforeEach
    public void setUp() {
        ctx = TestHost.reset();
        ctx.setGlobalSessionId("session-1");
        ctx.setClientFullContextPath("http://client/ierp/");
        // Keyed by the same id as setGlobalSessionId, so the session the context points to holds
        // this token.
        SessionDAOFactory.getSessionDAO("session-1").setAttribute("kdCsrfToken", "tk1");
    }

    /**
     * Saves one key/value row into the system parameter entity. The values used below are JSON
     * text, read by getPreviewType.
     */
    private static void publicParam(String key, String value) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(SystemParamServiceHelper.PARAM_ENTITY);
        row.set("key", key);
        row.set("value", value);
        SaveServiceHelper.save(new DynamicObject[]{row});
    }

    @Test
    public void previewAndDownloadUrls() throws Exception {
        String pdf = FileUploadUtils.uploadBytes("/url/a b.pdf", "a b.pdf", new byte[]{1, 2});
        // The preview URL already contains a query (preview.do?path=…), so the ticket is joined
        // with "&". The full download URL has no query and takes "?".
        assertEquals(UrlService.getAttachmentPreviewUrl(pdf) + "&" + TICKET, UrlServiceUtils.getAttachmentPreviewUrl(pdf));
        assertEquals(UrlService.getAttachmentFullUrl(pdf) + "?" + TICKET, UrlServiceUtils.getDownloadUrl(pdf));
        // For plain http URLs the same rule holds: "?" when there is no query, "&" after an
        // existing ?a=1.
        assertEquals("http://x/y.jpg?" + TICKET, UrlServiceUtils.getDownloadUrl("http://x/y.jpg"));
        assertEquals("http://x/y.pdf?a=1&" + TICKET, UrlServiceUtils.getAttachmentPreviewUrl("http://x/y.pdf?a=1"));
        // A URL that already ends with the ticket comes back unchanged, so the ticket is never
        // appended twice.
        assertEquals("http://x/y.jpg?" + TICKET, UrlServiceUtils.getCsPath("http://x/y.jpg?" + TICKET));

        // an Excel file is previewed through the preview service's API
        String xlsx = FileUploadUtils.uploadBytes("/url/sheet.xlsx", "sheet.xlsx", new byte[]{3});
        String excel = UrlServiceUtils.getAttachmentPreviewUrl(xlsx);
        // For xlsx the preview call is expected to give the download form (full URL plus "?"
        // ticket), not the preview.do form used for the pdf.
        assertEquals(UrlService.getAttachmentFullUrl(xlsx) + "?" + TICKET, excel);
        // A path that was never uploaded gives an empty string, not null.
        assertEquals("", UrlServiceUtils.getExcelPreviewUrl(UrlService.getAttachmentPreviewUrl("/url/none.xlsx")));

        // relative and absolute forms
        String encoded = URLEncoder.encode(pdf, StandardCharsets.UTF_8.name());
        assertEquals("attachment/preview.do?path=" + encoded + "&" + TICKET, UrlUtil.getUrl(pdf, "1", "1"));
        // The absolute form prefixes the client context path set in setUp and carries no ticket.
        // The relative form on the line above does carry one.
        assertEquals("http://client/ierp/attachment/preview.do?path=" + encoded, UrlUtil.getFullUrl(pdf, "1"));
        assertEquals("http://x/y.jpg", UrlUtil.getUrl("http://x/y.jpg", "1", "1"));
        // A third argument of "4" gives the UrlService preview form instead of the relative
        // attachment/preview.do form.
        assertTrue(UrlUtil.getUrl(pdf, "1", "4").startsWith(UrlService.getAttachmentPreviewUrl(pdf)));

        TestHost.saveConfig("bds_config", "show_pdf_down_button", "0");
        assertEquals(TICKET + "&#toolbar=0", UrlServiceUtils.getCsTicketSuffix());
        assertEquals("attachment/preview.do?path=" + encoded + "&" + TICKET + "&#toolbar=0", UrlUtil.getUrl(pdf, "1", "1"));

        String withToken = UrlServiceUtils.encryptAcessToken("http://x/a", "abc");
        // Cutting by the prefix length assumes the input had no query, so the token goes in as
        // "?kdedcba=". The value is URL-decoded and then Base64-decoded. The test fixes only that
        // it starts with the token followed by "~~".
        String value = java.net.URLDecoder.decode(withToken.substring("http://x/a?kdedcba=".length()), "UTF-8");
        assertTrue(new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8).startsWith("abc~~"));
    }

    @Test
    public void previewTypeAndReplaceUrl() {
        String pdf = FileUploadUtils.uploadBytes("/url/b.pdf", "b.pdf", new byte[]{1});
        Map<String, String> plain = UrlServiceUtils.getAttachmentPreviewUrlAndType(pdf);
        assertEquals("0", plain.get("previewType"));
        assertEquals(UrlService.getAttachmentPreviewUrl(pdf) + "&" + TICKET, plain.get("url"));
        assertEquals("http://client/ierp/", plain.get("contextPath"));

        TestHost.saveConfig("rim_fpzs", "preview_replaceurl", "http://replace/");
        String xlsx = FileUploadUtils.uploadBytes("/url/c.xlsx", "c.xlsx", new byte[]{1});
        Map<String, String> excel = UrlServiceUtils.getAttachmentPreviewUrlAndType(xlsx);
        assertEquals("2", excel.get("previewType"));
        assertEquals("http://replace/", excel.get("replaceurl"));
        // plain was built before preview_replaceurl was saved, so this shows only that the earlier
        // map lacks the key.
        assertEquals(null, plain.get("replaceurl"));

        publicParam("previewconfig", "{\"previewtype\":\"1\"}");
        assertEquals("1", UrlServiceUtils.getPreviewType());
        publicParam("bos_fileserverconfig", "{\"previewbuttongroup\":\"3\"}");
        assertEquals("3", UrlServiceUtils.getPreviewType());
        TestHost.saveConfig("rim_file_show", "previewtype", "2");
        assertEquals("2", UrlServiceUtils.getPreviewType());
    }
}
