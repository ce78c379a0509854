/*
 * Maps a connection type record to an instance of its factory class, created once per account and
 * type and reused after that; resetEnvironment empties the cache for every account.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 连接类型（isc_connection_type）与其连接器工厂，按账套缓存工厂实例
 */
public class DatabaseType {

    private static final Map<String, ConnectionFactory> factories = new ConcurrentHashMap<String, ConnectionFactory>();

    public static ConnectionFactory getFactory(DynamicObject type) {
        if (type == null) {
            throw new IscBizException("连接配置未指定连接类型。");
        }
        // Keyed by account id and type id, so two accounts get separate factory instances for the
        // same type.
        String key = RequestContext.get().getAccountId() + "/" + type.getPkValue();
        ConnectionFactory factory = factories.get(key);
        if (factory == null) {
            factory = createFactory(type, ConnectionFactory.class);
            factories.put(key, factory);
        }
        return factory;
    }

    /**
     * A new instance of the connection type's factory class (factory_class) of the given kind.
     */
    public static <T> T createFactory(DynamicObject type, Class<T> kind) {
        String className = D.s(type.get("factory_class"));
        // Any failure, such as a null or unknown class name, no no-argument constructor or a class
        // not of kind, is wrapped as FACTORY_CREATE_ERROR with the type number, the class name and
        // the message.
        try {
            return kind.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            throw ConnectorError.FACTORY_CREATE_ERROR.create(e, type.getString("number"), className, StringUtil.getMessage(e));
        }
    }

    public static void resetEnvironment() {
        factories.clear();
    }
}
