// Stand-in of the host platform's API: application parameters by application and org; it answers none.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return PARAMS.get(key(param, key));
    }

    private static String key(AppParam param, String key) {
        return param.getAppId() + '/' + param.getOrgId() + '/' + key;
    }
}
