package kd.isc.iscb.platform.core.dts;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.g.Graph;

public class ExportDynamicObject {

    public static void append(Graph<DynamicObject> g, DynamicObject o) {
        throw new UnsupportedOperationException("[tasks]");
    }

    public static Map<String, List<String>> getCrossRefs(Graph<DynamicObject> g, List<DynamicObject> sorted) {
        throw new UnsupportedOperationException("[tasks]");
    }
}
