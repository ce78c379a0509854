/*
 * Script function that finds a service by reflection and passes every argument after the first
 * three to one of its methods.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.lang.reflect.Method;

import javax.script.ScriptContext;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 连接类型脚本中调用微服务的函数 invokeMicroService2(工厂类全路径名, 服务名, 方法名, 参数...)：
 * 由工厂类的静态 getService(服务名) 取得服务，按方法名与参数个数调用
 */
public class MicroServiceInvoker2 implements NativeFunction {

    @Override
    public String name() {
        return "invokeMicroService2";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        if (args.length < 3) {
            throw new IscBizException("invokeMicroService2 至少需要工厂类、服务名和方法名三个参数。");
        }
        Object[] params = new Object[args.length - 3];
        System.arraycopy(args, 3, params, 0, params.length);
        try {
            // The named class must have a public static getService(String), which is invoked with
            // the service name converted to text by D.s.
            Object service = Class.forName(D.s(args[0])).getMethod("getService", String.class).invoke(null, D.s(args[1]));
            // Only the method name and the parameter count are compared, so among overloads of
            // equal arity the first one getMethods returns is called, and argument types are not
            // checked.
            for (Method m : service.getClass().getMethods()) {
                if (m.getName().equals(D.s(args[2])) && m.getParameterCount() == params.length) {
                    return m.invoke(service, params);
                }
            }
        } catch (ReflectiveOperationException e) {
            throw new IscBizException("调用微服务" + args[0] + "." + args[1] + "." + args[2] + "失败：" + e, e);
        }
        // Reached when no public method of the service matched both the name and the count.
        throw new IscBizException("微服务" + args[0] + "." + args[1] + "没有" + params.length + "个参数的方法：" + args[2]);
    }
}
