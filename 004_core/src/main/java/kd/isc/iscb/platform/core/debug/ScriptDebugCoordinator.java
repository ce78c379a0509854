package kd.isc.iscb.platform.core.debug;

/**
 * Coordinates script debugging sessions; its class loader also serves the script editor's
 * resources.
 */
public final class ScriptDebugCoordinator {
}
