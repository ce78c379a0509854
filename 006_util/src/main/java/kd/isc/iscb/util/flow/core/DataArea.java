package kd.isc.iscb.util.flow.core;

/**
 * The values of the variables an execution holds.
 */
public interface DataArea {
    Object get(Variable var);

    /**
     * The variable object, not its name, identifies the value.
     */
    void set(Variable var, Object value);
}
