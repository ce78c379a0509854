/*
 * Wraps one loaded isc_apic_webapi record; get loads it by id and throws IscBizException when none
 * exists, so a WebApi from get always holds a record, while the constructor takes any object as
 * given.
 */
package kd.isc.iscb.platform.core.api.webapi;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

/**
 * A WebAPI definition (isc_apic_webapi).
 */
public class WebApi {
    private final DynamicObject cfg;

    public WebApi(DynamicObject cfg) {
        this.cfg = cfg;
    }

    public static WebApi get(long id) {
        DynamicObject cfg = BusinessDataServiceHelper.loadSingle(id, "isc_apic_webapi");
        if (cfg == null) {
            throw new IscBizException("WebAPI（id=" + id + "）不存在或已被删除。");
        }
        return new WebApi(cfg);
    }

    public DynamicObject getCfg() {
        return cfg;
    }
}
