package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

/**
 * Called when the business work of a node execution is complete.
 */
public interface Callback {
    /**
     * Runs right after the application's invoke, on the same thread, and only when set.
     */
    void complete(Execution e);
}
