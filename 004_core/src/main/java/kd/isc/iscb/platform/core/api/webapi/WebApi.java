package kd.isc.iscb.platform.core.api.webapi;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A WebAPI definition (isc_apic_webapi).
 */
public class WebApi {
    private final DynamicObject cfg;

    public WebApi(DynamicObject cfg) {
        this.cfg = cfg;
    }

    public static WebApi get(long id) {
        throw new UnsupportedOperationException("[flows]");
    }

    public DynamicObject getCfg() {
        return cfg;
    }
}
