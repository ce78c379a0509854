package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.flow.core.Execution;

/**
 * The value side of an assignment in a flow node, evaluated against the running execution.
 */
public interface ExprGetter {
    /**
     * Evaluated anew on each call, against the execution passed in.
     */
    Object get(Execution e);
}
