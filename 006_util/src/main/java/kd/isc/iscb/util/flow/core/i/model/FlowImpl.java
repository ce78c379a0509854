/*
 * The root node of a flow, which has no parent, plus the listeners registered on it in order.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class FlowImpl extends NodeImpl implements Flow {
    private final List<Listener> listeners = new ArrayList<Listener>();

    public FlowImpl(String id, String title) {
        super(null, id, title);
    }

    /**
     * Returns the index of the listener, which is its position in getListeners().
     */
    public int addListener(Listener listener) {
        // Indices follow insertion order, so the first listener gets 0 and the second gets 1.
        listeners.add(listener);
        return listeners.size() - 1;
    }

    public List<Listener> getListeners() {
        // Callers get a read-only view, and changes go through addListener.
        return Collections.unmodifiableList(listeners);
    }
}
