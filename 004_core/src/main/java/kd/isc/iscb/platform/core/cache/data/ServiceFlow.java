package kd.isc.iscb.platform.core.cache.data;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;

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
        // Cached per account by number, so released_id stays as it was when loaded until the
        // account's cache is cleared.
        return CacheableObjectManager.get("isc_service_flow/" + number, () -> {
            DynamicObject flow = BusinessDataServiceHelper.loadSingle("isc_service_flow", "*",
                    new QFilter[] { new QFilter("number", "=", number) });
            // A released_id of 0 means the flow has no released version.
            return flow == null ? null : new ServiceFlow(flow, flow.getLong("released_id"));
        });
    }

    public DynamicObject getFlow() {
        return flow;
    }

    public long getReleasedFlowId() {
        return releasedFlowId;
    }
}
