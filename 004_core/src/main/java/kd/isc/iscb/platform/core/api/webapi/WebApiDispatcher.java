/*
 * Builds and sends one HTTP request from a WebAPI's stored configuration. The query parameters,
 * headers and JSON body each come from merge, which takes the fixed top-level rows of one
 * configuration entry and then lays the caller's map over them. For status 400 and above the error
 * stream is read and an exception is thrown; otherwise the text is parsed as JSON when the content
 * type mentions json.
 */
package kd.isc.iscb.platform.core.api.webapi;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * Calls a WebAPI over its connection.
 */
public class WebApiDispatcher {
    /**
     * Sends the WebAPI's request (its fixed parameters, then the given ones) and returns the answer:
     * parsed when it is JSON, else its text.
     */
    public static Object execute(WebApi api, Map<String, Object> body, Map<String, Object> head, Map<String, Object> queryParam) {
        DynamicObject cfg = api.getCfg();
        // Falls back to POST when D.s of http_method is null; otherwise the stored method is
        // upper-cased, so "get" becomes GET.
        String method = D.s(cfg.get("http_method")) == null ? "POST" : cfg.getString("http_method").toUpperCase();
        StringBuilder url = new StringBuilder(cfg.getString("url"));
        char sep = url.indexOf("?") < 0 ? '?' : '&';
        for (Map.Entry<String, Object> e : merge(cfg, "web_url_params", "url_param_", queryParam).entrySet()) {
            url.append(sep).append(encode(e.getKey())).append('=').append(encode(D.s(e.getValue())));
            sep = '&';
        }
        try {
            HttpURLConnection cn = (HttpURLConnection) new URL(url.toString()).openConnection();
            cn.setRequestMethod(method);
            // Set before the header rows, so a header row named Content-Type replaces it.
            cn.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            for (Map.Entry<String, Object> e : merge(cfg, "web_req_header", "req_h_param_", head).entrySet()) {
                cn.setRequestProperty(e.getKey(), D.s(e.getValue()));
            }
            // GET and DELETE send no body, so the body map and the body entry rows are then
            // ignored.
            if (!"GET".equals(method) && !"DELETE".equals(method)) {
                cn.setDoOutput(true);
                try (OutputStream out = cn.getOutputStream()) {
                    out.write(Json.toString(merge(cfg, "web_req_body", "req_b_param_", body)).getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = cn.getResponseCode();
            InputStream in = status < 400 ? cn.getInputStream() : cn.getErrorStream();
            String text = in == null ? "" : NetUtil.readText(in);
            if (status >= 400) {
                throw new IscBizException("WebAPI返回错误（HTTP " + status + "）：" + text);
            }
            String type = cn.getContentType();
            return type != null && type.contains("json") ? Json.toObject(text) : text;
        } catch (java.io.IOException e) {
            throw new IscBizException("调用WebAPI失败：" + url + "，" + e.getMessage(), e);
        }
    }

    /**
     * The WebAPI's fixed top-level values of the entry, then the given values.
     */
    private static Map<String, Object> merge(DynamicObject cfg, String entry, String prefix, Map<String, Object> given) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (DynamicObject row : cfg.getDynamicObjectCollection(entry)) {
            Object value = row.get(prefix + "value");
            // A row counts as top-level when the entry has no pid property or its pid is 0; child
            // rows are skipped.
            boolean top = !row.getDataEntityType().getProperties().containsKey("pid") || D.l(row.get("pid")) == 0;
            if (D.s(value) != null && top) {
                map.put(row.getString(prefix + "name"), value);
            }
        }
        // Given values win over fixed ones of the same name: fixed {a:1, b:2} with given {b:3,
        // c:4} gives {a:1, b:3, c:4}, with the fixed keys first.
        if (given != null) {
            map.putAll(given);
        }
        return map;
    }

    private static String encode(String s) {
        return s == null ? "" : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
