/*
 * Opens connections from connection configurations and runs simple filtered queries over JDBC
 * connections. A per-thread stack of license flags gates opening: getConnection looks only at the
 * top flag and refuses when it is false, so callers push a flag before working on a resource and
 * pop it afterwards. The factory is picked by the configuration's dum_link type through
 * DatabaseType. query builds a parameterised SELECT and reads every row into memory before
 * returning a reader.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;

/**
 * 按连接配置（isc_database_link）打开连接；资源许可标记按线程入栈，栈顶无许可时拒绝打开连接
 */
public class ConnectionManager {

    /**
     * A stack rather than a single flag, so nested scopes restore the outer flag when they pop; an
     * empty stack means no flag, and opening is allowed.
     */
    private static final ThreadLocal<Deque<Boolean>> licenses = ThreadLocal.withInitial(ArrayDeque::new);

    public static void pushResLicense(boolean hasLicense) {
        licenses.get().push(hasLicense);
    }

    public static void popResLicense() {
        // poll, not pop, so popping an empty stack does nothing.
        licenses.get().poll();
    }

    public static ConnectionWrapper getConnection(long connectionId) {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(connectionId, "isc_database_link");
        if (cfg == null) {
            throw ConnectorError.CONNECTION_NOT_FOUND.create(connectionId);
        }
        return getConnection(cfg);
    }

    public static ConnectionWrapper getConnection(DynamicObject cfg) {
        Boolean hasLicense = licenses.get().peek();
        if (hasLicense != null && !hasLicense) {
            throw ConnectorError.RES_NO_LICENSE.create(cfg.getString("name"), cfg.getString("number"));
        }
        ConnectionFactory factory = DatabaseType.getFactory(cfg.getDynamicObject("dum_link"));
        return factory.create(cfg);
    }

    /**
     * Reads the records of an entity (a table or view of a database connection): the plain fields
     * asked for (all when none), where the filter rows hold (left bracket, column, compare, value as
     * a parameter, right bracket, link "and"/"or"), in the given order. The reader knows its count.
     */
    public static ObjectReader<Map<String, Object>> query(ConnectionWrapper cn, String entityFullName,
            Map<String, Object> fields, List<Map<String, Object>> filters, List<String> orderBy) {
        if (!(cn instanceof JdbcConnectionWrapper)) {
            throw new IscBizException("连接【" + cn.getConfig().getString("name") + "】不支持按条件查询数据。");
        }
        char q = ((JdbcConnectionWrapper) cn).getFactory().getQuot();
        List<String> names = new ArrayList<String>();
        StringBuilder sql = new StringBuilder("SELECT ");
        for (Map.Entry<String, Object> f : fields == null ? new HashMap<String, Object>().entrySet() : fields.entrySet()) {
            // Entries whose value is a Map are skipped; the rest are selected in map order, and
            // names keeps that order for mapping results back.
            if (!(f.getValue() instanceof Map)) {
                sql.append(names.isEmpty() ? "" : ", ").append(quote(f.getKey(), q));
                names.add(f.getKey());
            }
        }
        sql.append(names.isEmpty() ? "*" : "").append(" FROM ").append(entityFullName);
        List<Object> params = new ArrayList<Object>();
        for (int i = 0; filters != null && i < filters.size(); i++) {
            Map<String, Object> f = filters.get(i);
            // The first filter opens WHERE; later ones join with filter_link, which is "and" when
            // missing.
            String link = i == 0 ? " WHERE " : " " + (D.s(f.get("filter_link")) == null ? "and" : D.s(f.get("filter_link"))) + " ";
            String compare = D.s(f.get("filter_compare"));
            // Both the link and the compare are checked against fixed words before they are pasted
            // into the SQL; compare must equal an entry of COMPARES exactly, so "LIKE" in capitals
            // is refused.
            if (!link.matches("(?i) (where|and|or) ") || !COMPARES.contains(compare)) {
                throw new IscBizException("查询条件不正确：" + f);
            }
            // Example: left "(", column a, compare "=", value 5 and no right bracket, with quote
            // char ", gives ` WHERE ("a" = ?` and adds 5 to params.
            sql.append(link).append(brackets(f.get("filter_left_bracket"))).append(quote(D.s(f.get("filter_column")), q))
                    .append(' ').append(compare).append(" ?").append(brackets(f.get("filter_right_bracket")));
            params.add(f.get("filter_value"));
        }
        for (int i = 0; orderBy != null && i < orderBy.size(); i++) {
            // "amount desc" sorts descending; any other second word, or none, keeps the default
            // order.
            String[] o = orderBy.get(i).trim().split("\\s+");
            sql.append(i == 0 ? " ORDER BY " : ", ").append(quote(o[0], q)).append(o.length > 1 && "desc".equalsIgnoreCase(o[1]) ? " DESC" : "");
        }
        final List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
        for (DataRow row : DbUtil.executeList(((JdbcConnectionWrapper) cn).getConnection(), sql.toString(), params, null)) {
            if (names.isEmpty()) {
                rows.add(row.toMap());
                continue;
            }
            Map<String, Object> r = new LinkedHashMap<String, Object>();
            // Values are taken by position, matching the select list built above.
            Iterator<Object> values = row.values().iterator();
            for (String name : names) {
                r.put(name, values.next());
            }
            rows.add(r);
        }
        // read gives null after the last row, close has nothing to release, and the count is the
        // size of the loaded list.
        return new ObjectReader<Map<String, Object>>() {
            private final Iterator<Map<String, Object>> it = rows.iterator();

            public Map<String, Object> read() {
                return it.hasNext() ? it.next() : null;
            }

            public void close() {
            }

            public int getTotalCount() {
                return rows.size();
            }
        };
    }

    private static final List<String> COMPARES = Arrays.asList("=", "<>", "!=", ">", ">=", "<", "<=", "like");

    private static String quote(String name, char q) {
        // A name holding the quote character is refused, so it cannot close the quoted identifier
        // early; null is refused too.
        if (name == null || name.indexOf(q) >= 0) {
            throw new IscBizException("字段名不正确：" + name);
        }
        return q + name + q;
    }

    private static String brackets(Object b) {
        // After trimming, only parentheses are allowed, in any number; null becomes no bracket.
        String s = b == null ? "" : b.toString().trim();
        if (!s.matches("[()]*")) {
            throw new IscBizException("查询条件的括号不正确：" + s);
        }
        return s;
    }
}
