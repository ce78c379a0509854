// Stand-in of the host platform's API: queries of entity records, giving flat records of the selected fields.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.Orm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    /** By primary key; a single QFilter given here is taken as the filter. */
    public static boolean exists(String entity, Object pk) {
        return exists(entity, new QFilter[] { pk instanceof QFilter ? (QFilter) pk : new QFilter("id", "=", pk) });
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !query(entity, "id", filters, null).isEmpty();
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection list = query(entity, selectFields, filters, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Orm.query(EntityMetadataCache.getDataEntityType(entity), selectFields, filters, orderBy);
    }
}
