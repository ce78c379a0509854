/*
 * Builds a request context that acts as another user, looked up in bos_user by id.
 */
package kd.isc.iscb.platform.core.connector.self;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

public class ProxyUserUtil {

    /**
     * 复制当前上下文，切换为指定用户（bos_user的id）
     */
    public static RequestContext createRequestContext(RequestContext current, String userId) {
        // The id text is converted by D.l before the query, and only the id and name fields are
        // read.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,name",
                new QFilter[] { new QFilter("id", "=", D.l(userId)) });
        if (user == null) {
            throw new IscBizException("代理用户（id=" + userId + "）不存在。");
        }
        // Only the returned copy receives the new user id and name; current itself is not set
        // here.
        RequestContext ctx = current.copy();
        ctx.setUserId(D.s(user.get("id")));
        ctx.setUserName(user.getString("name"));
        return ctx;
    }
}
