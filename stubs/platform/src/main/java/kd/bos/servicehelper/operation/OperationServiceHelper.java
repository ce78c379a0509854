// Stand-in of the host platform's API: runs an entity's operation (metadata "operations"; save and delete always exist) with its operation plug-ins.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.Orm;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids) {
        List<DynamicObject> list = new ArrayList<>();
        try {
            DynamicObjectType t = EntityMetadataCache.getDataEntityType(entityNumber);
            for (Object id : ids) {
                DynamicObject o = Orm.load(t, id);
                if (o == null) {
                    throw new KDBizException("数据不存在：" + entityNumber + "(" + id + ")");
                }
                list.add(o);
            }
        } catch (RuntimeException e) {
            return failed(new OperationResult(), e);
        }
        return executeOperate(operationKey, entityNumber, list.toArray(new DynamicObject[0]));
    }

    /**
     * The operation's plug-ins get beforeExecuteOperationTransaction, then the ORM writes (save: the records,
     * delete: removes them, another type: sets its "values" and saves if it has any), then afterExecuteOperationTransaction.
     */
    public static OperationResult executeOperate(String operationKey, String entityNumber, DynamicObject[] dataEntities) {
        OperationResult result = new OperationResult();
        try {
            DynamicObjectType t = EntityMetadataCache.getDataEntityType(entityNumber);
            JSONObject ops = t.getMetadata().getJSONObject("operations");
            JSONObject op = ops == null ? null : ops.getJSONObject(operationKey);
            if (op == null && !"save".equals(operationKey) && !"delete".equals(operationKey)) {
                throw new KDBizException("实体" + entityNumber + "没有操作：" + operationKey);
            }
            op = op == null ? new JSONObject() : op;
            String type = op.getString("type") == null ? operationKey : op.getString("type");
            List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
            JSONArray classes = op.getJSONArray("plugins");
            for (int i = 0; classes != null && i < classes.size(); i++) {
                AbstractOperationServicePlugIn p = (AbstractOperationServicePlugIn) Class.forName(classes.getString(i))
                        .getDeclaredConstructor().newInstance();
                p.initializeOperationResult(result);
                plugins.add(p);
            }
            // Only beforeExecuteOperationTransaction and afterExecuteOperationTransaction reach
            // the plug-ins in this stub, and no validators run, unlike the platform, which also
            // raises its other operation events (such as onPreparePropertys, onAddValidators,
            // beginOperationTransaction and endOperationTransaction).
            for (AbstractOperationServicePlugIn p : plugins) {
                p.beforeExecuteOperationTransaction(new BeforeOperationArgs(operationKey, dataEntities));
            }
            JSONObject values = op.getJSONObject("values");
            if ("delete".equals(type)) {
                Object[] pks = new Object[dataEntities.length];
                for (int i = 0; i < pks.length; i++) {
                    pks[i] = dataEntities[i].getPkValue();
                }
                Orm.delete(t, pks);
            } else if ("save".equals(type) || values != null) {
                for (DynamicObject o : dataEntities) {
                    for (Map.Entry<String, Object> v : values == null ? new JSONObject().entrySet() : values.entrySet()) {
                        o.set(v.getKey(), v.getValue());
                    }
                }
                Orm.save(dataEntities);
            }
            for (AbstractOperationServicePlugIn p : plugins) {
                p.afterExecuteOperationTransaction(new AfterOperationArgs(operationKey, dataEntities));
            }
            for (DynamicObject o : dataEntities) {
                result.getSuccessPkIds().add(o.getPkValue());
            }
        } catch (Exception e) {
            failed(result, e);
        }
        return result;
    }

    private static OperationResult failed(OperationResult result, Exception e) {
        result.setSuccess(false);
        result.setShowMessage(true);
        result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        return result;
    }
}
