/*
 * Checks how TraceManager nests trace items. The TraceOutput held in TraceOutput.INSTANCE receives
 * finished items through save(), and the test's output collects them in saved in the order they
 * finish, so inner items come before the outer one.
 */
package kd.isc.iscb.util.trace;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

public class TraceManagerTest {
    private final List<TraceItem> saved = new ArrayList<TraceItem>();

    /**
     * Ids start at 101. The enabled flag answers both trace checks.
     */
    private TraceOutput output(boolean enabled) {
        AtomicLong ids = new AtomicLong(100);
        return new TraceOutput() {
            public void save(TraceItem item) {
                saved.add(item);
            }

            public boolean isTraceEnabled() {
                return enabled;
            }

            public boolean isHttpTraceEnabled(String url) {
                return enabled;
            }

            public long newId() {
                return ids.incrementAndGet();
            }

            public String getUserName() {
                return "admin";
            }
        };
    }

    private static TraceTask task(Runnable r, Object result) {
        return new TraceTask() {
            public Object invoke() {
                r.run();
                return result;
            }
        };
    }

    @AfterEach
    public void reset() {
        // INSTANCE is shared state, so it is cleared after each test so that one test's output
        // cannot leak into the next.
        TraceOutput.INSTANCE.set(null);
    }

    @Test
    public void nestedCallsAreSaved() {
        TraceOutput.INSTANCE.set(output(true));
        // Starts the outer item with trace id 9 and definition id 7.
        Object r = TraceManager.trace(9, "EXE_JOB", "job", 7, task(() -> {
            // The tag set on the current (outer) item becomes the prior tag of items started
            // inside it.
            TraceManager.current().setTag("node1");
            assertEquals("x", TraceManager.run("EXE_SFP", "p1", 8, task(() -> { }, "x")));
            // p2 turns tracing off from inside, and only three items are saved: p1, p3 and the
            // outer one. p2's item is therefore dropped.
            TraceManager.run("EXE_SFP", "p2", 8, task(TraceManager::disableTrace, null));
            // The exception still reaches the caller, but the item is saved with state Failed.
            assertThrows(IllegalStateException.class, () -> TraceManager.run("EXE_SFP", "p3", 8,
                    task(() -> { throw new IllegalStateException(); }, null)));
        }, "ok"));
        assertEquals("ok", r);
        // Once the outer call returns, no item is current.
        assertNull(TraceManager.current());
        assertEquals(3, saved.size());
        TraceItem inner = saved.get(0), failed = saved.get(1), outer = saved.get(2);
        assertEquals("p1", inner.getNumber());
        // Nested items carry the outer item's trace id and point to it as their prior item.
        assertEquals(9, inner.getTraceId());
        assertEquals(outer.getId(), inner.getPriorId());
        assertEquals("node1", inner.getPriorTag());
        assertEquals(TraceItem.State.Complete, inner.getState());
        assertEquals(TraceItem.State.Failed, failed.getState());
        assertEquals(7, outer.getDefId());
        // The outer item has no parent, so its prior id is 0.
        assertEquals(0, outer.getPriorId());
    }

    @Test
    public void disabledOutputOnlyRuns() {
        TraceOutput.INSTANCE.set(output(false));
        // With tracing disabled, the task still runs and its result is returned, but no item is
        // current and nothing is saved.
        assertEquals(1, TraceManager.run("EXE_SFP", "p", 1, task(() -> assertNull(TraceManager.current()), 1)));
        assertTrue(saved.isEmpty());
    }
}
