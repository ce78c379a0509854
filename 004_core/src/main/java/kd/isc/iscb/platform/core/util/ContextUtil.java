/*
 * Switches the thread to a proxy user's request context, found by looking up the user number in
 * bos_user.
 */
package kd.isc.iscb.platform.core.util;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.platform.core.connector.self.ProxyUserUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ContextUtil {

    /**
     * 切换到代理用户（用户编码）的上下文；未指定代理用户或即为当前用户时不切换，返回null
     */
    public static RequestContext restoreAndGetContext(RequestContext current, String proxyUser) {
        if (proxyUser == null) {
            return null;
        }
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id",
                new QFilter[] { new QFilter("number", "=", proxyUser) });
        // An unknown number fails rather than running as the current user.
        if (user == null) {
            throw new IscBizException("代理用户“" + proxyUser + "”不存在。");
        }
        String userId = D.s(user.get("id"));
        if (userId.equals(current.getUserId())) {
            return null;
        }
        RequestContext ctx = ProxyUserUtil.createRequestContext(current, userId);
        // The new context is made active here and never undone by this method, so a caller that
        // gets a non-null result must restore the earlier context itself.
        RequestContextCreator.restoreForMQ(ctx);
        return ctx;
    }
}
