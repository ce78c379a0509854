package kd.isc.iscb.platform.core.dc;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * One execution (isc_data_copy_execution) of a data copy trigger.
 */
public class DataCopyTask {
    /**
     * How an execution was started; the script forms come from StartEventDataCopy.
     */
    public enum InitType {
        SCRIPT_SYNC, SCRIPT_ASYN
    }

    public static DynamicObject create(long triggerId, Map<String, Object> params, InitType type) {
        throw new UnsupportedOperationException("[copy+mq]");
    }

    /**
     * Runs the execution on this thread and returns the number of records copied.
     */
    public static int execute(DynamicObject execution) {
        throw new UnsupportedOperationException("[copy+mq]");
    }

    /**
     * Submits the execution to run in the background.
     */
    public static void start(DynamicObject execution) {
        throw new UnsupportedOperationException("[copy+mq]");
    }
}
