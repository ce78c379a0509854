package kd.isc.iscb.platform.core.dc;

import kd.bos.dataentity.entity.DynamicObject;

public class DataCopyOpenApi {
    /**
     * The data copy trigger (isc_data_copy_trigger) with this number.
     */
    public static DynamicObject getTrigger(String number) {
        throw new UnsupportedOperationException("[copy+mq]");
    }
}
