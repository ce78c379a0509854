/*
 * Converts platform data packets to nested maps and back. object2Map walks every property of the
 * entity type through toValue, which recurses into references and entry rows. map2Object starts
 * from a new packet, and fill copies only the keys present in the map, again recursing into entry
 * rows.
 */
package kd.isc.iscb.platform.core.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class DynamicObjectUtil {

    /**
     * 数据包转Map：引用字段转为被引用对象的Map，分录转为Map的列表
     */
    public static Map<String, Object> object2Map(DynamicObject obj) {
        Map<String, Object> map = new LinkedHashMap<String, Object>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            // LinkedHashMap keeps the keys in the entity's property order.
            map.put(p.getName(), toValue(obj.get(p.getName())));
        }
        return map;
    }

    private static Object toValue(Object value) {
        if (value instanceof DynamicObject) {
            return object2Map((DynamicObject) value);
        }
        if (value instanceof DynamicObjectCollection) {
            List<Object> list = new ArrayList<Object>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                list.add(object2Map(row));
            }
            return list;
        }
        return value;
    }

    /**
     * Map转为实体的新数据包：引用字段取Map中的id，分录逐行添加
     */
    public static DynamicObject map2Object(String entityName, Map<String, Object> data) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entityName);
        fill(obj, data);
        return obj;
    }

    @SuppressWarnings("unchecked")
    private static void fill(DynamicObject obj, Map<String, Object> data) {
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            String name = p.getName();
            // Absent keys leave the packet's default, while a key mapped to null still sets null.
            if (!data.containsKey(name)) {
                continue;
            }
            Object value = data.get(name);
            Object current = obj.get(name);
            if (current instanceof DynamicObjectCollection && value instanceof List) {
                DynamicObjectCollection rows = (DynamicObjectCollection) current;
                // Existing rows are cleared first, so the list replaces them; each list element
                // must be a Map.
                rows.clear();
                for (Object row : (List<Object>) value) {
                    fill(rows.addNew(), (Map<String, Object>) row);
                }
            } else {
                // A Map is reduced to its id, matching object2Map's output for a reference: {"id":
                // 5, "number": "A"} sets 5.
                obj.set(name, value instanceof Map ? ((Map<String, Object>) value).get("id") : value);
            }
        }
    }
}
