/*
 * Starts a RemoteErp from a temporary JSON file of two accounts, one user and one open app. It
 * then saves a proxy user and a connection config aimed at that ERP's port, and drives the ERP
 * through IerpProxyContext and IerpUtil. The tests check the command server over HTTP, including a
 * query slowed past ISC_RPC_TIMEOUT that answers $keep-waiting before get_result. They also check
 * deploy, permission push and undeploy with its three refusals, a wrong user password, and
 * CreateDataFlowService, whose records land in DataFlowEventStarterImpl's list. All tests share
 * the static cfg and the ISCB tables, so wrongUserPasswordNamesTheAccount puts the password and
 * app parameter back in finally.
 */
package kd.isc.iscb.host;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.connector.ierp.IerpContextFactory;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ierp.IerpProxyContext;
import kd.isc.iscb.platform.core.connector.ierp.IerpUtil;
import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.ConnectorContext.Operation;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscx.platform.core.res.runtime.DataFlowEventStarterImpl;

class RemoteErpTest {

    private static String erp;
    private static DynamicObject cfg;

    @BeforeAll
    static void start() throws Exception {
        Path data = Files.createTempFile("erp", ".json");
        Files.write(data, ("{\"accounts\": [{\"accountId\": \"1001\", \"accountName\": \"演示账套\", \"tenantid\": \"isc\"},"
                + " {\"accountId\": \"2002\", \"accountName\": \"分公司\", \"tenantid\": \"tn8\"}],"
                + " \"users\": {\"admin\": \"Adm@1\"}, \"app\": {\"appId\": \"hub\", \"appSecret\": \"s1\", \"password\": \"App@1\"}}")
                .getBytes(StandardCharsets.UTF_8));
        erp = RemoteErp.start(data.toString());
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_user");
        user.set("number", "proxy");
        SaveServiceHelper.save(new DynamicObject[] { user });
        cfg = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        Object[] kv = { "number", "erp", "name", "远程ERP", "server_ip", "127.0.0.1", "server_port", erp.replaceAll(".*:(\\d+)/.*", "$1"),
                "web_app", "/ierp", "user", "admin", "newpwd", "Adm@1", "account", "2002", "tenant", "tn8", "appid", "hub", "appsecret", "s1",
                "ierp_proxy_user_id", user.getPkValue() };
        for (int i = 0; i < kv.length; i += 2) {
            cfg.set((String) kv[i], kv[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { cfg });
    }

    @AfterAll
    static void stop() throws Exception {
        RemoteErp.stop();
    }

    @SuppressWarnings("unchecked")
    private static Object post(String json) {
        return Json.toObject(NetUtil.asyncHttpInvoke(new IerpProxyContext(cfg).getRemoteURL(), (Map<String, ?>) Json.toObject(json)).join());
    }

    private static String message(Object answer) {
        return D.s(((Map<?, ?>) answer).get("message"));
    }

    private static long count(String table) {
        return DB.query(DBRoute.of("ISCB"), "select count(*) from " + table, null, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /** Waits for the ERP's asynchronous command; its tables are created by its first such command. */
    private static void awaitCount(String table, long n) {
        for (int i = 0; i < 50; i++) {
            try {
                if (count(table) == n) {
                    return;
                }
            } catch (RuntimeException e) {
                // not created yet
            }
            D.sleep(100);
        }
        assertEquals(n, count(table));
    }

    @Test
    void commandServerOverHttp() {
        String url = new IerpProxyContext(cfg).getRemoteURL();
        assertEquals("4.2", NetUtil.readText(NetUtil.httpGet(url.replace("?", "/version?"), "utf-8")));
        assertTrue(NetUtil.readText(NetUtil.httpGet(url.replace("?", "/threads?"), "utf-8")).contains("kd.isc.iscb.host.RemoteErp.kapi"));
        assertEquals("NOP", NetUtil.readText(NetUtil.httpGet(url.replace("?", "/init?"), "utf-8")));
        assertEquals(Boolean.TRUE, post("{\"command\": \"test\"}"));

        DB.execute(DBRoute.of("ISCB"), "CREATE ALIAS IF NOT EXISTS SLEEP FOR 'java.lang.Thread.sleep'", null);
        System.setProperty("ISC_RPC_TIMEOUT", "1000");
        try {
            Map<?, ?> waiting = (Map<?, ?>) post("{\"command\": \"execute_query\", \"sql\": \"select sleep(1500) s, fnumber from t_bos_user where fnumber = ?\", \"params\": [\"proxy\"]}");
            assertEquals(Boolean.TRUE, waiting.get("$keep-waiting"));
            D.sleep(1000);
            Map<?, ?> rows = (Map<?, ?>) post("{\"command\": \"get_result\", \"$id\": \"" + waiting.get("$id") + "\"}");
            assertEquals("proxy", ((Map<?, ?>) ((List<?>) rows.get("rows")).get(0)).get("fnumber"));
            assertEquals(Boolean.TRUE, post("{\"command\": \"remove_result\", \"$id\": \"" + waiting.get("$id") + "\"}"));
        } finally {
            System.clearProperty("ISC_RPC_TIMEOUT");
        }
        assertEquals("命令（nope）未实现！", message(post("{\"command\": \"nope\"}")));
        Object refused = Json.toObject(NetUtil.asyncHttpInvoke(url.replaceAll("access_token=\\w+", "access_token=x"), new HashMap<>()).join());
        assertEquals("访问令牌无效：x", message(refused));
    }

    @Test
    void deployPushPermissionCheckAndUndeploy() {
        IerpUtil.deploy(cfg, erp, "App@1", PermissionMode.PERMIT);
        awaitCount("T_ISC_HUB_SERVER", 1);
        Map<String, Object> row = DB.query(DBRoute.of("ISCB"), "select * from T_ISC_HUB_SERVER", null, rs -> rs.next() ? Map.of(
                "url", rs.getString("fierp_server_url"), "mode", rs.getString("fpermission_mode")) : null);
        assertEquals(Map.of("url", erp, "mode", "PERMIT"), row);

        Map<Object, Object> permits = new HashMap<>(Map.of("bd_material", "QUERY,INSERT", "bd_customer", "QUERY"));
        IerpUtil.pushPermission(cfg, permits, "App@1");
        awaitCount("T_ISC_HUB_PERMIT", 2);
        IerpContextFactory.IerpContext ctx = new IerpContextFactory().parseURL(null, null, null);
        assertTrue(IscHubConfigUtil.hasPermission("2002,tn8", "BD_MATERIAL", Operation.INSERT, ctx));
        assertFalse(IscHubConfigUtil.hasPermission("2002,tn8", "bd_customer", Operation.DELETE, ctx));
        assertFalse(IscHubConfigUtil.hasPermission("2002,tn8", "bd_supplier", Operation.QUERY, ctx));

        IerpProxyContext proxy = new IerpProxyContext(cfg);
        IscBizException e = assertThrows(IscBizException.class, () -> IerpUtil.undeploy(cfg, proxy, IerpUtil.getAccountKey(), erp, "wrong"));
        assertEquals("远程ERP执行命令（remote_undeploy）失败：开放应用密码错误，拒绝执行remote_undeploy。", e.getMessage());
        e = assertThrows(IscBizException.class, () -> IerpUtil.undeploy(cfg, proxy, "9,x", erp, "App@1"));
        assertEquals("远程ERP执行命令（remote_undeploy）失败：集成云（9,x）不是部署本连接的集成云，拒绝执行remote_undeploy。", e.getMessage());
        e = assertThrows(IscBizException.class, () -> IerpUtil.undeploy(cfg, proxy, IerpUtil.getAccountKey(), erp + "/", "App@1"));
        assertTrue(e.getMessage().endsWith("校验内容不符或已过期，拒绝执行remote_undeploy。"));
        assertEquals(2, count("T_ISC_HUB_PERMIT"));

        IerpUtil.undeploy(cfg, proxy, IerpUtil.getAccountKey(), erp, "App@1");
        assertEquals(0, count("T_ISC_HUB_SERVER") + count("T_ISC_HUB_PERMIT"));
    }

    @Test
    void wrongUserPasswordNamesTheAccount() {
        AppParameterServiceHelper.putAppParameter("ierp_password_required", "true");
        cfg.set("newpwd", "bad");
        try {
            IscBizException e = assertThrows(IscBizException.class, () -> IerpUtil.getThirdAccessToken(cfg));
            assertEquals("获取远程ERP访问令牌失败：用户名或密码错误。", e.getMessage());
            e = assertThrows(IscBizException.class, () -> IerpUtil.generateURI(cfg));
            assertEquals("账套：2002（分公司）登录失败，请检查集成云“连接配置”上登记的代理用户或密码是否正确。", e.getMessage());
        } finally {
            cfg.set("newpwd", "Adm@1");
            AppParameterServiceHelper.putAppParameter("ierp_password_required", "false");
        }
    }

    @Test
    void createDataFlowService() {
        IerpProxyContext proxy = new IerpProxyContext(cfg);
        int before = DataFlowEventStarterImpl.getStarts().size();
        Object one = proxy.invoke(Map.of("command", "CreateDataFlowService", "dataFlowTriggerId", 5, "data", Map.of("no", "A")));
        Object list = proxy.invoke(Map.of("command", "CreateDataFlowService", "dataFlowTriggerId", 5, "data",
                Arrays.asList(Map.of("no", "B"), Map.of("no", "C"))));
        List<Map<String, Object>> starts = DataFlowEventStarterImpl.getStarts();
        assertEquals(D.l(one), starts.get(before).get("id"));
        assertEquals(D.l(list), starts.get(before + 1).get("id"));
        assertEquals(List.of(Map.of("no", "A")), starts.get(before).get("records"));
        assertEquals(2, ((List<?>) starts.get(before + 1).get("records")).size());
        IscBizException e = assertThrows(IscBizException.class,
                () -> proxy.invoke(Map.of("command", "CreateDataFlowService", "dataFlowTriggerId", 5, "data", "x")));
        assertEquals("远程ERP执行命令（CreateDataFlowService）失败：数据格式不符合要求。data = x", e.getMessage());
    }
}
