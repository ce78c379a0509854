/*
 * Opens the data source connection of an integration object by following its data_source reference
 * and asking ConnectionManager by the referenced record's id. A missing reference fails with the
 * object's number.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectionUtil {

    /**
     * 打开集成对象（isc_metadata_schema）的数据源连接
     */
    public static ConnectionWrapper getConnectionByMeta(DynamicObject meta) {
        DynamicObject link = meta.getDynamicObject("data_source");
        if (link == null) {
            throw new IscBizException("集成对象“" + meta.getString("number") + "”未指定数据源。");
        }
        return ConnectionManager.getConnection(link.getLong("id"));
    }
}
