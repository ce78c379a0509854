package kd.isc.iscb.platform.core.dts;

import java.util.Map;

public class ImportDynamicObject {

    public static Object innerImport(String json) {
        throw new UnsupportedOperationException("[tasks]");
    }

    public static Object executeImport(Map<String, Object> data) {
        throw new UnsupportedOperationException("[forms]");
    }
}
