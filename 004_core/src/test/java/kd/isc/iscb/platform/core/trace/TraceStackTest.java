/*
 * Tests business tracing. TraceStack.trace opens a root entry with caller UnitTest, and
 * TraceStack.run inside it opens an EXE_JOB child for a test record. The resulting rows are looked
 * up in t_iscb_biz_trace_tree. The root and the child must share one trace id, and the child
 * points at the root through fprior_id. No row may exist for a record traced while enable_trace
 * was off or while disable_trace was set. The task always returns 42, traced or not.
 */
package kd.isc.iscb.platform.core.trace;

import static kd.isc.iscb.platform.core.CoreTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.util.trace.TraceTask;

class TraceStackTest {

    private static final String SQL = "SELECT fid, ftask_type, ftask_number, fstate, ftrace_id, fprior_id FROM t_iscb_biz_trace_tree WHERE ";

    private static DynamicObject record(long id, boolean disableTrace) {
        // The record is never saved. Its id becomes the child's task definition id, and its number
        // the task number.
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject("test_trace_rec");
        o.set("id", id);
        o.set("number", "T" + id);
        o.set("disable_trace", disableTrace);
        return o;
    }

    private static Object traced(DynamicObject o) {
        return TraceStack.trace(Caller.UnitTest, new TraceTask() {
            @Override
            public Object invoke() {
                // The disable flag is checked inside the root trace and before the child is
                // opened.
                TraceUtil.checkDisableTrace(o);
                return TraceStack.run(TraceType.EXE_JOB, o, new TraceTask() {
                    @Override
                    public Object invoke() {
                        return 42;
                    }
                });
            }
        });
    }

    @Test
    void traceRowsAreSavedUnlessDisabled() throws Exception {
        // With tracing off, the call still returns its result, but record 8002 must leave no row.
        AppParameterServiceHelper.putAppParameter("enable_trace", "false");
        assertEquals(42, traced(record(8002L, false)));
        AppParameterServiceHelper.putAppParameter("enable_trace", "true");
        try {
            assertTrue(TraceUtil.isDisableTrace(record(8003L, true)));
            assertFalse(TraceUtil.isDisableTrace(null));
            assertEquals(42, traced(record(8003L, true)));
            assertEquals(42, traced(record(8001L, false)));
            // The rows are polled for rather than read at once.
            await(() -> CoreTests.row(SQL + "ftask_def_id=8001") != null);
            Map<String, Object> child = CoreTests.row(SQL + "ftask_def_id=8001");
            assertEquals("EXE_JOB", child.get("ftask_type"));
            assertEquals("T8001", child.get("ftask_number"));
            assertEquals("Complete", child.get("fstate"));
            await(() -> CoreTests.row(SQL + "fid=?", child.get("fprior_id")) != null);
            Map<String, Object> root = CoreTests.row(SQL + "fid=?", child.get("fprior_id"));
            // The root is recorded with task type UNIT and shares the child's trace id, which
            // getTraceId also returns for task 8001.
            assertEquals("UNIT", root.get("ftask_type"));
            assertEquals(child.get("ftrace_id"), root.get("ftrace_id"));
            assertEquals((Long) root.get("ftrace_id"), TraceStack.getTraceId(8001L));
            assertNull(CoreTests.row(SQL + "ftask_def_id IN (8002, 8003)"));
        } finally {
            // Tracing is switched off again even when an assertion fails, so later tests start
            // with it off.
            AppParameterServiceHelper.putAppParameter("enable_trace", "false");
        }
    }
}
