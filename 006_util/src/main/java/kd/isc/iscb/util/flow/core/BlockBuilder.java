package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;

/**
 * A block holds child nodes and variables: the flow itself or one of its nodes.
 */
public interface BlockBuilder extends Builder {
    /**
     * The id must differ from those of the block's other child nodes.
     */
    NodeBuilder node(String id, String title);

    /**
     * The name must be unique within the block; a duplicate is rejected.
     */
    VariableBuilder variable(String id, String name, String title, DataType type);

    VariableBuilder getVariable(String name);
}
