/*
 * Builder view of a variable, through which only the default value can be set.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;

public interface VariableBuilder extends Builder {
    String getName();

    DataType getType();

    void setDefaultValue(Object value);
}
