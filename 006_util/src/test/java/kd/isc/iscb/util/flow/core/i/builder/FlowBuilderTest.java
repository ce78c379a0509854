/*
 * Builds a small flow through the NodeBuilder calls of FlowBuilderImpl and checks that the Flow
 * returned by end() holds what was added: nodes, variables, patterns, listeners and transitions.
 * It also checks three build calls that must fail with IllegalArgumentException.
 */
package kd.isc.iscb.util.flow.core.i.builder;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.dt.DataTypes;
import kd.isc.iscb.util.flow.core.Event;
import kd.isc.iscb.util.flow.core.Flow;
import kd.isc.iscb.util.flow.core.NodeBuilder;
import kd.isc.iscb.util.flow.core.VariableScope;
import kd.isc.iscb.util.flow.core.i.c.app.InvokeListener;
import kd.isc.iscb.util.flow.core.i.model.NodeImpl;
import kd.isc.iscb.util.flow.core.i.pattern.Biz;
import kd.isc.iscb.util.flow.core.i.pattern.ChildrenMultiInstance;
import kd.isc.iscb.util.flow.core.i.pattern.ParallelSplit;
import kd.isc.iscb.util.flow.core.i.pattern.SyncMerge;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Listener;

public class FlowBuilderTest {

    /**
     * A no-op Application; only its identity matters, because the Biz pattern must hand back this
     * same instance.
     */
    private final Application app = new Application() {
        public void compile(VariableScope scope) {
        }

        public void invoke(kd.isc.iscb.util.flow.core.Execution e) {
        }
    };

    @Test
    public void flowHoldsWhatWasBuilt() {
        FlowBuilderImpl fb = new FlowBuilderImpl("f1", "订单同步");
        fb.variable("v1", "total", "合计", DataTypes.LONG).setDefaultValue(0L);
        NodeBuilder start = fb.node("start", "开始");
        start.asStart();
        start.biz(app);
        // andSplit is called twice, yet the node ends with three patterns (Biz, ParallelSplit,
        // ChildrenMultiInstance), so the repeated split adds no second pattern.
        start.andSplit();
        start.andSplit();
        // The node finds the flow-level variable by name, so getVariable also looks in the
        // enclosing flow.
        assertEquals("total", start.getVariable("total").getName());
        start.variable("v2", "rows", "行", DataTypes.STRING);
        // Splits over "rows" and passes "total" in and out; the child c1 must later find both
        // names.
        start.childrenMultiInstance("rows", new String[] {"total"}, new String[] {"total"});
        Listener listener = e -> { };
        start.listener(Event.Closed, listener);
        NodeBuilder child = start.node("c1", "子节点");
        child.xorMerge();
        NodeBuilder end = fb.node("end", "结束");
        end.asEnd();
        end.andMerge();
        // A null condition makes t1 unconditional.
        fb.transition("t1", start, end, null);
        assertTrue(start.hasOutGoings());
        assertEquals(1, end.inComingsCount());
        assertEquals(1, start.children().length);

        Flow flow = fb.end();
        assertEquals("订单同步", flow.getTitle());
        assertEquals(0L, flow.getVariable("total").getDefaultValue());
        // Only top-level nodes are children of the flow: index 0 is start and index 1 is end,
        // while c1 stays under start.
        NodeImpl s = (NodeImpl) flow.getChildren().get(0);
        assertTrue(s.isStart() && !s.isEnd());
        assertEquals(3, s.getPatterns().size());
        assertSame(app, ((Biz) s.getPatterns().get(0)).getApplication());
        assertTrue(s.exists(ParallelSplit.PATTERN));
        // biz(app) was given no callback, so none is stored.
        assertNull(((NodeBuilderImpl) start).getCallback());
        assertEquals("rows", ((ChildrenMultiInstance) s.getPatterns().get(2)).getSplitVar());
        assertSame(DataTypes.STRING, s.getVariable("rows").getType());
        assertEquals("rows", s.getChildren().get(0).find("rows").getName());
        assertEquals("total", s.getChildren().get(0).find("total").getName());
        InvokeListener il = (InvokeListener) s.getCommands().get(0);
        // Registering a listener adds an InvokeListener command to the node whose label is the
        // event's address plus 250000.
        assertEquals(Event.Closed.getAddress() + 250000, il.getLabel());
        assertEquals(Arrays.asList(listener), flow.getListeners());
        NodeImpl e = (NodeImpl) flow.getChildren().get(1);
        assertTrue(e.isEnd() && e.exists(SyncMerge.PATTERN));
        assertSame(s, e.getInComing().get(0).getFrom());
    }

    @Test
    public void buildErrors() {
        FlowBuilderImpl fb = new FlowBuilderImpl("f2", "流程");
        NodeBuilder a = fb.node("a", "A");
        NodeBuilder b = a.node("b", "B");
        // A second top-level node with the same id "a" is rejected.
        assertThrows(IllegalArgumentException.class, () -> fb.node("a", "A2"));
        a.variable("v", "x", "X", DataTypes.STRING);
        // A second variable named "x" is rejected on the same node, even with a new id and another
        // type.
        assertThrows(IllegalArgumentException.class, () -> a.variable("v9", "x", "X", DataTypes.LONG));
        // A transition from a to its own child b is rejected.
        assertThrows(IllegalArgumentException.class, () -> fb.transition("t", a, b, null));
    }
}
