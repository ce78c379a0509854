package kd.isc.iscb.platform.core.sf.res;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;

/**
 * Connections opened by a flow run on this thread, shared between its nodes.
 */
public class DataSourceResource {
    /**
     * A stack per thread: push and poll both work at the head, so the innermost run's pool is
     * disposed first.
     */
    private static final ThreadLocal<Deque<Map<Long, ConnectionWrapper>>> pools = ThreadLocal.withInitial(ArrayDeque::new);

    /**
     * A pool of its own for the run starting on this thread (runs may nest).
     */
    public static void createConnectionPool() {
        pools.get().push(new HashMap<Long, ConnectionWrapper>());
    }

    /**
     * Closes the connections of the run ending on this thread.
     */
    public static void disposeConnectionPool() {
        // Each create must be matched by one dispose on the same thread; an extra dispose finds an
        // empty stack and does nothing.
        Map<Long, ConnectionWrapper> pool = pools.get().poll();
        if (pool != null) {
            for (ConnectionWrapper cn : pool.values()) {
                ConnectorUtil.close(cn);
            }
        }
    }
}
