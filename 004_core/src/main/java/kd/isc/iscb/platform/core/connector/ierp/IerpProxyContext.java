/*
 * Sends commands to a remote ERP connector over HTTP, at the address derived from the connection
 * config given at construction. invoke posts the parameters through post, which parses the JSON
 * reply and turns any reply carrying a stackTrace into an IscBizException that names the command.
 * While the reply is a map whose $keep-waiting passes D.x, invoke polls with get_result and that
 * reply's $id, pausing 200 ms before each poll.
 */
package kd.isc.iscb.platform.core.connector.ierp;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 远程ERP连接器的代理上下文
 */
public class IerpProxyContext {

    private final DynamicObject cfg;

    public IerpProxyContext(DynamicObject cfg) {
        this.cfg = cfg;
    }

    public String getRemoteURL() {
        return IerpUtil.generateURI(cfg).toString();
    }

    /**
     * 向远程ERP的连接器发送命令并等待结果：答复要求等待时凭 $id 以 get_result 取回；命令的异常以其消息抛出。
     */
    public Object invoke(Map<String, Object> params) {
        String url = getRemoteURL();
        Object result = post(url, params);
        // The loop has no round limit; it ends only when a reply is not a map, its $keep-waiting
        // fails D.x, or post throws.
        while (result instanceof Map && D.x(((Map<?, ?>) result).get("$keep-waiting"))) {
            Map<String, Object> next = new HashMap<String, Object>();
            next.put("command", "get_result");
            next.put("$id", ((Map<?, ?>) result).get("$id"));
            D.sleep(200);
            result = post(url, next);
        }
        return result;
    }

    private static Object post(String url, Map<String, Object> params) {
        Object result = Json.toObject(NetUtil.asyncHttpInvoke(url, params).join());
        if (result instanceof Map && ((Map<?, ?>) result).containsKey("stackTrace")) {
            throw new IscBizException("远程ERP执行命令（" + params.get("command") + "）失败：" + ((Map<?, ?>) result).get("message"));
        }
        return result;
    }
}
