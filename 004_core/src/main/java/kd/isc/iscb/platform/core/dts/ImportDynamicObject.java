package kd.isc.iscb.platform.core.dts;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.permission.ImportController;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;

/**
 * 导入资源：$entityname 为实体，$id（没有时取 id）为资源id，$isref 为 true 时按“关联”模式导入（已存在则忽略）
 */
public class ImportDynamicObject {

    @SuppressWarnings("unchecked")
    public static Object innerImport(String json) {
        return executeImport((Map<String, Object>) Json.toObject(json));
    }

    /**
     * 返回导入的资源id，忽略导入时为null；不允许覆盖本地资源时抛出原因
     */
    public static Object executeImport(Map<String, Object> data) {
        String entity = D.s(data.get("$entityname"));
        Object id = data.get("$id") != null ? data.get("$id") : data.get("id");
        boolean ref = D.x(data.get("$isref"));
        String reason = ImportController.checkImportResource(ref ? "INSERT" : "UPDATE", entity, id, D.s(data.get("source_trace")));
        if (reason != null) {
            if (ref) {
                return null;
            }
            throw new IscBizException(reason);
        }
        DynamicObject o = DynamicObjectUtil.map2Object(entity, data);
        o.set("id", id);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o.getPkValue();
    }
}
