package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.plugin.Application;
import kd.isc.iscb.util.flow.core.plugin.Callback;

/**
 * The node runs the application; the callback, when given, is called once its work is complete.
 */
public final class Biz implements Pattern {
    private final Application application;
    /**
     * Optional; null means no callback.
     */
    private final Callback callback;

    public Biz(Application application, Callback callback) {
        // The application is required; the callback may be null.
        if (application == null) {
            throw new IllegalArgumentException("业务节点的应用不能为空");
        }
        this.application = application;
        this.callback = callback;
    }

    public Application getApplication() {
        return application;
    }

    public Callback getCallback() {
        return callback;
    }
}
