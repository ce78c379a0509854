package kd.isc.iscb.platform.core.sf;

/**
 * Releases a service flow definition: its current design becomes the released version that runs.
 */
public class ServiceFlowReleaser {
    public static void releaseDefine(long flowId) {
        throw new UnsupportedOperationException("[flows]");
    }
}
