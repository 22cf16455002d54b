/*
 * Builds attachment URLs that point at the image service's preview.do endpoint, with the original
 * path URL-encoded as the path parameter; blank input and http URLs pass through unchanged. getUrl
 * gives a context-relative URL carrying the session ticket, or defers to UrlServiceUtils when type
 * is "4". getFullUrl prefixes the client context path and adds no ticket.
 */
package kd.imc.bds.common.utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;

public class UrlUtil {

    /**
     * 影像服务下载地址
     */
    private static final String IMAGESERVER_URL = "attachment/download.do";

    /**
     * 影像服务预览地址
     */
    private static final String PDF_IMAGESERVER_URL = "attachment/preview.do";

    public static String getUrl(String url, String fileType,String type) {
        if("4".equals(type)){
            return UrlServiceUtils.getAttachmentPreviewUrl(url);
        }
        // url不空，并且不以http开头，转换为影像地址
        if (StringUtils.isNotBlank(url) && !url.startsWith("http")) {
            try {
                String csTicketSuffix = UrlServiceUtils.getCsTicketSuffix();
                // The result is relative to the context path and carries the session ticket. The
                // ticket goes last: its suffix may end in a "#toolbar=0" fragment.
                url = PDF_IMAGESERVER_URL + "?path="
                        + URLEncoder.encode(url, StandardCharsets.UTF_8.name()) + "&" + csTicketSuffix;
            } catch (UnsupportedEncodingException e) {
                //本身UTF8应该不会报错
            }
        }
        return url;
    }

    public static String getFullUrl(String url, String fileType) {
        // url不空，并且不以http开头，转换为影像地址
        if (StringUtils.isNotBlank(url) && !url.startsWith("http")) {
            try {
                // Example: "a/b.pdf" becomes "attachment/preview.do?path=a%2Fb.pdf" before the
                // context path is prefixed.
                url = PDF_IMAGESERVER_URL + "?path=" + URLEncoder.encode(url, StandardCharsets.UTF_8.name());
                url = RequestContext.get().getClientFullContextPath().concat(url);

            } catch (UnsupportedEncodingException e) {
                //本身UTF8应该不会报错
            }
        }
        return url;
    }

}
