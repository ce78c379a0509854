/*
 * Holds one run of a node, or of the flow itself for the root, with its lifecycle flags, its links
 * to parent, prior execution and children, and the values of the variables it owns. Reads and
 * writes by variable walk up the parent chain to the execution whose node declares that exact
 * variable, so a node execution stores flow variables in the root. run drives the node's Biz
 * applications and their callbacks, then marks the execution done.
 */
package kd.isc.iscb.util.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.flow.core.DataArea;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.i.pattern.Biz;

/**
 * One execution of a node (the root execution runs the flow itself). A variable's value lives in
 * the execution of the node that declares it.
 */
public class ExecutionImpl implements Execution {
    private final FlowRuntimeImpl runtime;
    private final ExecutionImpl parent;
    private final NodeImpl define;
    private final String id;
    private final ExecutionImpl prior;
    /**
     * For the root this list is the runtime's execution trail: the runtime appends every node
     * execution to it, and getChildren hands out the same list.
     */
    private final List<ExecutionImpl> children = new ArrayList<ExecutionImpl>();
    private final Map<Variable, Object> values = new HashMap<Variable, Object>();
    /**
     * View on this execution's own map only, with no owner lookup and no default, so a variable
     * never set here reads null.
     */
    private final DataArea memory = new DataArea() {
        public Object get(Variable var) {
            return values.get(var);
        }

        public void set(Variable var, Object value) {
            values.put(var, value);
        }
    };
    private String transitionId;
    private boolean started;
    private boolean appStarted;
    private boolean bizCompleted;
    private boolean bizIgnored;
    private boolean halted;
    private boolean closed;

    /**
     * The runtime passes its previous last execution as prior, so prior is null for the first node
     * execution and for the root.
     */
    ExecutionImpl(FlowRuntimeImpl runtime, ExecutionImpl parent, NodeImpl define, String id, ExecutionImpl prior) {
        this.runtime = runtime;
        this.parent = parent;
        this.define = define;
        this.id = id;
        this.prior = prior;
    }

    /**
     * Invokes the applications of the node's Biz patterns (unless ignored) and their callbacks;
     * without invoke it only marks a restored execution as run.
     */
    void run(boolean invoke) {
        started = true;
        for (Pattern p : define.getPatterns()) {
            // The flags are checked anew for each Biz pattern, so an application that calls stop
            // or ignoreBiz keeps the later ones from running; invoke false, as restore uses it,
            // runs none.
            if (invoke && p instanceof Biz && !bizIgnored && !halted) {
                appStarted = true;
                ((Biz) p).getApplication().invoke(this);
                // An exception from the application or the callback leaves run here, with
                // bizCompleted and closed still false.
                if (((Biz) p).getCallback() != null) {
                    ((Biz) p).getCallback().complete(this);
                }
            }
        }
        bizCompleted = true;
        closed = true;
    }

    void setTransitionId(String transitionId) {
        this.transitionId = transitionId;
    }

    public String getId() {
        return id;
    }

    public NodeImpl getDefine() {
        return define;
    }

    public FlowRuntime getRuntime() {
        return runtime;
    }

    public Execution getParent() {
        return parent;
    }

    public List<ExecutionImpl> getChildren() {
        return children;
    }

    public String getPriorId() {
        return prior == null ? null : prior.getId();
    }

    public String getPriorNodeId() {
        return prior == null ? null : prior.getDefine().getId();
    }

    public String getTransitionId() {
        return transitionId;
    }

    private ExecutionImpl owner(Variable var) {
        for (ExecutionImpl e = this; e != null; e = e.parent) {
            // Matches by identity, so a same-named Variable that this node does not declare is
            // passed over. Example: a node does not declare a flow variable, so the walk reaches
            // the root, whose node is the flow.
            if (e.define.getVariable(var.getName()) == var) {
                return e;
            }
        }
        throw new IllegalArgumentException("变量“" + var.getName() + "”不在节点" + define + "的作用域中");
    }

    public Object get(String name) {
        Variable var = find(name);
        return var == null ? null : get(var);
    }

    public Object get(Variable variable) {
        ExecutionImpl e = owner(variable);
        // containsKey separates a variable never set, which yields its default, from a cleared
        // one, which yields the stored null.
        return e.values.containsKey(variable) ? e.values.get(variable) : variable.getDefaultValue();
    }

    public void reset(Variable var) {
        owner(var).values.put(var, var.getDefaultValue());
    }

    public void reset(String varName) {
        // Unknown names are ignored here and in clear, while set by name reports them by returning
        // false.
        Variable var = find(varName);
        if (var != null) {
            reset(var);
        }
    }

    public void clear(Variable variable) {
        owner(variable).values.put(variable, null);
    }

    public void clear(String name) {
        Variable var = find(name);
        if (var != null) {
            clear(var);
        }
    }

    public boolean set(String name, Object value) {
        Variable var = find(name);
        if (var == null) {
            return false;
        }
        set(var, value);
        return true;
    }

    public void set(Variable var, Object value) {
        owner(var).values.put(var, value);
    }

    public Variable find(String name) {
        return define.find(name);
    }

    public DataArea getMemory() {
        return memory;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isBeforePartiallyCompleted() {
        // True only while run is under way and before completeBiz, since run sets bizCompleted at
        // its end.
        return started && !bizCompleted;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isAppStarted() {
        return appStarted;
    }

    /**
     * Acts on the whole flow instance, not just this execution; suspend and resume do the same.
     */
    public void terminate() {
        runtime.terminate();
    }

    public void suspend() {
        runtime.suspend();
    }

    public void resume() {
        runtime.resume();
    }

    public boolean isInterrupted() {
        return runtime.isInterrupted();
    }

    public boolean isHalted() {
        return halted;
    }

    public void ignoreBiz() {
        bizIgnored = true;
    }

    public void completeBiz() {
        bizCompleted = true;
    }

    public void stop() {
        // Only sets the flag that run checks before each Biz pattern.
        halted = true;
    }
}
