/*
 * Flattens nested export field maps into numbered column positions.
 */
package kd.isc.iscb.platform.core.dc.f.t.excel;

import java.util.Map;
import java.util.Map.Entry;

public class ExcelFileWriter {

    /**
     * 把要导出的字段（值为Map的是下级字段）展开为“a.b.c”形式的列，按顺序从start起编号
     *
     * @return 下一个列号
     */
    @SuppressWarnings("unchecked")
    public static int buildTargetFields(Map<String, Object> required, String prefix, int start,
            Map<String, Integer> targetFields) {
        int index = start;
        // For example, required {a:1, b:{c:1, d:1}} with start 0 gives a=0, b.c=1 and b.d=2, and
        // returns 3; the order follows the map's iteration order.
        for (Entry<String, Object> entry : required.entrySet()) {
            String name = prefix + entry.getKey();
            // A nested map takes no column itself; only leaf fields receive numbers, and a
            // repeated name keeps the later number.
            if (entry.getValue() instanceof Map) {
                index = buildTargetFields((Map<String, Object>) entry.getValue(), name + ".", index, targetFields);
            } else {
                targetFields.put(name, index++);
            }
        }
        return index;
    }
}
