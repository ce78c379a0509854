package kd.isc.iscb.platform.core.debug;

/**
 * Its class loader serves the script editor's resources.
 */
public final class ScriptDebugCoordinator {
}
