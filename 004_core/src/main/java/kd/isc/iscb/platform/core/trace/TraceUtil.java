/*
 * Reads an entity's disable_trace flag and, when the flag is set, tells TraceManager to turn
 * tracing off.
 */
package kd.isc.iscb.platform.core.trace;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.trace.TraceManager;

public class TraceUtil {

    /**
     * False for a null object and for entity types without a disable_trace property. Otherwise the
     * flag value is converted by D.x.
     */
    public static boolean isDisableTrace(DynamicObject obj) {
        if (obj == null)
            return false;
        if (obj.getDataEntityType().getProperties().containsKey("disable_trace")) {
            return D.x(obj.get("disable_trace"));
        } else {
            return false;
        }
    }

    public static void checkDisableTrace(DynamicObject obj) {
        if (isDisableTrace(obj)) {
            TraceManager.disableTrace();
        }
    }

}
