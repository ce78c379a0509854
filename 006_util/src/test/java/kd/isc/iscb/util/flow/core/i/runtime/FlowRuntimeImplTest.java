/*
 * Runs a branching flow through FlowRuntimeImpl and checks its state, output, execution records,
 * JSON restore, kept errors and termination. runtime() builds start -> big or small -> end. The
 * big node writes to trail and to r, and the Application passed in as small decides what the small
 * branch does.
 */
package kd.isc.iscb.util.flow.core.i.runtime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.flow.core.Execution;
import kd.isc.iscb.util.flow.core.FlowRuntime;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableBuilder;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.i.builder.FlowBuilderImpl;
import kd.isc.iscb.util.flow.core.plugin.Application;

class FlowRuntimeImplTest {

    /**
     * Wraps a lambda as an Application whose compile does nothing.
     */
    private static Application app(java.util.function.Consumer<Execution> body) {
        return new Application() {
            public void compile(VariableScope scope) {
            }

            public void invoke(Execution e) {
                body.accept(e);
            }
        };
    }

    /** start -> (n > 10 ? big : small) -> end; the biz nodes write the output variable. */
    private static FlowRuntimeImpl runtime(List<String> trail, Application small) {
        FlowBuilderImpl fb = new FlowBuilderImpl("f", "分支");
        VariableBuilder n = fb.variable("n", "n", "数", DataTypes.LONG);
        // is_input marks n as the variable that receives the value passed to execute.
        n.setAttribute("is_input", true);
        // is_output marks r as the variable whose value getOutput returns.
        fb.variable("r", "r", "结果", DataTypes.STRING).setAttribute("is_output", true);
        // k is never set by the flow, so its default "k0" shows up in big's result.
        fb.variable("k", "k", "常量", DataTypes.STRING).setDefaultValue("k0");
        NodeBuilder start = fb.node("s", "开始");
        start.asStart();
        NodeBuilder big = fb.node("big", "大");
        big.biz(app(e -> {
            // Records the node it came from and its own id, giving "s>big" when it is entered from
            // start.
            trail.add(e.getPriorNodeId() + ">" + e.getDefine().getId());
            e.set("r", "big:" + e.get("n") + e.get("k"));
        }), e -> trail.add("callback"));
        NodeBuilder sm = fb.node("small", "小");
        sm.biz(small);
        NodeBuilder end = fb.node("e", "结束");
        end.asEnd();
        // t1 is taken only when n > 10. t2 has no condition, so start falls through to small
        // otherwise: 42 goes to big, and 3 goes to small.
        fb.transition("t1", start, big, e -> ((Long) e.get("n")) > 10);
        fb.transition("t2", start, sm, null);
        fb.transition("t3", big, end, null);
        fb.transition("t4", sm, end, null);
        // Execution ids are built from the runtime id "p1"; "p1-2" is the execution that entered
        // big through t1.
        return new FlowRuntimeImpl(fb.end(), "p1");
    }

    @Test
    void runsNodesAlongTransitionsWithVariables() {
        List<String> trail = new ArrayList<String>();
        FlowRuntimeImpl rt = runtime(trail, app(e -> e.set("r", "small")));
        assertEquals(FlowRuntime.State.Created, rt.getState());
        rt.execute(42L);
        assertEquals(FlowRuntime.State.Closed, rt.getState());
        assertEquals(Arrays.asList("s>big", "callback"), trail);
        assertEquals(Arrays.asList("big:42k0"), rt.getOutput());
        assertEquals("t1", rt.getExecution("p1-2").getTransitionId());
        assertNull(rt.getError());

        FlowRuntimeImpl again = runtime(trail, app(e -> e.set("r", "small")));
        // A newly built runtime over the same definition restored from toJson comes back closed,
        // with the same output and execution records.
        again.restore(rt.toJson());
        assertTrue(again.isClosed());
        assertEquals(rt.getOutput(), again.getOutput());
        assertEquals("t1", again.getExecution("p1-2").getTransitionId());

        FlowRuntimeImpl other = runtime(trail, app(e -> e.set("r", "small:" + e.get("n"))));
        other.execute(3L);
        assertEquals(Arrays.asList("small:3"), other.getOutput());
        // Setting a variable the flow does not declare returns false.
        assertFalse(other.set("nosuch", 1));
    }

    @Test
    void keepsErrorOrStopsWhenTerminated() {
        FlowRuntimeImpl failing = runtime(new ArrayList<String>(), app(e -> {
            throw new IllegalStateException("节点失败");
        }));
        // The node's exception reaches the caller of execute, yet the runtime still closes and
        // keeps the error, including in toJson under "error".
        assertThrows(IllegalStateException.class, () -> failing.execute(1L));
        assertEquals(FlowRuntime.State.Closed, failing.getState());
        assertEquals("节点失败", failing.getError().getMessage());
        assertEquals("节点失败", failing.toJson().get("error"));

        // A node that calls terminate leaves the runtime Terminated.
        FlowRuntimeImpl cancelled = runtime(new ArrayList<String>(), app(Execution::terminate));
        cancelled.execute(1L);
        assertEquals(FlowRuntime.State.Terminated, cancelled.getState());
        assertEquals(2, cancelled.getCounter());
        // resume on a terminated runtime leaves the counter at 2.
        cancelled.resume();
        assertEquals(2, cancelled.getCounter());
    }
}
