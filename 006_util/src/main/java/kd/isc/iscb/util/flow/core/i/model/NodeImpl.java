/*
 * Models one node of the flow tree: its children, its variables, the patterns and commands
 * attached to it, and the transitions entering and leaving it. Construction links a node into its
 * parent's child list, and TransitionImpl fills the incoming and outgoing lists. Variable lookup
 * walks from a node up through its ancestors to the root FlowImpl, which has no parent.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Node;
import kd.isc.iscb.util.flow.core.Variable;
import kd.isc.iscb.util.flow.core.i.c.Command;
import kd.isc.iscb.util.flow.core.plugin.NodeExecutionSync;

public class NodeImpl extends AbstractElement implements Node {
    private final NodeImpl parent;
    private final List<NodeImpl> children = new ArrayList<NodeImpl>();
    /**
     * A LinkedHashMap keeps the variables in declaration order for getVariables.
     */
    private final Map<String, VariableImpl> variables = new LinkedHashMap<String, VariableImpl>();
    private final List<Pattern> patterns = new ArrayList<Pattern>();
    private final List<Command> commands = new ArrayList<Command>();
    private final List<TransitionImpl> inComing = new ArrayList<TransitionImpl>();
    private final List<TransitionImpl> outGoing = new ArrayList<TransitionImpl>();
    private NodeExecutionSync synchronizer;
    private boolean start;
    private boolean end;

    /**
     * A node with a parent joins the parent's children; ids are unique among siblings.
     */
    public NodeImpl(NodeImpl parent, String id, String title) {
        super(id, title);
        this.parent = parent;
        if (parent != null) {
            // Only siblings are scanned, so a second child with id a under the same parent fails,
            // while the same id under another parent is accepted.
            for (NodeImpl n : parent.children) {
                if (n.getId().equals(id)) {
                    throw new IllegalArgumentException("节点" + parent + "下已有编码为“" + id + "”的子节点");
                }
            }
            // Because registration happens in the constructor, a node is among its parent's
            // children as soon as it is created.
            parent.children.add(this);
        }
    }

    public NodeImpl getParent() {
        return parent;
    }

    public List<NodeImpl> getChildren() {
        return children;
    }

    /**
     * Variable names are unique within a node; a node's variable hides one of the same name in an
     * enclosing block.
     */
    public VariableImpl addVariable(String id, String title, String name, DataType type) {
        // Duplicate names fail, while ids are not checked, since the map is keyed by name.
        if (variables.containsKey(name)) {
            throw new IllegalArgumentException("节点" + this + "中已有名为“" + name + "”的变量");
        }
        VariableImpl var = new VariableImpl(id, title, name, type);
        variables.put(name, var);
        return var;
    }

    public VariableImpl getVariable(String name) {
        return variables.get(name);
    }

    public Collection<VariableImpl> getVariables() {
        return variables.values();
    }

    public Variable find(String name) {
        VariableImpl var = variables.get(name);
        // Local variables win first, then the parent chain is searched, and null comes back if
        // even the root lacks the name. If x is declared on both the flow and node A, lookups from
        // A or its children resolve to A's x.
        return var != null || parent == null ? var : parent.find(name);
    }

    public void addPattern(Pattern pattern) {
        // The check relies on equals, so adding a singleton pattern twice keeps only one entry.
        if (!patterns.contains(pattern)) {
            patterns.add(pattern);
        }
    }

    public boolean exists(Pattern pattern) {
        return patterns.contains(pattern);
    }

    public List<Pattern> getPatterns() {
        return patterns;
    }

    public void insert(Command command) {
        // Commands keep insertion order, and duplicates are allowed.
        commands.add(command);
    }

    public List<Command> getCommands() {
        return commands;
    }

    public List<TransitionImpl> getInComing() {
        return inComing;
    }

    public List<TransitionImpl> getOutGoing() {
        return outGoing;
    }

    public void setSynchronizer(NodeExecutionSync synchronizer) {
        this.synchronizer = synchronizer;
    }

    public boolean isStart() {
        return start;
    }

    public void setStart(boolean start) {
        this.start = start;
    }

    public boolean isEnd() {
        return end;
    }

    public void setEnd(boolean end) {
        this.end = end;
    }
}
