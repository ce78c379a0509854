package kd.isc.iscb.platform.core.sf.runtime;

/**
 * State of a service flow process instance (isc_sf_proc_inst).
 */
public enum ProcessState {
    /**
     * Stored by name in STATE, so renaming a constant strands saved instances.
     */
    Created, Running, Waiting, Suspended, Complete, Failed, Terminated
}
