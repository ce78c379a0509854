/*
 * Base of open connections: keeps the factory that made it and its configuration, and declares
 * close without a checked exception, so try-with-resources needs no catch.
 */
package kd.isc.iscb.platform.core.connector;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class ConnectionWrapper implements AutoCloseable {

    private final ConnectionFactory factory;
    private final DynamicObject config;

    protected ConnectionWrapper(ConnectionFactory factory, DynamicObject config) {
        this.factory = factory;
        this.config = config;
    }

    public ConnectionFactory getFactory() {
        return factory;
    }

    public DynamicObject getConfig() {
        return config;
    }

    @Override
    public abstract void close();
}
