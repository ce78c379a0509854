package kd.isc.iscb.util.misc.mem;

import javax.script.ScriptContext;

/**
 * 脚本运行时上下文：Script 创建的 ScriptContext 实现本接口，脚本函数据此做资源检查。
 */
public interface RuntimeContext extends ScriptContext {
}
