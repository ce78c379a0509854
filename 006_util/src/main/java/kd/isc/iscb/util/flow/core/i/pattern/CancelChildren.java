package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.plugin.Condition;

/**
 * When the condition holds, the running children are cancelled; vars names the variables the
 * condition reads.
 */
public final class CancelChildren implements Pattern {
    private final Condition condition;
    private final String[] vars;

    public CancelChildren(Condition condition, String... vars) {
        this.condition = condition;
        // The array is kept, not copied, so later changes to it show here.
        this.vars = vars;
    }
}
