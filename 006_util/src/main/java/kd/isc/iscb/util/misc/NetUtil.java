/*
 * HTTP and text helpers. httpGet does a blocking GET and returns the body as a reader, and
 * asyncHttpInvoke sends a JSON POST over one shared HttpClient. readText reads a reader or stream
 * fully into a string, and getLocalAddress gives the local host address. Checked I/O errors are
 * rethrown through D.e.
 */
package kd.isc.iscb.util.misc;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class NetUtil {
    /**
     * Created once when the class loads and shared by every asynchronous call.
     */
    private static final HttpClient client = HttpClient.newHttpClient();

    /**
     * Reader of the response body; an HTTP status of 400 or more throws with the status and body.
     */
    public static Reader httpGet(String url, String charset) {
        try {
            HttpURLConnection cn = (HttpURLConnection) new URL(url).openConnection();
            // Timeouts are in milliseconds: 10 s to connect and 60 s to read.
            cn.setConnectTimeout(10000);
            cn.setReadTimeout(60000);
            // Asking for the status code sends the request.
            int code = cn.getResponseCode();
            if (code >= 400) {
                // The error stream may be null, in which case the message ends with an empty body.
                InputStream err = cn.getErrorStream();
                throw new IscBizException("访问" + url + "失败，HTTP状态：" + code + "，"
                        + (err == null ? "" : readText(new InputStreamReader(err, charset))));
            }
            // The caller must close this reader; the connection is not disconnected here.
            return new InputStreamReader(cn.getInputStream(), Charset.forName(charset));
        } catch (IOException e) {
            throw D.e(e);
        }
    }

    /**
     * Reads to the end and closes the reader.
     */
    public static String readText(Reader reader) {
        try {
            StringBuilder sb = new StringBuilder();
            char[] buf = new char[4096];
            // read returns -1 at the end, and only the n characters just read are appended.
            for (int n = reader.read(buf); n >= 0; n = reader.read(buf)) {
                sb.append(buf, 0, n);
            }
            return sb.toString();
        } catch (IOException e) {
            throw D.e(e);
        } finally {
            // The reader is closed even on failure, so a reader passed in cannot be used
            // afterwards.
            DbUtil.close(reader);
        }
    }

    public static String readText(InputStream in) {
        return readText(new InputStreamReader(in, D.UTF_8));
    }

    /**
     * POSTs the parameters as a JSON body without waiting; the future gives the response text.
     */
    public static CompletableFuture<String> asyncHttpInvoke(String url, Map<String, ?> params) {
        HttpRequest req = HttpRequest.newBuilder(URI.create(url)).header("Content-Type", "application/json; charset=utf-8")
                .POST(HttpRequest.BodyPublishers.ofString(Json.toString(params), D.UTF_8)).build();
        // The body is returned whatever the status code, unlike httpGet; a send failure completes
        // the future exceptionally.
        return client.sendAsync(req, HttpResponse.BodyHandlers.ofString(D.UTF_8)).thenApply(HttpResponse::body);
    }

    public static String getLocalAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (IOException e) {
            // Falls back to the loopback address when the host lookup fails.
            return "127.0.0.1";
        }
    }
}
