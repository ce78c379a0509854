/*
 * Exposes one VariableImpl through the VariableBuilder interface, forwarding each call to the
 * variable returned by getImpl.
 */
package kd.isc.iscb.util.flow.core.i.builder;

import kd.isc.iscb.util.dt.DataType;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.i.model.VariableImpl;

public final class VariableBuilderImpl extends AbstractBuilder<VariableImpl> implements VariableBuilder {

    /**
     * The constructor is package-private, so code outside the package gets these builders from
     * FlowBuilderImpl.variable or getVariable.
     */
    VariableBuilderImpl(VariableImpl impl, FlowBuilderImpl flowBuilder) {
        super(impl, flowBuilder);
    }

    public String getName() {
        return this.getImpl().getName();
    }

    public DataType getType() {
        return this.getImpl().getType();
    }

    public void setDefaultValue(Object value) {
        this.getImpl().setDefaultValue(value);
    }
}
