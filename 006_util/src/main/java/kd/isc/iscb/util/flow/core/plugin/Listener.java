/*
 * Gets an execution through its single handle method.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

public interface Listener {
    void handle(Execution e);
}
