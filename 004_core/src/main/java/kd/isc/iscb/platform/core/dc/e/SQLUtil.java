package kd.isc.iscb.platform.core.dc.e;

import java.util.LinkedHashMap;
import java.util.Map;

public class SQLUtil {
    /**
     * Adds a dotted field such as entry.field to the requested fields: each entry on the path is a
     * nested map of its own requested fields, and the last name maps to 1 like a plain field.
     */
    @SuppressWarnings("unchecked")
    public static void addEntryProperty(Map<String, Object> fields, String[] path) {
        Map<String, Object> current = fields;
        // Example: path entry, field yields {entry={field=1}}. A non-map value stored under an
        // entry name is replaced by a map.
        for (int i = 0; i < path.length - 1; i++) {
            Object sub = current.get(path[i]);
            if (!(sub instanceof Map)) {
                sub = new LinkedHashMap<String, Object>();
                current.put(path[i], sub);
            }
            current = (Map<String, Object>) sub;
        }
        current.put(path[path.length - 1], 1);
    }
}
