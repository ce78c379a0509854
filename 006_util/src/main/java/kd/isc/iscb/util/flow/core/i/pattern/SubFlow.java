package kd.isc.iscb.util.flow.core.i.pattern;

import kd.isc.iscb.util.flow.core.i.model.Pattern;
import kd.isc.iscb.util.flow.core.plugin.SubFlowLoader;

/**
 * The node calls the flow the loader supplies, passing params in and copying returns back.
 */
public final class SubFlow implements Pattern {
    private final SubFlowLoader loader;
    private final String[] params;
    private final String[] returns;

    public SubFlow(SubFlowLoader loader, String[] params, String[] returns) {
        // Only the loader is checked; params and returns are kept as given, without copying.
        if (loader == null) {
            throw new IllegalArgumentException("子流程的加载器不能为空");
        }
        this.loader = loader;
        this.params = params;
        this.returns = returns;
    }
}
