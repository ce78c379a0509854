/*
 * A node of the flow tree, with its parent, children, own variables and start or end markers.
 */
package kd.isc.iscb.util.flow.core;

import java.util.List;

public interface Node extends ProcessElement, VariableScope {
    Node getParent();

    List<? extends Node> getChildren();

    Variable getVariable(String name);

    boolean isStart();

    boolean isEnd();
}
