package kd.isc.iscb.platform.core.dts;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.g.Graph;

/**
 * 导出资源：资源及其引用的资源（平台的基础资料 bos_* 除外）放入依赖图，被引用的排在引用它的前面
 */
public class ExportDynamicObject {

    public static void append(Graph<DynamicObject> g, DynamicObject o) {
        node(g, o);
    }

    private static DynamicObject node(Graph<DynamicObject> g, DynamicObject o) {
        String key = key(o);
        for (DynamicObject n : g.getNodes()) {
            if (key.equals(key(n))) {
                return n;
            }
        }
        g.addNode(o);
        appendRefs(g, o, o);
        return o;
    }

    private static void appendRefs(Graph<DynamicObject> g, DynamicObject owner, DynamicObject o) {
        for (IDataEntityProperty p : o.getDataEntityType().getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    appendRefs(g, owner, row);
                }
            } else if (v instanceof DynamicObject && !((DynamicObject) v).getDataEntityType().getName().startsWith("bos_")) {
                g.addEdge(node(g, (DynamicObject) v), owner);
            }
        }
    }

    private static String key(DynamicObject o) {
        return SolutionUtil.getFullKey(o.getDataEntityType().getName(), D.s(o.getPkValue()));
    }

    /**
     * 未能排序（处于循环引用中或依赖循环引用）的资源：实体 -> 编码
     */
    public static Map<String, List<String>> getCrossRefs(Graph<DynamicObject> g, List<DynamicObject> sorted) {
        Set<DynamicObject> done = new HashSet<>(sorted);
        Map<String, List<String>> refs = new LinkedHashMap<>();
        for (DynamicObject o : g.getNodes()) {
            if (!done.contains(o)) {
                Object number = o.getDataEntityType().getProperty("number") == null ? o.getPkValue() : o.get("number");
                refs.computeIfAbsent(o.getDataEntityType().getName(), k -> new ArrayList<>()).add(D.s(number));
            }
        }
        return refs;
    }
}
