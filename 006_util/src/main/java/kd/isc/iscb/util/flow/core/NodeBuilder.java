/*
 * Declares the fluent interface for configuring one flow node while a flow is built. It attaches
 * business work and callbacks, split and merge routing patterns, multi-instance and sub-flow
 * calls, listeners and raw commands, and start or end marks. It also queries the node's incoming
 * links, outgoing links and children.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;
import kd.isc.iscb.util.flow.core.plugin.Condition;
import kd.isc.iscb.util.flow.core.plugin.Listener;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

public interface NodeBuilder extends BlockBuilder {
    void biz(Application app);

    void biz(Application app, Callback callback);

    void setSynchronizer(NodeExecutionSync synchronizer);

    void andSplit();

    void andMerge();

    void multiChoice();

    boolean exists(Pattern pattern);

    void smartMerge();

    void xorMerge();

    void exaMerge();

    void childrenMultiInstance(String splitVar, String[] params, String[] returns);

    void deferredChoice();

    void cancelChildren(Condition when, String... vars);

    void exitExclusive();

    void listener(Event event, Listener listener);

    void call(SubFlowLoader loader, String[] params, String[] returns);

    void asStart();

    void asEnd();

    Application getApplication();

    Callback getCallback();

    /**
     * Finishes the node and returns the built Node. In NodeBuilderImpl the builder then drops its
     * element, so any later call that reaches the element throws NullPointerException.
     */
    Node end();

    boolean isEnd();

    boolean isStart();

    boolean hasInComings();

    boolean hasOutGoings();

    int outGoingsCount();

    int inComingsCount();

    void insertCommand(Command command);

    NodeBuilder[] children();
}
