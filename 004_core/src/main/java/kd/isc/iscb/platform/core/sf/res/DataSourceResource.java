package kd.isc.iscb.platform.core.sf.res;

/**
 * Connections opened by a flow run on this thread, shared between its nodes.
 */
public class DataSourceResource {
    public static void createConnectionPool() {
        throw new UnsupportedOperationException("[flows]");
    }

    public static void disposeConnectionPool() {
        throw new UnsupportedOperationException("[flows]");
    }
}
