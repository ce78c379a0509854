/*
 * Stores trace items as rows of t_iscb_biz_trace_tree and supplies the IDs, switches and user name
 * that the trace framework asks its output for. Saving is handed to a light task, which inserts
 * one row per item on its own connection and closes that connection afterwards. The switches defer
 * to TraceStack's cached application parameters. getTraceId reads back the stored trace ID for a
 * definition ID.
 */
package kd.isc.iscb.platform.core.trace;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.bos.id.IDService;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.LightTaskManager;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceOutput;

public class DefaultTraceOutput implements TraceOutput {


    public void save(final TraceItem item) {

        // The item's getters are read inside run, when the task executes, not when save is called.
        LightTaskManager.submitWithoutTrace(new LightTask(){

            @Override
            public void run() {
                String sql = "INSERT INTO t_iscb_biz_trace_tree (ftask_type, ftask_number, ftask_def_id, fstart_time, felapsed_time, fstate, ftrace_id, fprior_tag, fprior_id, fid)" +
                        "VALUES(?,?,?,?," +
                        "     ?,?,?,?,?," +
                        "      ?)";
                // The number is passed through StringUtil.trim with a limit of 150 before it is
                // bound.
                String number = StringUtil.trim(item.getNumber(), 150);
                // Positions must match the column list in the SQL and the types list below one for
                // one. The state is bound as its string form through D.s.
                List<Object> params = Arrays.asList(
                        item.getType(),
                        number,
                        item.getDefId(),
                        item.getStartTime(),
                        item.getElapsedTime(),
                        D.s(item.getState()),
                        item.getTraceId(),
                        item.getPriorTag(),
                        item.getPriorId(),
                        item.getId());
                List<Integer> types = Arrays.asList(
                        Types.VARCHAR,
                        Types.VARCHAR,
                        Types.BIGINT,
                        Types.TIMESTAMP,
                        Types.INTEGER,
                        Types.VARCHAR,
                        Types.BIGINT,
                        Types.VARCHAR,
                        Types.BIGINT,
                        Types.BIGINT);

                Connection cn = TX.getConnection("ISCB", false);
                try{
                    DbUtil.executeUpdate(cn, sql, params, types);
                }finally{
                    // Closed in finally, so a failed insert still releases the connection.
                    DbUtil.close(cn, true);
                }
            }
            // Each submitted task gets its own random UUID as its id, so two saves of the same
            // item are two separate tasks.
            private String id = UUID.randomUUID().toString();
            @Override
            public String getId() {
                return id;
            }
        });
    }

    public boolean isTraceEnabled() {
        return TraceStack.isTraceEnabled();
    }

    public boolean isHttpTraceEnabled(String url) {
        // The url argument is ignored, so every URL gets the same answer.
        return TraceStack.isHttpTraceEnabled();
    }

    /**
     * Package-private and called from TraceStack.getTraceId. It takes the scalar result of a query
     * by definition ID and converts the raw value with D.l.
     */
    static long getTraceId(long defId) {
        String sql = "SELECT ftrace_id FROM t_iscb_biz_trace_tree WHERE ftask_def_id=?";
        Connection cn = TX.getConnection("ISCB", false);
        try{
            Object traceId = DbUtil.executeScalar(cn, sql, Collections.singletonList(defId), Collections.singletonList(Types.BIGINT));
            return D.l(traceId);
        }finally{
            DbUtil.close(cn, true);
        }
    }

    @Override
    public long newId() {
        return IDService.get().genLongId();
    }

    public String getUserName() {
        RequestContext ctx = RequestContext.get();
        // Gives null when no request context is bound, and otherwise the context's user name as a
        // string.
        return ctx == null ? null : D.s(ctx.getUserName());
    }
}
