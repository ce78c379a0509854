package kd.isc.iscb.platform.core.connector.ierp;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 远程ERP连接器的代理上下文
 */
public class IerpProxyContext {

    private final DynamicObject cfg;

    public IerpProxyContext(DynamicObject cfg) {
        this.cfg = cfg;
    }

    public String getRemoteURL() {
        throw new UnsupportedOperationException("[erp]");
    }

    public Object invoke(Map<String, Object> params) {
        throw new UnsupportedOperationException("[erp]");
    }
}
