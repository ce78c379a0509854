package kd.isc.iscb.util.flow.core;

/**
 * Settings a flow runtime runs with.
 */
public interface Profile {
}
