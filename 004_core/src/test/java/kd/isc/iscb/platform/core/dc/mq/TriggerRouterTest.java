package kd.isc.iscb.platform.core.dc.mq;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.dc.DataCopies;

class TriggerRouterTest {

    @Test
    void changedTriggerCountsAfterClearCache() {
        Object copy = DataCopies.dataCopy("dc_router");
        long sub = (Long) DataCopies.save("isc_mq_subscriber", "enable", true, "topic", "t_router").getPkValue();
        DynamicObject b = DataCopies.trigger("dc_router_b", copy, "event", true, sub, "B");
        assertEquals(Collections.emptyList(), TriggerRouter.findTrigger(sub, Collections.singletonMap("grade", "C")));

        DynamicObject row = b.getDynamicObjectCollection("filter_entry").get(0);
        row.set("filter_compare", "in");
        row.set("filter_value", "['B','C']");
        SaveServiceHelper.save(new DynamicObject[] { b });
        assertEquals(Collections.emptyList(), TriggerRouter.findTrigger(sub, Collections.singletonMap("grade", "C")));
        TriggerRouter.clearCache();
        assertEquals(Arrays.asList(b.getPkValue()), TriggerRouter.findTrigger(sub, Collections.singletonMap("grade", "C")));
    }
}
