// Stand-in of the host platform's API: a node of a tree; a node with a (possibly empty) list of children can be expanded.
package kd.bos.entity.tree;

import java.util.List;

public class TreeNode {

    private final String parentid;
    private final String id;
    private final String text;
    private boolean expend;
    private List<TreeNode> children;
    private Object data;

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public String getParentid() {
        return parentid;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public void setExpend(boolean expend) {
        this.expend = expend;
    }

    public List<TreeNode> getChildren() {
        return children;
    }

    public void setChildren(List<TreeNode> children) {
        this.children = children;
    }

    public void addChildren(List<TreeNode> nodes) {
        children.addAll(nodes);
    }

    public void setData(Object data) {
        this.data = data;
    }
}
