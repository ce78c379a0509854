package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;

/**
 * The children of the node run once per item of the split variable; params are passed into each
 * instance and returns are copied back.
 */
public final class ChildrenMultiInstance implements Pattern {
    private final NodeImpl node;
    private final String splitVar;
    private final String[] params;
    private final String[] returns;

    public ChildrenMultiInstance(NodeImpl node, String splitVar, String[] params, String[] returns) {
        // Null or empty is rejected at once; node, params and returns are not checked and may be
        // null.
        if (splitVar == null || splitVar.isEmpty()) {
            throw new IllegalArgumentException("节点" + node + "的多实例拆分变量不能为空");
        }
        this.node = node;
        this.splitVar = splitVar;
        this.params = params;
        this.returns = returns;
    }

    public String getSplitVar() {
        return splitVar;
    }
}
