package kd.isc.iscb.util.flow.core.i.c;

import kd.isc.iscb.util.flow.core.Execution;

/**
 * One step a node runs for an execution.
 */
public interface Command {
    /**
     * Runs this step for the given execution.
     */
    void execute(Execution e);
}
