package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

/**
 * Told when an execution of its node begins and when it leaves the node.
 */
public interface NodeExecutionSync {
    /**
     * Both get the execution, so its id tells one visit of the node from another.
     */
    void enter(Execution e);

    void leave(Execution e);
}
