package kd.isc.iscb.util.flow.core;

/**
 * Lookup goes from the nearest block outward, so an inner variable hides an outer one of the same
 * name.
 */
public interface VariableScope {
    /**
     * Returns null when no variable of that name is visible here.
     */
    Variable find(String name);
}
