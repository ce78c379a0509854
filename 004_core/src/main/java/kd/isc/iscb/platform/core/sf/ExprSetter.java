package kd.isc.iscb.platform.core.sf;

import kd.isc.iscb.util.flow.core.Execution;

/**
 * The target side of an assignment in a flow node: stores a value into the running execution.
 */
public interface ExprSetter {
    /**
     * ExprUtil's setter throws when the variable or field path cannot take the value.
     */
    void set(Execution e, Object value);
}
