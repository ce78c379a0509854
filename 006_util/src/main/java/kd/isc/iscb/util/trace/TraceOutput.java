package kd.isc.iscb.util.trace;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Where finished trace items go. With no output installed nothing is traced.
 */
public interface TraceOutput {
    /**
     * Checked on every traced call, so clearing it turns tracing off.
     */
    AtomicReference<TraceOutput> INSTANCE = new AtomicReference<TraceOutput>();

    void save(TraceItem item);

    boolean isTraceEnabled();

    boolean isHttpTraceEnabled(String url);

    /**
     * Must not return 0: a trace id of 0 starts a new trace, and a prior id of 0 means no caller.
     */
    long newId();

    String getUserName();
}
