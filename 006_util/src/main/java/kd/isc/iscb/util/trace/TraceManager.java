package kd.isc.iscb.util.trace;

/**
 * Keeps the current trace item of each thread. A traced call makes an item under the current one,
 * runs the task with it as current and saves it through TraceOutput.INSTANCE when it ends.
 */
public class TraceManager {
    /**
     * Per thread. Another thread sees no item unless it runs through trace(TraceItem, TraceTask).
     */
    private static final ThreadLocal<TraceItem> CURRENT = new ThreadLocal<TraceItem>();

    public static TraceItem current() {
        return CURRENT.get();
    }

    public static void disableTrace() {
        TraceItem item = CURRENT.get();
        if (item != null) {
            item.disableTrace();
        }
    }

    /**
     * Traces an entry call in the given trace; a trace id of 0 starts a new trace.
     */
    public static Object trace(long traceId, String type, String number, long defId, TraceTask task) {
        // With no output, tracing off, or a disabled current item, the task runs untraced and the
        // current item stays as it is.
        TraceOutput output = getOutput();
        if (output == null) {
            return task.invoke();
        }
        TraceItem prior = CURRENT.get();
        long id = output.newId();
        // For example, with traceId 0 and a new id of 42, the item has id 42 and trace id 42.
        TraceItem item = new TraceItem(id, traceId == 0 ? id : traceId, type, number, defId, prior);
        return execute(output, item, task);
    }

    /**
     * Traces a call in the trace of the current item, or in a new trace when there is none.
     */
    public static Object run(String type, String number, long defId, TraceTask task) {
        TraceOutput output = getOutput();
        if (output == null) {
            return task.invoke();
        }
        TraceItem prior = CURRENT.get();
        long id = output.newId();
        TraceItem item = new TraceItem(id, prior == null ? id : prior.getTraceId(), type, number, defId, prior);
        return execute(output, item, task);
    }

    /**
     * Runs the task with the given item as current, e.g. on another thread; nothing is saved.
     */
    public static Object trace(TraceItem current, TraceTask task) {
        TraceItem prior = CURRENT.get();
        CURRENT.set(current);
        try {
            return task.invoke();
        } finally {
            // Restored even when the task throws, so a failed task never stays current.
            restore(prior);
        }
    }

    /**
     * Names the outermost project method on the stack, for a call whose entry is not known.
     */
    public static String findBestEntryOfUnknownTrace() {
        String entry = null;
        for (StackTraceElement e : Thread.currentThread().getStackTrace()) {
            String cls = e.getClassName();
            // getStackTrace lists the innermost frame first, so the last match is the outermost
            // frame. For example, kd.isc.a.Foo.run gives "Foo.run".
            if (cls.startsWith("kd.isc.") && !cls.startsWith("kd.isc.iscb.util.trace.")
                    && !cls.startsWith("kd.isc.iscb.platform.core.trace.")) {
                entry = cls.substring(cls.lastIndexOf('.') + 1) + "." + e.getMethodName();
            }
        }
        return entry == null ? "unknown" : entry;
    }

    private static TraceOutput getOutput() {
        TraceItem prior = CURRENT.get();
        // Disabling an item therefore suppresses every traced call nested under it.
        if (prior != null && prior.isDisableTrace()) {
            return null;
        }
        TraceOutput output = TraceOutput.INSTANCE.get();
        return output == null || !output.isTraceEnabled() ? null : output;
    }

    private static Object execute(TraceOutput output, TraceItem item, TraceTask task) {
        TraceItem prior = CURRENT.get();
        CURRENT.set(item);
        boolean success = false;
        try {
            Object result = task.invoke();
            success = true;
            return result;
        } finally {
            // The caller is restored before saving, so save runs with the caller as current. An
            // item disabled during its own task is finished but not saved.
            restore(prior);
            item.finish(success);
            if (!item.isDisableTrace()) {
                output.save(item);
            }
        }
    }

    private static void restore(TraceItem prior) {
        if (prior == null) {
            // remove rather than set(null), so the thread's entry is cleared on pooled threads.
            CURRENT.remove();
        } else {
            CURRENT.set(prior);
        }
    }
}
