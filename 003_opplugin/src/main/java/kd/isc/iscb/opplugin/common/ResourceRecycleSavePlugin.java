/*
 * Before the operation's transaction runs, copies each operated entity into an isc_res_recycle
 * record. The record holds a pretty-printed JSON snapshot, type, number, name, current user and
 * time, and all copies are saved in one call.
 */
package kd.isc.iscb.opplugin.common;

import java.sql.Timestamp;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 资源回收插件
 */
public class ResourceRecycleSavePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs args) {
        DynamicObject[] objects = args.getDataEntities();

        DynamicObject[] resources = new DynamicObject[objects.length];

        for(int i=0; i<objects.length; ++i){
            DynamicObject obj = objects[i];

            //拿到完整数据
            DynamicObject fullObj = BusinessDataServiceHelper.loadSingleFromCache(obj.getPkValue(), obj.getDataEntityType().getName());

            String json = Json.toString(DynamicObjectUtil.object2Map(fullObj), true);

            DynamicObject res = BusinessDataServiceHelper.newDynamicObject("isc_res_recycle");

            res.set("res_type", fullObj.getDataEntityType().getName());
            res.set("res_number", StringUtil.trim(fullObj.get("number"), 150));//编码和名称长度不一样
            res.set("res_name", StringUtil.trim(fullObj.get("name"), 100));
            res.set("delete_time", new Timestamp(System.currentTimeMillis()));
            res.set("operator", D.l(RequestContext.get().getUserId()));
            res.set("res_content", "...");//已经有了，就填充默认值
            res.set("res_content_tag", json);
            res.set("resid", fullObj.getPkValue());

            resources[i] = res;

        }

        // These records are saved ahead of, and outside, the operation's own transaction.
        SaveServiceHelper.save(resources);

    }
}
