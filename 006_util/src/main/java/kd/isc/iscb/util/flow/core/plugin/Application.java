package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.VariableScope;

/**
 * The business work of a node: compile checks it against the variables in scope once, invoke runs
 * it for each execution of the node.
 */
public interface Application {
    void compile(VariableScope scope);

    /**
     * Called by ExecutionImpl.run for each Biz pattern unless the execution ignored Biz work or
     * was halted.
     */
    void invoke(Execution e);
}
