/*
 * Base for builders that wrap one model element together with the flow builder that owns them. The
 * attribute, id, title and toString calls forward to the wrapped element. When a flow builder is
 * given, the constructor registers the new builder with it. release detaches the element.
 */
package kd.isc.iscb.util.flow.core.i.builder;

import kd.isc.iscb.util.flow.core.Builder;
import kd.isc.iscb.util.flow.core.i.model.AbstractElement;

public abstract class AbstractBuilder<E extends AbstractElement> implements Builder {
    private E impl;
    private FlowBuilderImpl flowBuilder;

    AbstractBuilder(E impl, FlowBuilderImpl flowBuilder) {
        this.impl = impl;
        this.flowBuilder = flowBuilder;
        if (flowBuilder != null) {
            flowBuilder.register(this);
        }

    }

    public FlowBuilderImpl getFlowBuilder() {
        return this.flowBuilder;
    }

    final E getImpl() {
        return this.impl;
    }

    public final void setAttribute(String key, Object value) {
        this.impl.setAttribute(key, value);
    }

    public final Object getAttribute(String key) {
        return this.impl.getAttribute(key);
    }

    /**
     * After this, each forwarding method dereferences a null impl and throws NullPointerException.
     * getFlowBuilder still works.
     */
    final void release() {
        this.impl = null;
    }

    public final String getId() {
        return this.impl.getId();
    }

    public String getTitle() {
        return this.impl.getTitle();
    }

    public String toString() {
        return this.impl.toString();
    }
}
