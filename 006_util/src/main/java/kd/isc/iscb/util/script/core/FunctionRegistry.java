package kd.isc.iscb.util.script.core;

import java.util.Collection;

/**
 * 一个功能包的脚本函数，经 META-INF/services 由 ServiceLoader 发现。
 */
public interface FunctionRegistry {

	/**
	 * Read once, at the first evaluation in the process. Later registrations have no effect.
	 */
	Collection<NativeFunction> getFunctions();
}
