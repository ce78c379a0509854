// Stand-in of the host platform's API: entity records (with entries; references loaded on get); null when missing.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Orm;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return Orm.load(EntityMetadataCache.getDataEntityType(entity), pk);
    }

    /**
     * Ignores selectProperties, unlike the platform, which loads only those properties.
     */
    public static DynamicObject loadSingle(Object pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = load(entity, selectProperties, filters);
        return found.length == 0 ? null : found[0];
    }

    /**
     * No cache: reads the table each call.
     */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return loadSingle(pk, entity);
    }

    /** Holds only the id and the selected properties (an entry by its name or one of its fields); none or "*" selects all. */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] found = Orm.load(EntityMetadataCache.getDataEntityType(entity), filters, null);
        if (selectProperties != null && !selectProperties.isBlank() && !"*".equals(selectProperties.trim())) {
            List<String> selected = Arrays.asList(("id," + selectProperties).replaceAll("\\.\\w+|\\s", "").split(","));
            for (DynamicObject o : found) {
                o.getDataStorage().keySet().retainAll(selected);
            }
        }
        return found;
    }

    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }
}
