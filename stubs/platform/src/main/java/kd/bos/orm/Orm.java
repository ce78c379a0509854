// Stand-in of the host platform's ORM: reads and writes entity records in the tables made from their metadata.
package kd.bos.orm;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.id.IDService;
import kd.bos.orm.query.QFilter;

public class Orm {

    private static DynamicProperty property(DynamicObjectType t, String name) {
        DynamicProperty p = t.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("实体" + t.getName() + "没有属性：" + name);
        }
        return p;
    }

    /** The SQL expression and the property of a field path; "a.b" reads b of the object that reference a holds. */
    private static Object[] column(DynamicObjectType t, String path, String alias) {
        int dot = path.indexOf('.');
        DynamicProperty p = property(t, dot < 0 ? path.trim() : path.substring(0, dot).trim());
        String col = alias + "." + p.getAlias();
        String rest = dot < 0 ? "id" : path.substring(dot + 1).trim();
        if (dot < 0 || "ref".equals(p.getType()) && "id".equals(rest)) {
            return new Object[] { col, p };
        }
        DynamicObjectType rt = p.getComplexType();
        if (!"ref".equals(p.getType()) || rt == null) {
            throw new IllegalArgumentException("不支持的字段：" + t.getName() + "." + path);
        }
        String r = alias + "r";
        Object[] c = column(rt, rest, r);
        return new Object[] { "(SELECT " + c[0] + " FROM " + rt.getAlias() + " " + r + " WHERE " + r + "."
                + rt.getProperty("id").getAlias() + " = " + col + ")", c[1] };
    }

    public static String condition(DynamicObjectType t, String alias, String path, String cp, Object value, List<Object> params) {
        int dot = path.indexOf('.');
        DynamicObjectType et = dot < 0 ? null : property(t, path.substring(0, dot).trim()).getItemType();
        if (et != null) {
            String e = alias + "e";
            return "EXISTS (SELECT 1 FROM " + et.getAlias() + " " + e + " WHERE " + e + ".fid = " + alias + "."
                    + t.getProperty("id").getAlias() + " AND " + condition(et, e, path.substring(dot + 1), cp, value, params) + ")";
        }
        Object[] c = column(t, path, alias);
        DynamicProperty p = (DynamicProperty) c[1];
        String op = cp.trim().toLowerCase();
        switch (op) {
            case "is null":
            case "is not null":
                return c[0] + " " + op;
            case "in":
            case "not in":
                Collection<?> list = value instanceof Collection ? (Collection<?>) value
                        : value instanceof Object[] ? Arrays.asList((Object[]) value) : Collections.singletonList(value);
                if (list.isEmpty()) {
                    return "in".equals(op) ? "1=0" : "1=1";
                }
                for (Object v : list) {
                    params.add(p.toDb(v));
                }
                return c[0] + " " + op + " (" + String.join(",", Collections.nCopies(list.size(), "?")) + ")";
            case "like":
            case "not like":
                params.add(String.valueOf(value));
                return c[0] + " " + op + " ?";
            case "=":
            case "!=":
            case "<>":
            case ">":
            case ">=":
            case "<":
            case "<=":
                params.add(p.toDb(value));
                return c[0] + " " + ("!=".equals(op) ? "<>" : op) + " ?";
            default:
                throw new IllegalArgumentException("不支持的比较符：" + cp);
        }
    }

    private static String where(DynamicObjectType t, QFilter[] filters, String orderBy, List<Object> params) {
        StringBuilder sb = new StringBuilder(" FROM ").append(t.getAlias()).append(" t");
        String and = " WHERE ";
        for (int i = 0; filters != null && i < filters.length; i++) {
            if (filters[i] != null) {
                sb.append(and).append(filters[i].toSql(t, "t", params));
                and = " AND ";
            }
        }
        String[] orders = orderBy == null || orderBy.trim().isEmpty() ? new String[0] : orderBy.split(",");
        for (int i = 0; i < orders.length; i++) {
            String[] w = orders[i].trim().split("\\s+");
            sb.append(i == 0 ? " ORDER BY " : ", ").append(column(t, w[0], "t")[0]).append(w.length > 1 && "desc".equalsIgnoreCase(w[1]) ? " DESC" : "");
        }
        return sb.toString();
    }

    /** Flat records of the selected fields (comma-separated; a reference gives its id, "a.b" a field of the referenced object). */
    public static DynamicObjectCollection query(DynamicObjectType t, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectType rt = new DynamicObjectType(t.getName(), t.getDisplayName(), null, null);
        StringBuilder sql = new StringBuilder("SELECT ");
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++) {
            Object[] c = column(t, names[i].trim(), "t");
            DynamicProperty p = (DynamicProperty) c[1];
            String type = !"ref".equals(p.getType()) ? p.getType() : p.getSqlType().startsWith("VARCHAR") ? "text" : "long";
            rt.addProperty(new DynamicProperty(names[i].trim(), type, "c" + i, null, null));
            sql.append(i == 0 ? "" : ", ").append(c[0]).append(" c").append(i);
        }
        List<Object> params = new ArrayList<>();
        sql.append(where(t, filters, orderBy, params));
        return DB.query(null, sql.toString(), params.toArray(), rs -> {
            DynamicObjectCollection list = new DynamicObjectCollection(rt);
            while (rs.next()) {
                DynamicObject o = list.addNew();
                for (IDataEntityProperty p : rt.getProperties()) {
                    o.set(p.getName(), read(rs, (DynamicProperty) p));
                }
            }
            return list;
        });
    }

    /** Whole records (with their entries) that the filters find. */
    public static DynamicObject[] load(DynamicObjectType t, QFilter[] filters, String orderBy) {
        List<Object> params = new ArrayList<>();
        String sql = "SELECT t." + t.getProperty("id").getAlias() + where(t, filters, orderBy, params);
        List<Object> ids = DB.query(null, sql, params.toArray(), rs -> {
            List<Object> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getObject(1));
            }
            return list;
        });
        List<DynamicObject> list = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject o = load(t, id);
            if (o != null) {
                list.add(o);
            }
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The whole record with this primary key, or null. */
    public static DynamicObject load(DynamicObjectType t, Object pk) {
        DynamicProperty id = t.getProperty("id");
        List<DynamicObject> found = rows(t, id.getAlias(), id.toDb(pk));
        if (found.isEmpty()) {
            return null;
        }
        DynamicObject o = found.get(0);
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicObjectType et = ((DynamicProperty) ip).getItemType();
            if (et != null) {
                o.getDynamicObjectCollection(ip.getName()).addAll(rows(et, "fid", o.getPkValue()));
            }
        }
        return o;
    }

    private static List<DynamicObject> rows(DynamicObjectType t, String column, Object value) {
        String sql = "SELECT * FROM " + t.getAlias() + " WHERE " + column + " = ?" + (column.equals(t.getProperty("id").getAlias()) ? "" : " ORDER BY fseq");
        return DB.query(null, sql, new Object[] { value }, rs -> {
            List<DynamicObject> list = new ArrayList<>();
            while (rs.next()) {
                DynamicObject o = new DynamicObject(t);
                for (IDataEntityProperty ip : t.getProperties()) {
                    DynamicProperty p = (DynamicProperty) ip;
                    if (p.getItemType() == null) {
                        o.set(p.getName(), read(rs, p));
                    }
                }
                list.add(o);
            }
            return list;
        });
    }

    private static Object read(ResultSet rs, DynamicProperty p) throws SQLException {
        boolean text = "text".equals(p.getType()) || "largetext".equals(p.getType());
        return p.convert(text ? rs.getString(p.getAlias()) : rs.getObject(p.getAlias()));
    }

    /** Inserts or updates each record and replaces its entry rows, in one transaction; new records get ids. */
    public static void save(DynamicObject[] objects) {
        try (Connection cn = DB.getConnection()) {
            cn.setAutoCommit(false);
            for (DynamicObject o : objects) {
                if (o != null) {
                    write(cn, o, null);
                }
            }
            cn.commit();
        } catch (Exception e) {
            throw DB.wrap(e);
        }
    }

    private static void write(Connection cn, DynamicObject o, Object parent) throws SQLException {
        DynamicObjectType t = o.getDataEntityType();
        if (t.getAlias() == null || t.getAlias().isEmpty()) {
            return;
        }
        Object pk = o.getPkValue();
        if (pk == null || "0".equals(pk.toString())) {
            o.set("id", IDService.get().genLongId());
        }
        List<String> cols = new ArrayList<>();
        List<Object> params = new ArrayList<>();
        if (parent != null) {
            cols.add("fid");
            params.add(parent);
        }
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicProperty p = (DynamicProperty) ip;
            if (p.getItemType() == null) {
                cols.add(p.getAlias());
                params.add(p.toDb(o.getDataStorage().get(p.getName())));
            }
        }
        exec(cn, "MERGE INTO " + t.getAlias() + " (" + String.join(",", cols) + ") KEY(" + t.getProperty("id").getAlias()
                + ") VALUES (" + String.join(",", Collections.nCopies(cols.size(), "?")) + ")", params.toArray());
        for (IDataEntityProperty ip : t.getProperties()) {
            DynamicObjectType et = ((DynamicProperty) ip).getItemType();
            if (et != null) {
                exec(cn, "DELETE FROM " + et.getAlias() + " WHERE fid = ?", o.getPkValue());
                int seq = 0;
                for (DynamicObject row : o.getDynamicObjectCollection(ip.getName())) {
                    row.set("seq", ++seq);
                    write(cn, row, o.getPkValue());
                }
            }
        }
    }

    /** Deletes the records and their entry rows, in one transaction. */
    public static void delete(DynamicObjectType t, Object[] pks) {
        DynamicProperty id = t.getProperty("id");
        try (Connection cn = DB.getConnection()) {
            cn.setAutoCommit(false);
            for (Object pk : pks) {
                for (IDataEntityProperty ip : t.getProperties()) {
                    DynamicObjectType et = ((DynamicProperty) ip).getItemType();
                    if (et != null) {
                        exec(cn, "DELETE FROM " + et.getAlias() + " WHERE fid = ?", id.toDb(pk));
                    }
                }
                exec(cn, "DELETE FROM " + t.getAlias() + " WHERE " + id.getAlias() + " = ?", id.toDb(pk));
            }
            cn.commit();
        } catch (Exception e) {
            throw DB.wrap(e);
        }
    }

    private static void exec(Connection cn, String sql, Object... params) throws SQLException {
        try (PreparedStatement ps = DB.prepare(cn, sql, params)) {
            ps.executeUpdate();
        }
    }
}
