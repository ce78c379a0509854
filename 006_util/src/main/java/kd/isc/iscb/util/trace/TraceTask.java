package kd.isc.iscb.util.trace;

/**
 * A traced piece of work: override run, or invoke when the work has a result.
 */
public abstract class TraceTask {

    /**
     * By default runs run() and yields null. Overriding neither throws.
     */
    public Object invoke() {
        run();
        return null;
    }

    public void run() {
        throw new UnsupportedOperationException("跟踪任务" + getClass().getName() + "未实现run或invoke方法");
    }
}
