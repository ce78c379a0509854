/*
 * After an operation commits, writes one isc_res_history record per operated entity. Each record
 * holds a pretty-printed JSON snapshot of the entity, its type, number, name, operation key,
 * current user and time. Each record also gets a version number derived from t_iscb_res_history,
 * and all records are saved together in one call at the end.
 */
package kd.isc.iscb.opplugin.common;

import java.sql.Connection;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 资源操作历史插件
 */
public class ResourceHistorySavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        DynamicObject[] objects = args.getDataEntities();

        DynamicObject[] histories = new DynamicObject[objects.length];

        for(int i=0; i<objects.length; ++i){
            DynamicObject obj = objects[i];

            // The full snapshot is stored in res_content_tag, while res_content only receives a
            // placeholder.
            String json = Json.toString(DynamicObjectUtil.object2Map(obj), true);

            DynamicObject his = BusinessDataServiceHelper.newDynamicObject("isc_res_history");

            his.set("res_type", obj.getDataEntityType().getName());
            his.set("operate_key", args.getOperationKey());
            his.set("res_number", obj.get("number"));
            String name = StringUtil.trim(obj.getString("name"), 50);
            his.set("res_name", name);
            his.set("created_time", new Timestamp(System.currentTimeMillis()));
            his.set("operator", D.l(RequestContext.get().getUserId()));
            his.set("res_content", "...");//已经有了，就填充默认值
            his.set("res_content_tag", json);
            his.set("resid", obj.getPkValue());

            his.set("version", this.getVersion(obj.getPkValue()));

            histories[i] = his;

        }

        SaveServiceHelper.save(histories);

    }

    /**
     * Returns one more than the highest fversion already stored for this resource id, e.g. a
     * stored maximum of 3 yields 4. Records built in this loop are not yet in the table, because
     * they are saved only after the loop.
     */
    private Object getVersion(Object pkValue) {
        // Uses a separate ISCB connection, which the finally block closes whether or not the query
        // succeeds.
        Connection cn = TX.getConnection("ISCB", false);
        try {
            String sql = "SELECT MAX(fversion) FROM t_iscb_res_history WHERE fres_id=?";

            int version = D.i(DbUtil.executeScalar(cn, sql, Collections.singletonList(pkValue), Collections.singletonList(Types.BIGINT)));

            return version + 1;
        } finally {
            DbUtil.close(cn);
        }
    }
}
