/*
 * The channel a command writes to; getId names the staged record that later chunks are stored
 * under.
 */
package kd.isc.iscb.util.connector.server;

import java.util.Map;

/**
 * 命令的返回通道：首个结果交给等待的请求，其余（或超时后到达的）结果分块暂存，凭 id 取回。
 */
public interface Returns {

	void setResult(Map<String, Object> result, boolean hasMore);

	void setResult(Object result);

	String getId();

	Object getResult();
}
