package kd.isc.iscb.platform.core.task;

/**
 * One kind of figures pushed to the data push endpoint.
 */
public interface DataPushHandler {
    /**
     * Builds and sends one push of this handler's figures.
     */
    void pushData();
}
