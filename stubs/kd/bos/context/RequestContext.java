package kd.bos.context;

import java.util.UUID;

/**
 * Stand-in for the platform's request context: the tenant, account, user, org and session of the
 * current request, bound to the current thread. The host creates one with {@link #create()} and
 * fills it with the setters; the thread pools carry it to their threads.
 */
public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<RequestContext>();

    private String tenantId;
    private String accountId;
    private String userId;
    private long orgId;
    private String traceId;
    private String globalSessionId;
    private String clientFullContextPath;
    private String queryString;
    private String userAgent;

    /** The context bound to the current thread, or null when none is. */
    public static RequestContext get() {
        return CURRENT.get();
    }

    /** Host setup: makes a new context with a fresh trace id and binds it to the current thread. */
    public static RequestContext create() {
        RequestContext ctx = new RequestContext();
        ctx.traceId = UUID.randomUUID().toString().replace("-", "");
        set(ctx);
        return ctx;
    }

    /** Host setup: binds the given context to the current thread; null unbinds it. */
    public static void set(RequestContext ctx) {
        if (ctx == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(ctx);
        }
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    /** The user id as numeric text. */
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /** The user id as a number; 0 when no user is set. */
    public long getCurrUserId() {
        if (userId == null || userId.trim().isEmpty()) {
            return 0L;
        }
        return Long.parseLong(userId.trim());
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getGlobalSessionId() {
        return globalSessionId;
    }

    public void setGlobalSessionId(String globalSessionId) {
        this.globalSessionId = globalSessionId;
    }

    /** The client's base URL, ending with "/". */
    public String getClientFullContextPath() {
        return clientFullContextPath;
    }

    public void setClientFullContextPath(String clientFullContextPath) {
        this.clientFullContextPath = clientFullContextPath;
    }

    public String getQueryString() {
        return queryString;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
