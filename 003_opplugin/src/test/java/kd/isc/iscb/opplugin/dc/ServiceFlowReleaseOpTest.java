/*
 * Tests the release operation on a batch with one good and one broken service flow. Both flows
 * share a definition with a start node bound to variable e and the saved metadata schema, an end
 * node x, and a link l from the start. Only the link target differs: x for the good flow, and y, a
 * node that does not exist, for the bad one. The release must fail the bad flow alone and leave
 * the good one released as version 1.
 */
package kd.isc.iscb.opplugin.dc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.util.dt.D;

class ServiceFlowReleaseOpTest {

    /**
     * Single quotes in define become double quotes so the JSON can be written in Java strings
     * without escapes; a null define leaves define_json_tag unset.
     */
    private static DynamicObject save(String entity, String number, String define) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("number", number);
        o.set("name", number);
        if (define != null) {
            o.set("define_json_tag", define.replace('\'', '"'));
        }
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    @Test
    void releasesEachFlowAndReportsTheBrokenOne() {
        Object meta = save("isc_metadata_schema", "rel_meta", null).getPkValue();
        String nodes = "{'variables': [{'name': 'e'}], 'nodes': [{'id': 's', 'title': '开始', 'type': 'EventStart', 'assignment_var': 'e', "
                + "'data_schema': " + meta + "}, {'id': 'x', 'title': '结束', 'type': 'End'}], 'links': [{'id': 'l', 'from': 's', 'to': ";
        Object good = save("isc_service_flow", "rel_good", nodes + "'x'}]}").getPkValue();
        Object bad = save("isc_service_flow", "rel_bad", nodes + "'y'}]}").getPkValue();
        assertEquals(0, ServiceFlow.getSchema("rel_good").getReleasedFlowId());

        OperationResult r = OperationServiceHelper.executeOperate("release", "isc_service_flow", new Object[] { good, bad });
        assertEquals(1, r.getAllErrorInfo().size());
        assertEquals(bad, r.getAllErrorInfo().get(0).getPkValue());
        assertTrue(r.getAllErrorInfo().get(0).getMessage().startsWith("编码为（rel_bad）的流程发布失败"));
        assertTrue(r.getAllErrorInfo().get(0).getMessage().endsWith("连线“l”连接的节点不存在。"), r.getAllErrorInfo().get(0).getMessage());

        // getSchema caches non-null results per account until clearCache runs, and the call before
        // the release cached rel_good with released id 0, so these checks pass only if the release
        // clears that cache.
        ServiceFlow flow = ServiceFlow.getSchema("rel_good");
        assertTrue(D.x(flow.getFlow().get("is_released")));
        DynamicObject released = BusinessDataServiceHelper.loadSingle(flow.getReleasedFlowId(), "isc_service_flow_r");
        assertEquals(good, released.getDynamicObject("flow").getPkValue());
        assertEquals(1, released.getLong("version"));
        assertFalse(D.x(ServiceFlow.getSchema("rel_bad").getFlow().get("is_released")));
    }
}
