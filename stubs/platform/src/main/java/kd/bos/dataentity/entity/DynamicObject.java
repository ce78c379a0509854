// Stand-in of the host platform's API: a record of an entity type; a reference held by id is loaded on get.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.Orm;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    /** The values as held: by property name, references as an object or an id. */
    public Map<String, Object> getDataStorage() {
        return values;
    }

    private DynamicProperty property(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("实体" + type.getName() + "没有属性：" + name);
        }
        return p;
    }

    public Object get(String name) {
        DynamicProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            Object v = values.get(name.substring(0, name.length() - 3));
            return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
        }
        Object v = values.get(property(name).getName());
        if (p.getItemType() != null && v == null) {
            v = new DynamicObjectCollection(p.getItemType());
            values.put(p.getName(), v);
        } else if ("ref".equals(p.getType()) && v != null && !(v instanceof DynamicObject)) {
            DynamicObjectType rt = p.getComplexType();
            if (rt == null) {
                return v;
            }
            DynamicObject o = Orm.load(rt, v);
            if (o == null) {
                return null;
            }
            values.put(p.getName(), v = o);
        }
        return v == null ? p.getDefault() : v;
    }

    public void set(String name, Object value) {
        DynamicProperty p = property(name);
        values.put(p.getName(), p.convert(value));
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        return v == null ? 0 : v instanceof Number ? ((Number) v).longValue() : Long.parseLong(v.toString().trim());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
