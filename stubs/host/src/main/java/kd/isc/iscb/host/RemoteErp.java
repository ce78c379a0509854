// Stand-in of a remote ERP on 127.0.0.1 (Jetty): data centres and access tokens from what a run loads, and the program's own ConnectionProxy under /kapi.
package kd.isc.iscb.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.util.PasswordEncryptUtil;
import kd.isc.iscb.connector.ierp.IerpContextFactory;
import kd.isc.iscb.util.connector.server.ConnectionProxy;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * Data file: {"accounts": [{"accountId", "accountName", "tenantid"}], "users": {user: password},
 * "app": {"appId", "appSecret", "password"}, "port" (0: any)}. Context path /ierp; the connector.ini names IerpContextFactory.
 */
public class RemoteErp {

    private static Server server;

    /** Starts the stand-in (stopping one already running) and returns its base URL. */
    public static synchronized String start(String dataFile) throws Exception {
        stop();
        JSONObject data = JSON.parseObject(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8));
        Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(data.getIntValue("port"));
        server.addConnector(connector);
        connector.open();
        ServletContextHandler web = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        web.setContextPath("/ierp");
        Path dir = Files.createTempDirectory("erp");
        web.setResourceBase(dir.toString());
        web.addServlet(new ServletHolder(new ConnectionProxy()), "/kapi" + ConnectionProxy.ISC_SERVICE_URL + "/*");
        web.addFilter(new FilterHolder((Filter) (req, res, chain) -> kapi((HttpServletRequest) req, (HttpServletResponse) res, tokens, chain)),
                "/kapi/*", EnumSet.of(DispatcherType.REQUEST));
        web.addServlet(new ServletHolder(new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest req, HttpServletResponse res) throws IOException {
                write(res, 200, data.getJSONArray("accounts"));
            }

            @Override
            protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
                write(res, 200, login(data, JSON.parseObject(new String(req.getInputStream().readAllBytes(), StandardCharsets.UTF_8)), tokens));
            }
        }), "/auth/*");
        String url = "http://127.0.0.1:" + connector.getLocalPort() + "/ierp";
        JSONObject app = data.getJSONObject("app");
        String salt = UUID.randomUUID().toString();
        Files.createDirectories(dir.resolve("WEB-INF"));
        Files.write(dir.resolve("WEB-INF/connector.ini"), String.join("\n", "IERP_SERVER_URL=" + url,
                "CONTEXT_FACTORY=" + IerpContextFactory.class.getName(), "APP_ID=" + app.getString("appId"), "APP_SALT=" + salt,
                "APP_KEY=" + PasswordEncryptUtil.getEncryptedPassword(app.getString("password"), salt)).getBytes(StandardCharsets.UTF_8));
        server.setHandler(web);
        server.start();
        return url;
    }

    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static Map<String, Object> login(JSONObject data, JSONObject info, Map<String, Map<String, Object>> tokens) {
        String error = null;
        JSONObject app = data.getJSONObject("app");
        Object password = data.getJSONObject("users").get(info.getString("user"));
        if (data.getJSONArray("accounts").stream().noneMatch(a -> Objects.equals(((Map<?, ?>) a).get("accountId"), info.get("accountId"))
                && Objects.equals(((Map<?, ?>) a).get("tenantid"), info.get("tenantid")))) {
            error = "数据中心（" + info.get("accountId") + "）不存在。";
        } else if (!app.getString("appId").equals(info.get("appId")) || !app.getString("appSecret").equals(info.get("appSecuret"))) {
            error = "应用ID或密钥错误。";
        } else if (password == null || info.get("password") != null && !password.equals(info.get("password"))) {
            error = "用户名或密码错误。";
        }
        if (error != null) {
            return Collections.singletonMap("error", error);
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, info);
        return Collections.singletonMap("access_token", token);
    }

    /** The ERP's gateway: a valid access token lets the request through in its data centre, as its user. */
    private static void kapi(HttpServletRequest req, HttpServletResponse res, Map<String, Map<String, Object>> tokens,
            FilterChain chain) throws IOException, ServletException {
        Map<String, Object> info = tokens.get(String.valueOf(req.getParameter("access_token")));
        if (info == null) {
            write(res, 401, new IscBizException("访问令牌无效：" + req.getParameter("access_token")));
            return;
        }
        RequestContext ctx = RequestContext.get().copy();
        ctx.setUserName(String.valueOf(info.get("user")));
        ctx.setAccountId(String.valueOf(info.get("accountId")));
        ctx.setTenantId(String.valueOf(info.get("tenantid")));
        RequestContext.set(ctx);
        try {
            chain.doFilter(req, res);
        } finally {
            RequestContext.set(null);
        }
    }

    private static void write(HttpServletResponse res, int status, Object answer) throws IOException {
        res.setStatus(status);
        res.setContentType("application/json;charset=UTF-8");
        res.getOutputStream().write(Json.toString(answer).getBytes(StandardCharsets.UTF_8));
    }
}
