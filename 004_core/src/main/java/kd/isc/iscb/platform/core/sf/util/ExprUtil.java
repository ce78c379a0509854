package kd.isc.iscb.platform.core.sf.util;

import kd.isc.iscb.platform.core.sf.ExprGetter;
import kd.isc.iscb.util.flow.core.Execution;

public class ExprUtil {
    /**
     * The value to assign; an unset getter gives null.
     */
    public static Object evalAssignValue(Execution e, ExprGetter getter) {
        return getter == null ? null : getter.get(e);
    }
}
