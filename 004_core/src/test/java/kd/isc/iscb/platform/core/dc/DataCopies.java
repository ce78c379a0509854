package kd.isc.iscb.platform.core.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.platform.core.connector.curdb.CurrentDBConnectionFactory;

/**
 * Records of data copies as a user saves them: the host table t_dc_customer (code, name, grade)
 * copied into bos_user (number from code, name from name).
 */
public final class DataCopies {

    public static DynamicObject save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { obj });
        return obj;
    }

    public static Object dataCopy(String number) {
        CoreTests.update("CREATE TABLE IF NOT EXISTS t_dc_customer (code VARCHAR(20), name VARCHAR(50), grade VARCHAR(10))");
        Object type = save("isc_connection_type", "number", "cur_" + number, "factory_class",
                CurrentDBConnectionFactory.class.getName()).getPkValue();
        Object link = save("isc_database_link", "number", number, "name", "当前库", "attr1", "ISCB", "dum_link", type).getPkValue();
        Object src = save("isc_metadata_schema", "number", "src_" + number, "full_name", "t_dc_customer", "data_source", link).getPkValue();
        Object tar = save("isc_metadata_schema", "number", "tar_" + number, "full_name", "bos_user").getPkValue();
        DynamicObject copy = BusinessDataServiceHelper.newDynamicObject("isc_data_copy");
        copy.set("number", number);
        copy.set("source_schema", src);
        copy.set("target_schema", tar);
        for (String[] m : new String[][] { { "number", "code" }, { "name", "name" } }) {
            DynamicObject row = copy.getDynamicObjectCollection("mapping_entry").addNew();
            row.set("target_field", m[0]);
            row.set("source_field", m[1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { copy });
        return copy.getPkValue();
    }

    /** A trigger whose one filter row is column = value. */
    public static DynamicObject trigger(String number, Object copy, String type, boolean enable, Object subscriber,
            String column, String value) {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        t.set("number", number);
        t.set("data_copy", copy);
        t.set("trigger_type", type);
        t.set("enable", enable);
        t.set("source_protocal", subscriber == null ? "DB" : "MQ");
        t.set("subscriber_queue", subscriber);
        DynamicObject row = t.getDynamicObjectCollection("filter_entry").addNew();
        row.set("filter_column", column);
        row.set("filter_compare", "=");
        row.set("filter_value", value);
        SaveServiceHelper.save(new DynamicObject[] { t });
        return t;
    }
}
