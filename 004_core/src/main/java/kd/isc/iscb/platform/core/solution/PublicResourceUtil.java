package kd.isc.iscb.platform.core.solution;

import java.util.List;
import java.util.Map;

/**
 * Reads the public resources (solutions, categories, domains) of the cloud resource API.
 */
public class PublicResourceUtil {
    public static final int DEFAULT_PAGE_SIZE = 100;

    /**
     * GETs the kapi path with the params and returns the records of the answer (never null).
     */
    public static List<Map<String, Object>> queryListByGet(String api, Map<String, Object> params) {
        throw new UnsupportedOperationException("[tasks]");
    }
}
