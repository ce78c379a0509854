package kd.isc.iscb.platform.core.sf;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Releases a service flow definition: its current design becomes the released version that runs.
 */
public class ServiceFlowReleaser implements Const {
    /**
     * Checks the definition by building its flow, then saves it as a new released version and marks
     * the flow released with that version's id.
     */
    public static void releaseDefine(long flowId) {
        DynamicObject flow = BusinessDataServiceHelper.loadSingle(flowId, ISC_SERVICE_FLOW);
        if (flow == null) {
            throw new IscBizException("服务流程（id=" + flowId + "）不存在。");
        }
        // Parsed only to validate; an invalid definition throws here, before anything is saved.
        ServiceFlowParser.parse(flowId, flow.getString(NAME), flow.getString(DEFINE_JSON_TAG));
        // E.g. version 3 releases as 4, and both records get 4.
        int version = (int) flow.getLong(VERSION) + 1;
        DynamicObject released = BusinessDataServiceHelper.newDynamicObject(ISC_SERVICE_FLOW_R);
        released.set(NUMBER, flow.get(NUMBER));
        released.set(NAME, flow.get(NAME));
        released.set(FLOW, flowId);
        released.set(VERSION, version);
        released.set(DEFINE_JSON_TAG, flow.get(DEFINE_JSON_TAG));
        // Saved before the flow so its primary key exists for RELEASED_ID.
        SaveServiceHelper.save(new DynamicObject[] { released });
        flow.set("is_released", true);
        flow.set(RELEASED_ID, released.getPkValue());
        flow.set(VERSION, version);
        SaveServiceHelper.save(new DynamicObject[] { flow });
    }
}
