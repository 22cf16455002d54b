/**
 * Stand-in for the platform's URL service: the domain context URL and the http URLs of stored
 * attachments, all on the server stand-in (started on demand).
 */
package kd.bos.url;

import standin.StandInServer;

public class UrlService {

    /** Base URL with the context path, e.g. http://127.0.0.1:PORT/ierp. */
    public static String getDomainContextUrl() {
        return StandInServer.start().baseUrl() + StandInServer.CONTEXT;
    }

    /** Same domain for every tenant code: one server stands in for all. */
    public static String getDomainContextUrlByTenantCode(String tenantCode) {
        return getDomainContextUrl();
    }

    /** Download URL of a stored file (its path stays visible, so its extension does too). */
    public static String getAttachmentFullUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        String p = path.startsWith("/") ? path : "/" + path;
        return getDomainContextUrl() + StandInServer.ATTACHMENT + StandInServer.encodePath(p);
    }

    /** Preview URL of a stored file: the path is the last query parameter. */
    public static String getAttachmentPreviewUrl(String path) {
        if (path == null || path.isEmpty() || path.startsWith("http")) {
            return path;
        }
        return getDomainContextUrl() + StandInServer.PREVIEW + "?path=" + StandInServer.encodeSegment(path);
    }
}
