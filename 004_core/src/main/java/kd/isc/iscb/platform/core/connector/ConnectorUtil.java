package kd.isc.iscb.platform.core.connector;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectorUtil {

    public static void close(ConnectionWrapper cn) {
        if (cn != null) {
            cn.close();
        }
    }

    public static void doBatchAction(DynamicObject[] data, String operation) {
        if (!"save".equals(operation)) {
            throw new IscBizException("不支持的批量操作：" + operation);
        }
        SaveServiceHelper.save(data);
    }

    public static Map<String, String> getThirdLoginInfo(DynamicObject cfg, DynamicObject user) {
        throw new UnsupportedOperationException("[erp]");
    }

    public static String getIscHub(DynamicObject cfg) {
        throw new UnsupportedOperationException("[erp]");
    }

    public static boolean passwordRequired() {
        throw new UnsupportedOperationException("[erp]");
    }
}
