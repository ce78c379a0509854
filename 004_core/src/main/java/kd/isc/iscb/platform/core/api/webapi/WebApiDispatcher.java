package kd.isc.iscb.platform.core.api.webapi;

import java.util.Map;

/**
 * Calls a WebAPI over its connection.
 */
public class WebApiDispatcher {
    public static Object execute(WebApi api, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam) {
        throw new UnsupportedOperationException("[flows]");
    }
}
