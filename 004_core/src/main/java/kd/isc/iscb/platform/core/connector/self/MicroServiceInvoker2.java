package kd.isc.iscb.platform.core.connector.self;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 连接类型脚本中调用微服务的函数 invokeMicroService2
 */
public class MicroServiceInvoker2 implements NativeFunction {

    @Override
    public String name() {
        return "invokeMicroService2";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        throw new UnsupportedOperationException("[erp]");
    }
}
