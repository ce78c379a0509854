/*
 * A named, typed flow variable with a mutable default value, which NodeImpl.addVariable keys by
 * its name.
 */
package kd.isc.iscb.util.flow.core.i.model;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.Variable;

public class VariableImpl extends AbstractElement implements Variable {
    private final String name;
    private final DataType type;
    private Object defaultValue;

    public VariableImpl(String id, String title, String name, DataType type) {
        super(id, title);
        // The name is checked here as well as the id, so both must be non-empty.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("变量“" + title + "”的名称不能为空");
        }
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public DataType getType() {
        return type;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        // The default is stored as given, without narrowing it through the type.
        this.defaultValue = defaultValue;
    }
}
