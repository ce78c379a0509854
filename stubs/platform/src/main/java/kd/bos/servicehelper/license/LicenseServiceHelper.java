// Stand-in of the host platform's API: the licence service, which grants no licence to any tenant.
package kd.bos.servicehelper.license;

import java.util.Collections;
import java.util.Map;

public class LicenseServiceHelper {

    public static Map<String, Integer> getLicenses(String tenantId, String appId) {
        return Collections.emptyMap();
    }
}
