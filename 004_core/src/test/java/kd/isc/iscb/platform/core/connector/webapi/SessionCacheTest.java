package kd.isc.iscb.platform.core.connector.webapi;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandInServer;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;

class SessionCacheTest {

    private static final String CALL = "JSON.parse(Java.type('kd.isc.iscb.util.misc.NetUtil').asyncHttpInvoke("
            + "java.lang.System.getProperty('webapi.test') + ";

    private static ConnectionWrapper connect(String number, String login) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
        type.set("number", number);
        type.set("factory_class", WebApiConnectionFactory.class.getName());
        type.set("login_script_tag", login);
        type.set("refresh_script_tag", "var r = " + CALL + "'/refresh', {token: $session.token}).join()); r");
        SaveServiceHelper.save(new DynamicObject[] { type });
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        cfg.set("number", number);
        cfg.set("name", "接口");
        cfg.set("user", "u1");
        cfg.set("dum_link", type.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { cfg });
        return ConnectionManager.getConnection((Long) cfg.getPkValue());
    }

    private static Object login(ConnectionWrapper cn) {
        return SessionCache.getLoginInfo(cn.getConfig(), ((WebApiConnectionFactory) cn.getFactory()).getLoginScript(), new HashMap<>());
    }

    @Test
    void loginOncePerConnectionRefreshOnScheduleAndClear() throws Exception {
        StandInServer api = StandInServer.start(Map.of("POST /login*", List.of(Map.of("token", "t1"), Map.of("token", "t2")),
                "POST /refresh", Map.of("token", "t1r")));
        System.setProperty("webapi.test", api.getUrl());
        try {
            ConnectionWrapper cn = connect("api_a", "var r = " + CALL
                    + "'/login', {user: $user}).join()); r['$refreshTime'] = new Date().getTime() + 1000; r");
            assertEquals("t1", ((Map<?, ?>) login(cn)).get("token"));
            assertSame(login(cn), login(cn));
            assertEquals(1, api.getReceived().size());
            assertEquals("{\"user\":\"u1\"}", api.getReceived().get(0).get("body"));

            Thread.sleep(6000);
            assertEquals(Map.of("token", "t1r"), login(cn));
            assertEquals("{\"token\":\"t1\"}", api.getReceived().get(1).get("body"));

            SessionCache.clearCache();
            assertEquals("t2", ((Map<?, ?>) login(cn)).get("token"));
            assertEquals(3, api.getReceived().size());
        } finally {
            api.stop();
        }
    }

    @Test
    void failedLoginCachesNothing() {
        ConnectionWrapper cn = connect("api_b", "throw new Error('拒绝登录')");
        for (int i = 0; i < 2; i++) {
            IscBizException e = assertThrows(IscBizException.class, () -> login(cn));
            assertEquals("连接配置【接口（api_b）】的连接类型登录脚本执行异常，", e.getMessage());
        }
    }
}
