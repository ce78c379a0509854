/*
 * Exposes a DynamicObject's properties to scripts by name and refuses every write.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.script.context.Context;

/**
 * 脚本中的 this：只读地访问连接配置的字段
 */
public class DynamicObjectContext implements Context {

    private final DynamicObject obj;

    public DynamicObjectContext(DynamicObject obj) {
        this.obj = obj;
    }

    @Override
    public Object get(String name) {
        // Names not declared on the object's entity type give null instead of reaching obj.get.
        return obj.getDataEntityType().getProperties().containsKey(name) ? obj.get(name) : null;
    }

    @Override
    public boolean set(String name, Object value) {
        // Every write is refused by returning false; the object is never changed.
        return false;
    }
}
