/*
 * Supplies, for a given execution, the flow that a SubFlow node runs.
 */
package kd.isc.iscb.util.flow.core.plugin;

import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;

public interface SubFlowLoader {
    Flow load(Execution e);
}
