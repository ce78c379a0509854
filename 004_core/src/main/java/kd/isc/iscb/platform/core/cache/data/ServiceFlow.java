package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A cached service flow (isc_service_flow) with the id of its released version.
 */
public class ServiceFlow {
    private final DynamicObject flow;
    private final long releasedFlowId;

    public ServiceFlow(DynamicObject flow, long releasedFlowId) {
        this.flow = flow;
        this.releasedFlowId = releasedFlowId;
    }

    /**
     * The flow with this number, or null when there is none.
     */
    public static ServiceFlow getSchema(String number) {
        throw new UnsupportedOperationException("[flows]");
    }

    public DynamicObject getFlow() {
        return flow;
    }

    public long getReleasedFlowId() {
        return releasedFlowId;
    }
}
