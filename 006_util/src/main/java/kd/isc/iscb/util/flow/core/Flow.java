package kd.isc.iscb.util.flow.core;

import java.util.List;

import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * A flow is the outermost block: its children are the top-level nodes, and the listeners are kept
 * in the order they were registered, so a listener's index is its position here.
 */
public interface Flow extends Node {
    /**
     * A read-only view; listeners are added only through the flow.
     */
    List<Listener> getListeners();
}
