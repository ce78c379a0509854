// Stand-in of the host platform's API: a condition on an entity's fields ("a.b" goes through a reference or an entry), joined with and/or.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.Orm;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[] { "AND", filter });
        return this;
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[] { "OR", filter });
        return this;
    }

    public String toSql(DynamicObjectType type, String alias, List<Object> params) {
        String sql = Orm.condition(type, alias, property, cp, value, params);
        for (Object[] n : nests) {
            sql = "(" + sql + " " + n[0] + " " + ((QFilter) n[1]).toSql(type, alias, params) + ")";
        }
        return sql;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(property + " " + cp + " " + value);
        for (Object[] n : nests) {
            sb.insert(0, "(").append(" ").append(n[0]).append(" ").append(n[1]).append(")");
        }
        return sb.toString();
    }
}
