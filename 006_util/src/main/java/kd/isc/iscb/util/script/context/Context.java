/*
 * Reads and writes variables by name; scripts see it as an object.
 */
package kd.isc.iscb.util.script.context;

/**
 * 按名称读写变量的上下文。
 */
public interface Context {

	Object get(String name);

	boolean set(String name, Object value);
}
