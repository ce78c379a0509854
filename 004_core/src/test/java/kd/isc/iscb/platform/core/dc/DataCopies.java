package kd.isc.iscb.platform.core.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.platform.core.connector.curdb.CurrentDBConnectionFactory;

/** Data copies of the host table t_dc_customer (code, name, grade) into bos_user (number, name). */
public final class DataCopies {

    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            if (values[i + 1] instanceof String[]) {
                DynamicObject row = obj.getDynamicObjectCollection((String) values[i]).addNew();
                String[] kv = (String[]) values[i + 1];
                for (int j = 0; j < kv.length; j += 2) {
                    row.set(kv[j], kv[j + 1]);
                }
            } else {
                obj.set((String) values[i], values[i + 1]);
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    public static Object dataCopy(String n) {
        CoreTests.update("CREATE TABLE IF NOT EXISTS t_dc_customer (code VARCHAR(20), name VARCHAR(50), grade VARCHAR(10))");
        Object type = save("isc_connection_type", "number", n, "factory_class", CurrentDBConnectionFactory.class.getName()).getPkValue();
        Object link = save("isc_database_link", "number", n, "attr1", "ISCB", "dum_link", type).getPkValue();
        return save("isc_data_copy", "number", n,
                "source_schema", save("isc_metadata_schema", "full_name", "t_dc_customer", "data_source", link).getPkValue(),
                "target_schema", save("isc_metadata_schema", "full_name", "bos_user").getPkValue(),
                "mapping_entry", new String[] { "target_field", "number", "source_field", "code" },
                "mapping_entry", new String[] { "target_field", "name", "source_field", "name" }).getPkValue();
    }

    /** A trigger whose filter is grade = the given value. */
    public static DynamicObject trigger(String number, Object copy, String type, boolean enable, Object subscriber, String grade) {
        return save("isc_data_copy_trigger", "number", number, "data_copy", copy, "trigger_type", type, "enable", enable,
                "source_protocal", subscriber == null ? "DB" : "MQ", "subscriber_queue", subscriber,
                "filter_entry", new String[] { "filter_column", "grade", "filter_compare", "=", "filter_value", grade });
    }
}
