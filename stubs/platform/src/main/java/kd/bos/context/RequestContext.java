// Stand-in of the host platform's API: the request context of the current thread (account 1001, tenant isc, user admin by default).
package kd.bos.context;

import kd.bos.tenant.TenantInfo;

public class RequestContext {

    private static final ThreadLocal<RequestContext> CURRENT = new ThreadLocal<>();

    private String accountId = "1001";
    private String tenantId = "isc";
    private String userId = "100001";
    private String userName = "admin";

    public static RequestContext get() {
        RequestContext ctx = CURRENT.get();
        if (ctx == null) {
            ctx = new RequestContext();
            CURRENT.set(ctx);
        }
        return ctx;
    }

    /** Sets the context of this thread; null brings back the default one. */
    public static void set(RequestContext ctx) {
        CURRENT.set(ctx);
    }

    public RequestContext copy() {
        RequestContext ctx = new RequestContext();
        ctx.accountId = accountId;
        ctx.tenantId = tenantId;
        ctx.userId = userId;
        ctx.userName = userName;
        return ctx;
    }

    public String getAccountId() {
        return accountId;
    }

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public TenantInfo getTenantInfo() {
        return new TenantInfo(tenantId);
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
