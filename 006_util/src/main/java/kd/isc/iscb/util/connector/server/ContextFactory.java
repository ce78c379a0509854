/*
 * Plug-in point: init runs once with the configuration and may add commands, and parseURL then
 * builds a context for each request.
 */
package kd.isc.iscb.util.connector.server;

import java.util.Map;

/**
 * 连接器的上下文工厂，类名配置在 connector.ini 的 CONTEXT_FACTORY，须有公共无参构造。
 */
public interface ContextFactory {

	/** 以 connector.ini 其余配置项初始化，返回要追加注册的命令。 */
	Iterable<? extends CommandExecutor> init(Map<String, String> cfg) throws Exception;

	ConnectorContext parseURL(String url, String queryString, Map<String, Object> params);
}
