package kd.isc.iscb.platform.core.dc.e;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * The settings of one data copy trigger (isc_data_copy_trigger).
 */
public class DataCopyParam {
    private static final String[] FILTER_FIELDS = { "filter_left_bracket", "filter_column", "filter_compare",
            "filter_value", "filter_right_bracket", "filter_link" };
    private final DynamicObject trigger;

    public DataCopyParam(DynamicObject trigger) {
        this.trigger = trigger;
    }

    /**
     * The trigger's filter rows as items with filter_left_bracket, filter_column, filter_compare,
     * filter_value, filter_right_bracket and filter_link.
     */
    public List<Map<String, Object>> prepareFilter() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject row : trigger.getDynamicObjectCollection("filter_entry")) {
            Map<String, Object> item = new HashMap<>();
            for (String field : FILTER_FIELDS) {
                item.put(field, row.get(field));
            }
            items.add(item);
        }
        return items;
    }
}
