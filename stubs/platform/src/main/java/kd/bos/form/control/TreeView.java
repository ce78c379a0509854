// Stand-in of the host platform's API: a tree: its nodes as the client shows them, and the listeners of clicks and expansions.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;

public class TreeView extends Control {

    private final Map<String, TreeNode> nodes = new LinkedHashMap<>();
    private final List<TreeNodeClickListener> clickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> queryListeners = new ArrayList<>();
    private boolean multi;
    private boolean rootVisible;
    private String focus;

    public void addTreeNodeClickListener(TreeNodeClickListener l) {
        clickListeners.add(l);
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener l) {
        queryListeners.add(l);
    }

    public void deleteAllNodes() {
        nodes.clear();
    }

    public void setMulti(boolean multi) {
        this.multi = multi;
    }

    public void setRootVisible(boolean rootVisible) {
        this.rootVisible = rootVisible;
    }

    public void addNode(TreeNode node) {
        nodes.put(node.getId(), node);
        show();
    }

    public void addNodes(List<TreeNode> list) {
        for (TreeNode n : list) {
            nodes.put(n.getId(), n);
        }
        show();
    }

    public void focusNode(TreeNode node) {
        focus = node.getId();
    }

    public void expand(String nodeId) {
        if (nodes.containsKey(nodeId)) {
            nodes.get(nodeId).setExpend(true);
        }
    }

    /** A person expands a node: one whose children are not yet known asks the query listeners for them. */
    public void query(String nodeId) {
        expand(nodeId);
        if (!hasChildren(nodeId)) {
            for (TreeNodeQueryListener l : queryListeners) {
                l.queryTreeNodeChildren(new TreeNodeEvent(this, nodeId));
            }
        }
    }

    public void click(String nodeId) {
        focus = nodeId;
        for (TreeNodeClickListener l : clickListeners) {
            l.treeNodeClick(new TreeNodeEvent(this, nodeId));
        }
    }

    private boolean hasChildren(String nodeId) {
        return nodes.values().stream().anyMatch(n -> nodeId.equals(n.getParentid()));
    }

    /**
     * Unlike the platform's tree, which sends its nodes to the client, this stub only writes a
     * text outline of them to the form's record; setMulti and setRootVisible change nothing but
     * that outline's heading.
     */
    private void show() {
        StringBuilder sb = new StringBuilder(multi ? "（多选）" : "").append(rootVisible ? "" : "（根隐藏）");
        for (TreeNode n : nodes.values()) {
            sb.append("\n    ").append(n.getId().equals(focus) ? "* " : "").append(n.getId()).append(" ").append(n.getText())
                    .append(n.getChildren() != null && !hasChildren(n.getId()) ? " [+]" : "");
        }
        show(sb.toString());
    }
}
