package kd.isc.iscb.platform.core.connector.apic.doc;

import kd.bos.dataentity.entity.DynamicObject;

public class JsonSampleUtil {

    public static DynamicObject findMetaByDataSchema(DynamicObject meta, String dataSchema) {
        throw new UnsupportedOperationException("[forms]");
    }
}
