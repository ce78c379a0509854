// Stand-in of the host platform's API: a property of an entity type; its alias is its column, its type the metadata's field type (or "entry").
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDateTime;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;

public class DynamicProperty implements IDataEntityProperty {

    private final String name;
    private final String type;
    private final String alias;
    private final String refEntity;
    private final DynamicObjectType itemType;

    public DynamicProperty(String name, String type, String alias, String refEntity, DynamicObjectType itemType) {
        this.name = name;
        this.type = type;
        this.alias = alias;
        this.refEntity = refEntity;
        this.itemType = itemType;
    }

    @Override
    public String getName() {
        return name;
    }

    /** text, largetext, long, int, decimal, boolean, datetime, ref or entry. */
    public String getType() {
        return type;
    }

    public String getAlias() {
        return alias;
    }

    /** The row type of an entry, else null. */
    public DynamicObjectType getItemType() {
        return itemType;
    }

    /** The referenced entity's type (null when it has no metadata), or an entry's row type. */
    public DynamicObjectType getComplexType() {
        return refEntity == null ? itemType : EntityMetadataCache.find(refEntity);
    }

    private boolean isTextRef() {
        DynamicObjectType t = getComplexType();
        return t != null && "text".equals(t.getProperty("id").getType());
    }

    public Object getDefault() {
        if ("id".equals(name)) {
            return null;
        }
        switch (type) {
            case "long":
                return 0L;
            case "int":
                return 0;
            case "decimal":
                return BigDecimal.ZERO;
            case "boolean":
                return Boolean.FALSE;
            default:
                return null;
        }
    }

    /** A value as this property holds it: a referenced object stays, a reference given by id holds the id. */
    public Object convert(Object v) {
        if (v == null || v instanceof DynamicObject || itemType != null) {
            return v;
        }
        String s = v instanceof String ? ((String) v).trim() : null;
        switch (type) {
            case "long":
                return num(v, s).longValue();
            case "int":
                return num(v, s).intValue();
            case "decimal":
                return num(v, s);
            case "boolean":
                return v instanceof Boolean ? v : v instanceof Number ? ((Number) v).intValue() != 0 : "1".equals(s) || "true".equalsIgnoreCase(s);
            case "datetime":
                if (v instanceof Date) {
                    return v;
                } else if (v instanceof Number) {
                    return new Timestamp(((Number) v).longValue());
                } else if (v instanceof LocalDateTime) {
                    return Timestamp.valueOf((LocalDateTime) v);
                }
                s = String.valueOf(v).trim().replace('T', ' ');
                return s.isEmpty() ? null : Timestamp.valueOf(s.length() == 10 ? s + " 00:00:00" : s);
            case "ref":
                return isTextRef() ? String.valueOf(v) : num(v, s).longValue() == 0 ? null : num(v, s).longValue();
            default:
                return "id".equals(name) && "".equals(v) ? null : String.valueOf(v);
        }
    }

    private static BigDecimal num(Object v, String s) {
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        return s != null && s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s != null ? s : String.valueOf(v));
    }

    /** The value as its column stores it. */
    public Object toDb(Object v) {
        v = convert(v);
        switch (type) {
            case "boolean":
                return Boolean.TRUE.equals(v) ? "1" : "0";
            case "ref":
                v = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v;
                return v == null && !isTextRef() ? 0L : v;
            case "datetime":
                return v == null ? null : new Timestamp(((Date) v).getTime());
            default:
                return v == null ? getDefault() : v;
        }
    }

    public String getSqlType() {
        boolean id = "id".equals(name);
        switch (type) {
            case "long":
                return id ? "BIGINT" : "BIGINT DEFAULT 0";
            case "int":
                return "INT DEFAULT 0";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "datetime":
                return "TIMESTAMP";
            case "largetext":
                return "CLOB";
            case "ref":
                return isTextRef() ? "VARCHAR(100)" : "BIGINT DEFAULT 0";
            default:
                return id ? "VARCHAR(100)" : "VARCHAR";
        }
    }
}
