package kd.isc.iscb.util.flow.core.i.builder;

import java.util.ArrayList;
import java.util.List;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.BlockBuilder;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.plugin.Condition;
import kd.isc.iscb.util.flow.core.plugin.Listener;

/**
 * Builds one flow: its top-level nodes, flow variables, transitions and listeners. end returns the
 * flow and releases every builder made for it, so the built flow can no longer be changed through
 * them.
 */
public final class FlowBuilderImpl extends AbstractBuilder<FlowImpl> implements BlockBuilder {
    private final List<AbstractBuilder<?>> builders = new ArrayList<AbstractBuilder<?>>();

    public FlowBuilderImpl(String id, String title) {
        // A flow has no enclosing block, so there is no owning flow builder.
        super(new FlowImpl(id, title), null);
    }

    /**
     * end releases the builders collected here in the order they were registered.
     */
    void register(AbstractBuilder<?> builder) {
        builders.add(builder);
    }

    /**
     * Returns the listener's index in the flow.
     */
    public int register(Listener listener) {
        return this.getImpl().addListener(listener);
    }

    public NodeBuilder node(String id, String title) {
        NodeImpl node = new NodeImpl(this.getImpl(), id, title);
        // Creating the NodeImpl adds it to the flow's children and rejects a duplicate id.
        return new NodeBuilderImpl(node, this);
    }

    public VariableBuilder variable(String id, String name, String title, DataType type) {
        // The model takes the title before the name, unlike this method. A second variable with
        // the same name throws.
        VariableImpl var = this.getImpl().addVariable(id, title, name, type);
        return new VariableBuilderImpl(var, this);
    }

    public VariableBuilder getVariable(String name) {
        VariableImpl var = this.getImpl().getVariable(name);
        // Each call wraps the variable in a new builder. Only flow-level variables are searched,
        // not those of nodes.
        return var == null ? null : new VariableBuilderImpl(var, this);
    }

    /**
     * Both nodes must belong to the same block and their builders must not have ended yet; a null
     * condition means the transition is always taken.
     */
    public void transition(String id, NodeBuilder from, NodeBuilder to, Condition condition) {
        // The TransitionImpl attaches itself to both nodes, so it need not be kept. The casts
        // require NodeBuilderImpl instances.
        new TransitionImpl(id, ((NodeBuilderImpl) from).getImpl(), ((NodeBuilderImpl) to).getImpl(), condition);
    }

    public Flow end() {
        FlowImpl flow = this.getImpl();
        // The child builders are released first, then the flow builder itself.
        for (AbstractBuilder<?> builder : builders) {
            builder.release();
        }
        // Cleared so a later end does not release them again.
        builders.clear();
        super.release();
        return flow;
    }
}
