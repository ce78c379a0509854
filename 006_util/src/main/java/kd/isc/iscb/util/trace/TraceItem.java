package kd.isc.iscb.util.trace;

import java.sql.Timestamp;

/**
 * One traced call. The prior id and tag point at the item it was called from and at the tag that
 * item had at that moment.
 */
public class TraceItem {
    private final long id;
    private final long traceId;
    private final String type;
    private final String number;
    private final long defId;
    private final long priorId;
    private final String priorTag;
    /**
     * Taken when the item is created, and the elapsed time is measured from here.
     */
    private final Timestamp startTime = new Timestamp(System.currentTimeMillis());
    private int elapsedTime;
    private State state = State.Running;
    private String tag;
    private boolean disableTrace;

    TraceItem(long id, long traceId, String type, String number, long defId, TraceItem prior) {
        this.id = id;
        this.traceId = traceId;
        this.type = type;
        this.number = number;
        this.defId = defId;
        // 0 means no caller. The tag is copied now, so a later setTag on the caller does not
        // change it.
        this.priorId = prior == null ? 0 : prior.id;
        this.priorTag = prior == null ? null : prior.tag;
    }

    void finish(boolean success) {
        // Milliseconds cast to int, which overflows after 2^31 ms, about 24.8 days.
        elapsedTime = (int) (System.currentTimeMillis() - startTime.getTime());
        state = success ? State.Complete : State.Failed;
    }

    public long getId() {
        return id;
    }

    public long getTraceId() {
        return traceId;
    }

    public String getType() {
        return type;
    }

    public String getNumber() {
        return number;
    }

    public long getDefId() {
        return defId;
    }

    public long getPriorId() {
        return priorId;
    }

    public String getPriorTag() {
        return priorTag;
    }

    public Timestamp getStartTime() {
        return startTime;
    }

    public int getElapsedTime() {
        return elapsedTime;
    }

    public State getState() {
        return state;
    }

    /**
     * Marks where this item is now (e.g. the activity of a flow); calls traced from here record it
     * as their prior tag.
     */
    public void setTag(String tag) {
        this.tag = tag;
    }

    public boolean isDisableTrace() {
        return disableTrace;
    }

    /**
     * A disabled item is not saved, and the calls made under it are not traced.
     */
    public void disableTrace() {
        disableTrace = true;
    }

    public void enableTrace() {
        disableTrace = false;
    }

    public enum State {
        Running,
        Complete,
        Failed
    }
}
