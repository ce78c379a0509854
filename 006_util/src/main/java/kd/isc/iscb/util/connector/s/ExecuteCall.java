/*
 * Script function "execute_call" that runs a stored-procedure call. Its arguments are a
 * Connection, the call SQL and a list of parameter maps, each holding "mode", "type" and "value".
 * setParameter binds the maps in order and records the OUT and INOUT positions, the statement
 * executes, and getOutputs reads those positions back. SQL errors are rethrown as database errors,
 * and the statement, but not the connection, is closed afterwards.
 */
package kd.isc.iscb.util.connector.s;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.err.DatabaseError;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ExecuteCall implements NativeFunction {

    public Object call(ScriptContext ctx, Object[] args) {
        Connection cn = (Connection) args[0];
        String sql = D.s(args[1]);
        CallableStatement cal = null;
        try {
            cal = cn.prepareCall(sql);
            List<Map<String, Object>> values = (List<Map<String, Object>>) args[2];
            List<Integer> outIndexList = setParameter(cal, values);
            cal.execute();
            return getOutputs(cal, outIndexList);
        } catch (SQLException e) {
            throw DatabaseError.SQL_UPDATE_FAILURE.wrap(e);
        } finally {
            DbUtil.close(cal);
        }
    }

    /**
     * Outputs keep the order of their positions: for parameters IN, OUT and INOUT, the result is
     * the values at positions 2 and 3.
     */
    private List<Object> getOutputs(CallableStatement cal, List<Integer> outIndexList) throws SQLException {
        List<Object> result = new ArrayList<>(outIndexList.size());
        for (int outIndex :
             outIndexList) {
            result.add(cal.getObject(outIndex));
        }
        return result;
    }

    /**
     * JDBC positions are 1-based, so i starts at 1 and list entry i-1 binds to position i; "type"
     * must hold an Integer, and an unknown mode throws.
     */
    private List<Integer> setParameter(CallableStatement cal, List<Map<String, Object>> values) throws SQLException {
        List<Integer> outIndexList = new ArrayList<>();
        for (int i = 1; i <= values.size(); i++) {
            Map<String, Object> paramInfo = values.get(i - 1);
            String mode = D.s(paramInfo.get("mode"));
            int sqlType = (int) paramInfo.get("type");
            // The check runs before the mode branch, so a rejected type fails even for a pure OUT
            // parameter.
            checkSqlType(sqlType);
            Object value = paramInfo.get("value");
            if ("IN".equalsIgnoreCase(mode)) {
                innerSetParameter(cal, i, value, sqlType);
            } else if ("OUT".equalsIgnoreCase(mode)) {
                cal.registerOutParameter(i, sqlType);
                outIndexList.add(i);
            } else if ("INOUT".equalsIgnoreCase(mode)) {
                innerSetParameter(cal, i, value, sqlType);
                cal.registerOutParameter(i, sqlType);
                outIndexList.add(i);
            } else {
                throw new IllegalArgumentException("不支持Mode类型为：" + mode + "的参数。");
            }
        }
        return outIndexList;
    }

    // 这些 SQL 类型不能作为存储过程参数
    private void checkSqlType(int sqlType) {
        if (sqlType == Types.REF_CURSOR
                || sqlType == Types.SQLXML
                || sqlType == Types.JAVA_OBJECT
                || sqlType == Types.DATALINK) {
            throw new IscBizException("不支持sqlType类型为：" + sqlType + "的参数。");
        }
    }

    /**
     * A null value is bound with setNull under the declared type, and a byte[] declared as BLOB is
     * bound as VARBINARY; on failure, the error reports the position and the value cut to 80
     * characters.
     */
    private void innerSetParameter(CallableStatement cal, int i, Object value, int sqlType) {
        try {
            if (value == null) {
                cal.setNull(i, sqlType);
            } else {
                if (sqlType == Types.BLOB && value instanceof byte[]) {
                    sqlType = Types.VARBINARY;
                }
                cal.setObject(i, value, sqlType);
            }
        } catch (SQLException e) {
            throw DatabaseError.PARAMETER_ERROR.create(e, D.s(i), StringUtil.trim(D.s(value), 80));
        }
    }

    /**
     * The name under which scripts call this function.
     */
    @Override
    public String name() {
        return "execute_call";
    }

}
