package kd.isc.iscb.util.flow.core;

/**
 * Marks the objects of a running flow that hold named properties.
 */
public interface PropertyContainer {
}
