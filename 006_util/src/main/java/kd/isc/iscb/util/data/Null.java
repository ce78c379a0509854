package kd.isc.iscb.util.data;

import com.alibaba.fastjson.JSONAware;

/**
 * Stands for a null result where null means "no result yet"; written as JSON null.
 */
public final class Null implements JSONAware {
    public static final Null NULL = new Null();

    private Null() {
    }

    /**
     * Turns null into NULL so it can be stored where null means absent; other values pass through
     * unchanged.
     */
    public static Object wrap(Object value) {
        return value == null ? NULL : value;
    }

    @Override
    public String toJSONString() {
        return "null";
    }
}
