package kd.isc.iscb.platform.core.connector.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.util.script.Script;

/**
 * WebAPI连接类型的工厂，会话由连接类型的登录、刷新脚本维护（见SessionCache）
 */
public class WebApiConnectionFactory implements ExtensibleConnectionFactory {

    @Override
    public ConnectionWrapper create(DynamicObject cfg) {
        throw new UnsupportedOperationException("[erp]");
    }

    @Override
    public void test(ConnectionWrapper cn) {
        throw new UnsupportedOperationException("[erp]");
    }

    public Script getRefreshScript() {
        throw new UnsupportedOperationException("[erp]");
    }
}
