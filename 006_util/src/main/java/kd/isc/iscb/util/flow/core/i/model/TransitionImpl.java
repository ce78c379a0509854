/*
 * Links a from-node to a to-node and records itself on both ends during construction.
 */
package kd.isc.iscb.util.flow.core.i.model;

import kd.isc.iscb.util.flow.core.plugin.Condition;

/**
 * A transition joins two nodes of the same block; a null condition means it is always taken.
 */
public class TransitionImpl extends AbstractElement {
    private final NodeImpl from;
    private final NodeImpl to;
    private final Condition condition;

    public TransitionImpl(String id, NodeImpl from, NodeImpl to, Condition condition) {
        // AbstractElement still rejects an empty id, and the title is always null.
        super(id, null);
        // Parents are compared by identity, so two top-level nodes share the flow as parent, while
        // a top-level node and a child of another node do not.
        if (from.getParent() != to.getParent()) {
            throw new IllegalArgumentException("连线“" + id + "”的两端节点" + from + "、" + to + "不在同一层级");
        }
        this.from = from;
        this.to = to;
        this.condition = condition;
        from.getOutGoing().add(this);
        to.getInComing().add(this);
    }

    public NodeImpl getFrom() {
        return from;
    }

    public NodeImpl getTo() {
        return to;
    }

    public Condition getCondition() {
        return condition;
    }
}
