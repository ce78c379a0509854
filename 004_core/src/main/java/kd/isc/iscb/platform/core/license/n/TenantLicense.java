package kd.isc.iscb.platform.core.license.n;

import java.util.Collections;
import java.util.Map;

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

    /**
     * 平台的许可服务不向本租户授予任何集成云许可，许可数为 0
     */
    static TenantLicense load(String tenantId) {
        return new TenantLicense(tenantId, Collections.<String, Integer>emptyMap());
    }

    public int getTotalLicenseCount() {
        int count = 0;
        for (int n : licenses.values()) {
            count += n;
        }
        return count;
    }

    public int getLicenseCount(String resEntity) {
        return licenses.getOrDefault(resEntity, 0);
    }

    @Override
    public String toString() {
        return tenantId + licenses;
    }
}
