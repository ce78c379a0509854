/*
 * Runs one flow instance step by step. The constructor makes a root execution for the flow and
 * picks the start node, and prepare fills the input variables. resume then loops: it creates an
 * execution for the current node, runs it, and picks the next node by the first outgoing
 * transition whose condition holds. The state is checked again each round, so suspend or terminate
 * called from a node stops the loop after that node, and a later resume goes on from current.
 * toJson and restore save and rebuild the state, the next node, the execution trail and the flow
 * variables.
 */
package kd.isc.iscb.util.flow.core.i.runtime;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.flow.core.EnactmentService;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.Logger;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.Profile;
import kd.isc.iscb.util.flow.core.i.model.FlowImpl;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.model.TransitionImpl;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;

/**
 * Runs a built flow: from its start node along the transitions (the first whose condition holds),
 * one node execution at a time, until an end node or a node without a way out. Flow variables
 * marked is_input are filled by prepare, those marked is_output make the output.
 */
public class FlowRuntimeImpl implements FlowRuntime {
    private final FlowImpl flow;
    private final String id;
    /**
     * Flow variables live in this execution's values, since its node is the flow; get, set,
     * prepare and the output all go through it.
     */
    private final ExecutionImpl root;
    /** The node executions in order: the root execution's children. */
    private final List<ExecutionImpl> executions;
    private State state = State.Created;
    /**
     * The node to run next; null once an end node has run or no transition matched, which ends the
     * loop.
     */
    private NodeImpl current;
    private Throwable error;
    private Profile profile;
    private Logger.Level level = Logger.Level.INFO;
    /**
     * When set, these names replace the is_input variables as the order that prepare fills.
     */
    private String[] startup;

    public FlowRuntimeImpl(Flow flow, String id) {
        this.flow = (FlowImpl) flow;
        this.id = id;
        this.root = new ExecutionImpl(this, null, this.flow, id, null);
        this.executions = root.getChildren();
        // A flow with no start node throws here, so no runtime can be built for it.
        this.current = findStart();
    }

    /**
     * A node flagged as start wins; otherwise the first child without incoming transitions is
     * taken.
     */
    private NodeImpl findStart() {
        for (NodeImpl n : flow.getChildren()) {
            if (n.isStart()) {
                return n;
            }
        }
        for (NodeImpl n : flow.getChildren()) {
            if (n.getInComing().isEmpty()) {
                return n;
            }
        }
        throw new IscBizException("流程" + flow + "没有开始节点");
    }

    public State getState() {
        return state;
    }

    public String getId() {
        return id;
    }

    public Flow getFlow() {
        return flow;
    }

    public boolean isClosed() {
        return state == State.Closed || state == State.Terminated;
    }

    public boolean isInterrupted() {
        return state == State.Terminated;
    }

    public boolean isStarted() {
        return state != State.Created;
    }

    public boolean isRunning() {
        return state == State.Running;
    }

    public boolean isSuspended() {
        return state == State.Suspended;
    }

    public boolean isTerminated() {
        return state == State.Terminated;
    }

    public Object get(String name) {
        return root.get(name);
    }

    public boolean set(String name, Object value) {
        return root.set(name, value);
    }

    public void execute(Object... args) {
        prepare(args);
        resume();
    }

    /**
     * The parameters fill the startup variables, or else the flow's input variables, in order.
     */
    public void prepare(Object[] params) {
        List<String> names = new ArrayList<String>();
        if (startup != null) {
            for (String s : startup) {
                names.add(s);
            }
        } else {
            for (VariableImpl v : flow.getVariables()) {
                if (D.x(v.getAttribute("is_input"))) {
                    names.add(v.getName());
                }
            }
        }
        // Stops at the shorter list: names [a, b] with params [1, 2, 3] set a=1 and b=2 and drop
        // 3; a name the root cannot resolve is skipped.
        for (int i = 0; params != null && i < params.length && i < names.size(); i++) {
            root.set(names.get(i), params[i]);
        }
    }

    public void setStartup(String... vars) {
        this.startup = vars;
    }

    public void signal(String signalName) {
        // The signal name is not used; only a Waiting instance resumes.
        if (state == State.Waiting) {
            resume();
        }
    }

    public boolean prepare(String place, Object obj) {
        // False once started, or when the root finds no variable of that name.
        return !isStarted() && root.set(place, obj);
    }

    public boolean inject(String place, Object obj) {
        return !isClosed() && root.set(place, obj);
    }

    public void resume() {
        // A nested resume while running, or any resume after closing, does nothing.
        if (isClosed() || state == State.Running) {
            return;
        }
        state = State.Running;
        try {
            while (current != null && state == State.Running) {
                ExecutionImpl last = getLastExecution();
                TransitionImpl via = null;
                if (last != null) {
                    // If several outgoing transitions of the previous node lead to current, the
                    // last one in the list is recorded.
                    for (TransitionImpl t : last.getDefine().getOutGoing()) {
                        if (t.getTo() == current) {
                            via = t;
                        }
                    }
                }
                // Ids count up from 1 after the instance id: instance f1 that already has two
                // executions names the third f1-3.
                ExecutionImpl e = add(current, id + "-" + (executions.size() + 1), via == null ? null : via.getId());
                // Tags this thread's current trace item, if one exists, with the execution id.
                TraceItem item = TraceManager.current();
                if (item != null) {
                    item.setTag(e.getId());
                }
                e.run(true);
                // An end node finishes the run even if it has outgoing transitions.
                current = current.isEnd() ? null : next(e);
            }
            // A suspended or terminated state set during the loop is kept.
            if (state == State.Running) {
                state = State.Closed;
            }
        } catch (RuntimeException | Error t) {
            // The error is kept for getError and toJson, and the closed state stops any later
            // resume.
            error = t;
            state = State.Closed;
            throw t;
        }
    }

    private ExecutionImpl add(NodeImpl node, String executionId, String transitionId) {
        // Built before executions.add, so getLastExecution still returns the previous execution as
        // prior; the parent is always the root.
        ExecutionImpl e = new ExecutionImpl(this, root, node, executionId, getLastExecution());
        e.setTransitionId(transitionId);
        executions.add(e);
        return e;
    }

    private NodeImpl next(ExecutionImpl e) {
        for (TransitionImpl t : e.getDefine().getOutGoing()) {
            // A transition without a condition always matches, so its place in the list decides
            // whether later ones are ever tested.
            if (t.getCondition() == null || t.getCondition().test(e)) {
                return t.getTo();
            }
        }
        return null;
    }

    public List<?> getOutput() {
        List<Object> out = new ArrayList<Object>();
        for (VariableImpl v : flow.getVariables()) {
            if (D.x(v.getAttribute("is_output"))) {
                // Values follow the order of the flow's variables; a variable never set yields its
                // default.
                out.add(root.get(v));
            }
        }
        return out;
    }

    public Execution getExecution(String id) {
        if (root.getId().equals(id)) {
            return root;
        }
        for (ExecutionImpl e : executions) {
            if (e.getId().equals(id)) {
                return e;
            }
        }
        return null;
    }

    public void setProfile(Profile profile) {
        this.profile = profile;
    }

    public Profile getProfile() {
        return profile;
    }

    public int getCounter() {
        return executions.size();
    }

    public void terminate() {
        if (!isClosed()) {
            state = State.Terminated;
        }
    }

    public void suspend() {
        if (!isClosed()) {
            state = State.Suspended;
        }
    }

    /**
     * Keeps any earlier error, and closes the instance even when it was terminated or suspended.
     */
    public void failed() {
        if (error == null) {
            error = new IscBizException("流程实例" + id + "被置为失败");
        }
        state = State.Closed;
    }

    public EnactmentService getService() {
        return null;
    }

    public Execution getRootExecution() {
        return root;
    }

    /**
     * The state, the node to run next, the flow variables and the error message: what restore
     * takes back.
     */
    public Map<String, Object> toJson() {
        Map<String, Object> json = new LinkedHashMap<String, Object>();
        json.put("state", state.name());
        json.put("current", current == null ? null : current.getId());
        Map<String, Object> vars = new LinkedHashMap<String, Object>();
        for (VariableImpl v : flow.getVariables()) {
            vars.put(v.getName(), root.get(v));
        }
        json.put("variables", vars);
        List<Map<String, Object>> trail = new ArrayList<Map<String, Object>>();
        for (ExecutionImpl e : executions) {
            Map<String, Object> m = new LinkedHashMap<String, Object>();
            m.put("id", e.getId());
            m.put("node", e.getDefine().getId());
            m.put("transition", e.getTransitionId());
            trail.add(m);
        }
        json.put("executions", trail);
        // Only the message is kept; restore wraps it in a new IscBizException, so the exception
        // type and stack are lost.
        json.put("error", error == null ? null : error.getMessage());
        return json;
    }

    @SuppressWarnings("unchecked")
    public void restore(Map<String, Object> json) {
        // Rebuilds from toJson output; the executions are appended after any already present, and
        // each takes the one before as prior.
        state = State.valueOf(D.s(json.get("state")));
        // An id that is null or matches no child node gives null, so resume has nothing left to
        // run.
        current = node(D.s(json.get("current")));
        for (Map<String, Object> e : (List<Map<String, Object>>) json.get("executions")) {
            // run(false) marks each execution started and closed without calling its applications.
            add(node(D.s(e.get("node"))), D.s(e.get("id")), D.s(e.get("transition"))).run(false);
        }
        Map<String, Object> vars = (Map<String, Object>) json.get("variables");
        for (Map.Entry<String, Object> e : vars.entrySet()) {
            // Values are set by name through the root; names it cannot resolve are skipped.
            root.set(e.getKey(), e.getValue());
        }
        String err = D.s(json.get("error"));
        error = err == null ? null : new IscBizException(err);
    }

    private NodeImpl node(String nodeId) {
        for (NodeImpl n : flow.getChildren()) {
            if (n.getId().equals(nodeId)) {
                return n;
            }
        }
        return null;
    }

    public Throwable getError() {
        return error;
    }

    public ExecutionImpl getLastExecution() {
        return executions.isEmpty() ? null : executions.get(executions.size() - 1);
    }

    public List<Execution> findExecution(Node node) {
        List<Execution> list = new ArrayList<Execution>();
        for (ExecutionImpl e : executions) {
            if (e.getDefine() == node) {
                list.add(e);
            }
        }
        return list;
    }

    public void setLoggerLevel(Logger.Level level) {
        this.level = level;
    }

    public Logger.Level getLoggerLevel() {
        return level;
    }

    public boolean queueIsEmpty() {
        // False from creation, because the constructor sets the start node, until an end node runs
        // or no transition matches.
        return current == null;
    }
}
