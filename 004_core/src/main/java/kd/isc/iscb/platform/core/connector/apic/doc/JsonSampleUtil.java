/*
 * Looks up, in meta's own entity type, the record whose number is dataSchema and whose data_source
 * equals meta's data_source_id, loading only id, data_source and prop_entryentity.
 */
package kd.isc.iscb.platform.core.connector.apic.doc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class JsonSampleUtil {

    /**
     * 集成对象的属性所引用的同一数据源的集成对象（按编码）；未找到时为主键为0的空对象
     */
    public static DynamicObject findMetaByDataSchema(DynamicObject meta, String dataSchema) {
        String entity = meta.getDataEntityType().getName();
        DynamicObject found = BusinessDataServiceHelper.loadSingle(entity, "id,data_source,prop_entryentity", new QFilter[] { new QFilter("number", "=", dataSchema),
                new QFilter("data_source", "=", meta.get("data_source_id")) });
        // An unsaved object with id 0 stands for not found, so callers test the id rather than
        // null.
        if (found == null) {
            found = BusinessDataServiceHelper.newDynamicObject(entity);
            found.set("id", 0L);
        }
        return found;
    }
}
