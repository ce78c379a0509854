/*
 * A flow variable, with its name, value type and default value.
 */
package kd.isc.iscb.util.flow.core;

import kd.isc.iscb.util.dt.DataType;

public interface Variable extends ProcessElement {
    String getName();

    DataType getType();

    Object getDefaultValue();
}
