package kd.isc.iscb.util.db;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One result row keyed by lower-case column labels, in column order.
 */
public class DataRow extends LinkedHashMap<String, Object> {
    private static final long serialVersionUID = 2811553960234915587L;

    /**
     * A plain copy, so later changes to it leave this row untouched.
     */
    public Map<String, Object> toMap() {
        return new LinkedHashMap<String, Object>(this);
    }
}
