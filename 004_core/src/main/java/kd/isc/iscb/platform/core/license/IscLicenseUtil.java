/*
 * Tells whether the current tenant holds at least one license for a resource entity, using the
 * tenant's cached license counts.
 */
package kd.isc.iscb.platform.core.license;

import kd.isc.iscb.platform.core.license.n.LicenseCache;

/**
 * 集成云资源许可检查
 */
public class IscLicenseUtil {

    /**
     * 租户是否有运行此类资源的许可
     */
    public static boolean resHasLicense(String resEntity, long resId) {
        return LicenseCache.getTenant().getLicenseCount(resEntity) > 0;
    }
}
