// Stand-in of the data-flow module outside this program, which DataFlowHandler loads by name: records each start with its records and returns the new instance's id.
package kd.isc.iscx.platform.core.res.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.connector.self.triggerhandler.DataFlowEventStarter;

public class DataFlowEventStarterImpl implements DataFlowEventStarter {

    private static final List<Map<String, Object>> STARTS = Collections.synchronizedList(new ArrayList<>());

    @Override
    public long start(long dataFlowTriggerId, List<Map<String, Object>> eventList) {
        Map<String, Object> start = new LinkedHashMap<>();
        start.put("id", IDService.get().genLongId());
        start.put("trigger", dataFlowTriggerId);
        start.put("records", new ArrayList<>(eventList));
        STARTS.add(start);
        return (Long) start.get("id");
    }

    public static List<Map<String, Object>> getStarts() {
        return STARTS;
    }
}
