package kd.isc.iscb.platform.core.connector;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 按连接配置（isc_database_link）打开连接；资源许可标记按线程入栈，栈顶无许可时拒绝打开连接
 */
public class ConnectionManager {

    private static final ThreadLocal<Deque<Boolean>> licenses = ThreadLocal.withInitial(ArrayDeque::new);

    public static void pushResLicense(boolean hasLicense) {
        licenses.get().push(hasLicense);
    }

    public static void popResLicense() {
        licenses.get().poll();
    }

    public static ConnectionWrapper getConnection(long connectionId) {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(connectionId, "isc_database_link");
        if (cfg == null) {
            throw ConnectorError.CONNECTION_NOT_FOUND.create(connectionId);
        }
        return getConnection(cfg);
    }

    public static ConnectionWrapper getConnection(DynamicObject cfg) {
        Boolean hasLicense = licenses.get().peek();
        if (hasLicense != null && !hasLicense) {
            throw ConnectorError.RES_NO_LICENSE.create(cfg.getString("name"), cfg.getString("number"));
        }
        ConnectionFactory factory = DatabaseType.getFactory(cfg.getDynamicObject("dum_link"));
        return factory.create(cfg);
    }

    public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entityFullName,
            Map<String, Object> fields, List<Map<String, Object>> filters, List<String> orderBy) {
        throw new UnsupportedOperationException("[flows]");
    }
}
