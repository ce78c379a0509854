/*
 * Holds the license counts a tenant has bought, keyed by resource entity. The counts are read
 * once, by load, from the platform license service, and the map is kept as the service returned
 * it.
 */
package kd.isc.iscb.platform.core.license.n;

import java.util.Map;

import kd.bos.servicehelper.license.LicenseServiceHelper;

/**
 * 租户已购买的许可：资源实体 -> 许可数
 */
public class TenantLicense {

    private final String tenantId;
    private final Map<String, Integer> licenses;

    private TenantLicense(String tenantId, Map<String, Integer> licenses) {
        this.tenantId = tenantId;
        this.licenses = licenses;
    }

    static TenantLicense load(String tenantId) {
        return new TenantLicense(tenantId, LicenseServiceHelper.getLicenses(tenantId, "TV3/VDJ86RC"));
    }

    /**
     * Adds every entity's count, so {a: 2, b: 3} gives 5.
     */
    public int getTotalLicenseCount() {
        int count = 0;
        for (int n : licenses.values()) {
            count += n;
        }
        return count;
    }

    public int getLicenseCount(String resEntity) {
        // An entity missing from the map counts as 0, so callers can test > 0 without a null
        // check.
        return licenses.getOrDefault(resEntity, 0);
    }

    @Override
    public String toString() {
        return tenantId + licenses;
    }
}
