/*
 * Error codes for SQL query, update and parameter failures; ErrorCode.create replaces {0} and {1}
 * with its arguments in order.
 */
package kd.isc.iscb.util.err;

public enum DatabaseError implements ErrorCode {
    SQL_QUERY_FAILURE("执行SQL查询失败：{0}"),
    SQL_UPDATE_FAILURE("执行SQL更新失败：{0}"),
    PARAMETER_ERROR("第{0}个参数（{1}）设置失败。");

    private final String format;

    DatabaseError(String format) {
        this.format = format;
    }

    @Override
    public String getFormat() {
        return format;
    }
}
