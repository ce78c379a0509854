/*
 * Configures one NodeImpl while a flow is built, and each setting is applied straight to the
 * wrapped element. Routing behaviour is added as Pattern objects through addPattern. Listeners and
 * raw commands are inserted as commands. Child nodes and variables are created on the element and
 * returned wrapped in fresh builders that share the same FlowBuilderImpl. end hands back the
 * finished node and releases the element.
 */
package kd.isc.iscb.util.flow.core.i.builder;

import java.util.List;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.c.app.InvokeListener;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.flow.core.i.pattern.Biz;
import kd.isc.iscb.util.flow.core.i.pattern.CancelChildren;
import kd.isc.iscb.util.flow.core.i.pattern.ChildrenMultiInstance;
import kd.isc.iscb.util.flow.core.i.pattern.DeferredChoice;
import kd.isc.iscb.util.flow.core.i.pattern.ExecuteInAdvance;
import kd.isc.iscb.util.flow.core.i.pattern.ExitExclusive;
import kd.isc.iscb.util.flow.core.i.pattern.MultiChoice;
import kd.isc.iscb.util.flow.core.i.pattern.ParallelSplit;
import kd.isc.iscb.util.flow.core.i.pattern.SmartMerge;
import kd.isc.iscb.util.flow.core.i.pattern.SubFlow;
import kd.isc.iscb.util.flow.core.i.pattern.SyncMerge;
import kd.isc.iscb.util.flow.core.i.pattern.XorMerge;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Condition;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

public final class NodeBuilderImpl extends AbstractBuilder<NodeImpl> implements NodeBuilder {
    /**
     * Held only so getApplication and getCallback can return what biz last set. The Biz pattern
     * gets its own copy of both.
     */
    private Application app;
    private Callback callback;

    NodeBuilderImpl(NodeImpl impl, FlowBuilderImpl flowBuilder) {
        super(impl, flowBuilder);
    }

    /**
     * Builds a NodeImpl from this node's element plus the id and title. It then wraps that node in
     * a new builder on the same flow builder, whose constructor registers it.
     */
    public NodeBuilder node(String id, String title) {
        NodeImpl node = new NodeImpl(this.getImpl(), id, title);
        return new NodeBuilderImpl(node, this.getFlowBuilder());
    }

    public VariableBuilder variable(String id, String name, String title, DataType type) {
        NodeImpl node = this.getImpl();
        // addVariable takes title before name, the reverse of this method's parameter order.
        VariableImpl var = node.addVariable(id, title, name, type);
        return new VariableBuilderImpl(var, this.getFlowBuilder());
    }

    /**
     * Looks in this node's variables first and falls back to the flow-level variables. Returns
     * null when neither has the name. Otherwise each call returns a new builder wrapping the found
     * variable.
     */
    public VariableBuilder getVariable(String name) {
        NodeImpl node = this.getImpl();
        VariableImpl var = node.getVariable(name);
        if (var == null) {
            var = this.getFlowBuilder().getImpl().getVariable(name);
        }

        return var == null ? null : new VariableBuilderImpl(var, this.getFlowBuilder());
    }

    public boolean isEnd() {
        return this.getImpl().isEnd();
    }

    public boolean isStart() {
        return this.getImpl().isStart();
    }

    public boolean hasInComings() {
        return this.getImpl().getInComing().size() > 0;
    }

    public int inComingsCount() {
        return this.getImpl().getInComing().size();
    }

    public boolean hasOutGoings() {
        return this.getImpl().getOutGoing().size() > 0;
    }

    public int outGoingsCount() {
        return this.getImpl().getOutGoing().size();
    }

    public void biz(Application app) {
        this.biz(app, null);
    }

    /**
     * Every call passes a new Biz pattern to addPattern, while the two fields keep only the latest
     * app and callback. The one-argument form passes a null callback.
     */
    public void biz(Application app, Callback callback) {
        this.getImpl().addPattern(new Biz(app, callback));
        this.app = app;
        this.callback = callback;
    }

    public void setSynchronizer(NodeExecutionSync synchronizer) {
        this.getImpl().setSynchronizer(synchronizer);
    }

    public boolean exists(Pattern pattern) {
        return this.getImpl().exists(pattern);
    }

    /**
     * Patterns with no settings use shared PATTERN constants. The parameterised ones
     * (multi-instance, cancel, sub-flow, biz) create a new pattern per call.
     */
    public void andSplit() {
        this.getImpl().addPattern(ParallelSplit.PATTERN);
    }

    public void multiChoice() {
        this.getImpl().addPattern(MultiChoice.PATTERN);
    }

    public void deferredChoice() {
        this.getImpl().addPattern(DeferredChoice.PATTERN);
    }

    public void childrenMultiInstance(String splitVar, String[] params, String[] returns) {
        NodeImpl node = this.getImpl();
        // Unlike the other patterns, this one also receives the node element itself, along with
        // the split variable and the parameter and return name lists.
        Pattern pattern = new ChildrenMultiInstance(node, splitVar, params, returns);
        node.addPattern(pattern);
    }

    public void cancelChildren(Condition cond, String... cancelChildren) {
        Pattern pattern = new CancelChildren(cond, cancelChildren);
        this.getImpl().addPattern(pattern);
    }

    public void exitExclusive() {
        this.getImpl().addPattern(ExitExclusive.PATTERN);
    }

    public void andMerge() {
        this.getImpl().addPattern(SyncMerge.PATTERN);
    }

    public void smartMerge() {
        this.getImpl().addPattern(SmartMerge.PATTERN);
    }

    public void exaMerge() {
        this.getImpl().addPattern(ExecuteInAdvance.PATTERN);
    }

    public void xorMerge() {
        this.getImpl().addPattern(XorMerge.PATTERN);
    }

    public void listener(Event event, Listener listener) {
        // register gives the listener's index in the flow builder. Worked example: event address
        // 100 and index 2 give label 250102. The InvokeListener carrying that label is then
        // inserted into the node.
        int index = this.getFlowBuilder().register(listener);
        // listener labels are offset by 250000 from the event address
        int label = event.getAddress() + index + 250000;
        Command command = new InvokeListener(label, listener);
        this.getImpl().insert(command);
    }

    public void call(SubFlowLoader loader, String[] params, String[] returns) {
        Pattern pattern = new SubFlow(loader, params, returns);
        this.getImpl().addPattern(pattern);
    }

    public void asEnd() {
        this.getImpl().setEnd(true);
    }

    public void asStart() {
        this.getImpl().setStart(true);
    }

    public Application getApplication() {
        return this.app;
    }

    public Callback getCallback() {
        return this.callback;
    }

    /**
     * Grabs the element before release clears it. Only getApplication and getCallback stay usable
     * on this builder afterwards.
     */
    public Node end() {
        Node node = this.getImpl();
        super.release();
        return node;
    }

    /**
     * Makes new builders, one per child in list order, on each call, and each one registers with
     * the flow builder. index starts at -1 and is incremented before use, so the first child fills
     * slot 0. With no children the result is an empty array.
     */
    public NodeBuilder[] children() {
        List<NodeImpl> list = this.getImpl().getChildren();
        NodeBuilder[] nodes = new NodeBuilder[list.size()];
        int index = -1;

        for (NodeImpl n : list) {
            ++index;
            nodes[index] = new NodeBuilderImpl(n, this.getFlowBuilder());
        }

        return nodes;
    }

    /**
     * Inserts the command as given, with no label computed as in listener.
     */
    public void insertCommand(Command command) {
        this.getImpl().insert(command);
    }
}
