/*
 * Creates WebAPI connections and compiles the connection type's login, refresh and test scripts.
 * create stores the connection type from the config's dum_link field in a shared volatile field,
 * and the script getters read that field. create must therefore run before any getter, and the
 * latest create decides which type every later getter uses. test logs in through SessionCache,
 * then evaluates the test script in a context built from the config, the session and the
 * extensions that login filled.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.Script;

/**
 * WebAPI连接类型的工厂，会话由连接类型的登录、刷新脚本维护（见SessionCache）
 */
public class WebApiConnectionFactory implements ExtensibleConnectionFactory {

    private volatile DynamicObject type;

    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        type = cfg.getDynamicObject("dum_link");
        return new ConnectionWrapper(this, cfg) {
            @Override
            public void close() {
                // WebAPI连接不占用资源，会话由SessionCache按连接保存
            }
        };
    }

    @Override
    public void test(ConnectionWrapper cn) {
        Map<String, Object> extensions = new HashMap<>();
        Object session = SessionCache.getLoginInfo(cn.getConfig(), getLoginScript(), extensions);
        Object passed = getScript("test_script_tag").eval(SessionCache.createContext(cn.getConfig(), session, extensions));
        // Only an explicit Boolean false fails the test; null or any other result passes.
        if (Boolean.FALSE.equals(passed)) {
            throw new IscBizException("连接配置（" + cn.getConfig().getString("number") + "）测试未通过。");
        }
    }

    public Script getLoginScript() {
        return getScript("login_script_tag");
    }

    public Script getRefreshScript() {
        return getScript("refresh_script_tag");
    }

    private Script getScript(String field) {
        String text = D.s(type.get(field));
        if (text == null) {
            throw new IscBizException("连接类型（" + type.getString("number") + "）未设置脚本：" + field);
        }
        return Script.compile(text);
    }
}
