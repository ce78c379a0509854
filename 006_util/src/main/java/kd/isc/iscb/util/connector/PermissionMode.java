package kd.isc.iscb.util.connector;

/**
 * How the hub checks a remote call: ALL lets every metadata through, PERMIT only those with a
 * permit in T_ISC_HUB_PERMIT.
 */
public enum PermissionMode {
    ALL, PERMIT
}
