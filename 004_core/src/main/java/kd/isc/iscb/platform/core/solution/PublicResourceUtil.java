package kd.isc.iscb.platform.core.solution;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Reads the public resources (solutions, categories, domains) of the cloud resource API, whose base
 * URL is the system property isc.cloud.url. It answers {status, message, data}.
 */
public class PublicResourceUtil {
    public static final int DEFAULT_PAGE_SIZE = 100;

    public static String getUrl(String api) {
        // The system property overrides the built-in default base.
        return System.getProperty("isc.cloud.url", "https://cloud.example") + "/" + api;
    }

    /**
     * GETs the kapi path with the params and returns the records of the answer (never null).
     */
    @SuppressWarnings("unchecked")
    public static List<Map<String, Object>> queryListByGet(String api, Map<String, Object> params) {
        StringBuilder url = new StringBuilder(getUrl(api));
        // Starts with & when the api path already carries a query, e.g. params {a=1, b=2} on "x"
        // give x?a=1&b=2.
        char sep = api.indexOf('?') < 0 ? '?' : '&';
        for (Map.Entry<String, Object> e : params == null ? Collections.<String, Object>emptyMap().entrySet() : params.entrySet()) {
            url.append(sep).append(e.getKey()).append('=').append(URLEncoder.encode(D.s(e.getValue(), ""), D.UTF_8));
            sep = '&';
        }
        Object data = getData(api, NetUtil.readText(NetUtil.httpGet(url.toString(), "UTF-8")));
        // A single record is wrapped so callers always get a list; null data gives an empty,
        // modifiable one.
        if (data instanceof Map) {
            return Collections.singletonList((Map<String, Object>) data);
        }
        return data == null ? new ArrayList<>() : (List<Map<String, Object>>) data;
    }

    /**
     * POSTs the body as JSON to the kapi path and returns the data of the answer.
     */
    public static Object postByJson(String api, Map<String, Object> body) {
        // join waits for the answer, so this call returns only once it has arrived.
        return getData(api, NetUtil.asyncHttpInvoke(getUrl(api), body).join());
    }

    @SuppressWarnings("unchecked")
    private static Object getData(String api, String text) {
        Object answer = Json.toObject(text);
        // Anything but an object whose status D.x accepts throws, quoting its message or else the
        // raw text.
        if (!(answer instanceof Map) || !D.x(((Map<String, Object>) answer).get("status"))) {
            throw new IscBizException("调用云端接口(" + api + ")失败：" + (answer instanceof Map ? ((Map<String, Object>) answer).get("message") : text));
        }
        return ((Map<String, Object>) answer).get("data");
    }
}
