// Stand-in of the host platform's API: application parameters by application and org, held in memory.
package kd.bos.servicehelper.parameter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.param.AppParam;

public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMS = new ConcurrentHashMap<>();

    public static Object loadAppParameterFromCache(AppParam param, String key) {
        return PARAMS.get(key(param, key));
    }

    /** As the host's parameter form saves one. */
    public static void saveAppParameter(AppParam param, String key, Object value) {
        if (value == null) {
            PARAMS.remove(key(param, key));
        } else {
            PARAMS.put(key(param, key), value);
        }
    }

    private static String key(AppParam param, String key) {
        return param.getAppId() + '/' + param.getOrgId() + '/' + key;
    }
}
