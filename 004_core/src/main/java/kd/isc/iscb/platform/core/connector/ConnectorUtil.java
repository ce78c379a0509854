/*
 * Small connector helpers: a close that accepts null, a batch save, and pass-throughs to IerpUtil
 * and to the application parameters for remote ERP login.
 */
package kd.isc.iscb.platform.core.connector;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ierp.IerpUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ConnectorUtil {

    public static void close(ConnectionWrapper cn) {
        if (cn != null) {
            cn.close();
        }
    }

    public static void doBatchAction(DynamicObject[] data, String operation) {
        // Only "save" is accepted; any other operation, null included, throws before anything is
        // saved.
        if (!"save".equals(operation)) {
            throw new IscBizException("不支持的批量操作：" + operation);
        }
        SaveServiceHelper.save(data);
    }

    public static Map<String, String> getThirdLoginInfo(DynamicObject cfg, DynamicObject user) {
        return IerpUtil.getThirdLoginInfo(cfg, user);
    }

    /**
     * 集成云的标识：本集成云使用的账套（账套ID,租户ID），部署时随访问键交给远程ERP，取消部署时核对。
     */
    public static String getIscHub(DynamicObject cfg) {
        // cfg is not read; the result depends only on IerpUtil.
        return IerpUtil.getAccountKey();
    }

    /**
     * 应用参数 ierp_password_required 为真时，登录远程ERP须带代理用户的密码。
     */
    public static boolean passwordRequired() {
        return D.x(AppParameterServiceHelper.getParameterFromCache("ierp_password_required"));
    }
}
