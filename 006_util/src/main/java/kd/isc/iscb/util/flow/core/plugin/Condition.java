/*
 * Tests an execution; the runtime takes the first outgoing transition whose condition is absent or
 * returns true.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;

public interface Condition {
    boolean test(Execution e);
}
