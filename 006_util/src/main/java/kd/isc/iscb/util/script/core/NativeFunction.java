package kd.isc.iscb.util.script.core;

import javax.script.ScriptContext;

/**
 * 脚本中按 name() 调用的 Java 函数。
 */
public interface NativeFunction {

	/**
	 * The global name in scripts. When names are duplicated, the first function loaded keeps it.
	 */
	String name();

	/**
	 * Arguments arrive with arrays as lists, objects as maps and undefined as null.
	 */
	Object call(ScriptContext ctx, Object[] args);
}
