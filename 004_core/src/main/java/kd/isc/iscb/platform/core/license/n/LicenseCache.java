/*
 * Keeps one TenantLicense for each tenant of the current request context. computeIfAbsent loads a
 * tenant's licenses on its first lookup and reuses them on every later call, with no expiry in
 * this code.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

/**
 * 租户的集成云许可，按租户缓存
 */
public class LicenseCache {

    private static final Map<String, TenantLicense> tenants = new ConcurrentHashMap<>();

    public static TenantLicense getTenant() {
        return tenants.computeIfAbsent(RequestContext.get().getTenantId(), TenantLicense::load);
    }
}
