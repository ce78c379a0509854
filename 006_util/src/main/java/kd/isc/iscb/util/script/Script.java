/*
 * Compiles script text once on a shared Nashorn engine and evaluates it against per-call bindings,
 * into which the NativeFunctions of all FunctionRegistry services are bound by name. Variables
 * that are functions or Contexts are wrapped so scripts can call them, or read and write them. A
 * non-null variable named this routes evaluation through a helper. Results return as plain lists,
 * maps and values.
 */
package kd.isc.iscb.util.script;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;

import javax.script.Bindings;
import javax.script.Compilable;
import javax.script.CompiledScript;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;
import javax.script.SimpleBindings;
import javax.script.SimpleScriptContext;

import org.openjdk.nashorn.api.scripting.AbstractJSObject;
import org.openjdk.nashorn.api.scripting.NashornException;
import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;
import org.openjdk.nashorn.api.scripting.ScriptObjectMirror;

import com.alibaba.fastjson.JSON;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.RuntimeContext;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.FunctionRegistry;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 平台脚本：以 Nashorn 编译和执行，所有注册的 NativeFunction 可按 name() 在脚本中调用。
 */
public final class Script {

	/**
	 * Must stay declared before runner, whose initializer compiles through this engine during
	 * class initialization.
	 */
	private static final ScriptEngine engine = new NashornScriptEngineFactory().getScriptEngine();
	/**
	 * Set once by getFunctions; volatile so the double-checked read sees a fully built list.
	 */
	private static volatile List<NativeFunction> functions;
	/**
	 * Evaluates $$script inside a function invoked with .call($$this), so the text sees that value
	 * as this; eval returns the value of the text's last statement.
	 */
	private static final CompiledScript runner = compile("(function() { return eval(arguments[0]); }).call($$this, $$script)").compiled;

	private final String text;
	private final CompiledScript compiled;

	private Script(String text, CompiledScript compiled) {
		this.text = text;
		this.compiled = compiled;
	}

	public static Script compile(String text) {
		try {
			return new Script(text, ((Compilable) engine).compile(text));
		} catch (ScriptException e) {
			throw new IscBizException("脚本编译失败：" + e.getMessage(), e);
		}
	}

	public static Object parseJson(String json) {
		return JSON.parse(json);
	}

	/** 以 vars 为变量执行；NativeFunction 变量可作函数调用，Context 变量按名称读写，变量 this 为脚本的 this。 */
	public Object eval(Map<String, Object> vars) {
		RuntimeScriptContext ctx = new RuntimeScriptContext(new SimpleBindings());
		if (vars != null)
			for (Map.Entry<String, Object> e : vars.entrySet())
				ctx.getBindings(ScriptContext.ENGINE_SCOPE).put(e.getKey(), toScript(e.getValue(), ctx));
		return eval(ctx);
	}

	public Object eval(ScriptContext ctx) {
		// A plain ScriptContext is replaced by a RuntimeScriptContext that shares only its
		// engine-scope bindings, so native functions always get a RuntimeContext; that shared map
		// keeps any functions, $$this and $$script added below.
		RuntimeContext rc = ctx instanceof RuntimeContext ? (RuntimeContext) ctx
				: new RuntimeScriptContext(ctx.getBindings(ScriptContext.ENGINE_SCOPE));
		Bindings bindings = rc.getBindings(ScriptContext.ENGINE_SCOPE);
		// putIfAbsent lets an existing variable keep a name that a function also uses, and among
		// functions with the same name the first loaded wins.
		for (NativeFunction f : getFunctions())
			bindings.putIfAbsent(f.name(), new Function(f, rc));
		try {
			// Without a this value the precompiled text runs directly; with one, runner parses the
			// text again on every call.
			if (bindings.get("this") == null)
				return toJava(compiled.eval(rc));
			bindings.put("$$this", bindings.get("this"));
			bindings.put("$$script", text);
			return toJava(runner.eval(rc));
		} catch (ScriptException e) {
			Throwable cause = e.getCause();
			// An exception that a native function throws, such as IllegalArgumentException,
			// reaches the caller unchanged; NashornException script errors and other causes are
			// wrapped.
			if (cause instanceof RuntimeException && !(cause instanceof NashornException))
				throw (RuntimeException) cause;
			throw new IscBizException("脚本执行失败：" + e.getMessage(), e);
		}
	}

	@Override
	public String toString() {
		return text;
	}

	private static List<NativeFunction> getFunctions() {
		List<NativeFunction> list = functions;
		if (list == null) {
			synchronized (Script.class) {
				if ((list = functions) == null) {
					list = new ArrayList<NativeFunction>();
					// Uses Script's class loader and ServiceLoader order; the list is built once,
					// so registries added later are never seen.
					for (FunctionRegistry r : ServiceLoader.load(FunctionRegistry.class, Script.class.getClassLoader()))
						list.addAll(r.getFunctions());
					functions = list;
				}
			}
		}
		return list;
	}

	/** 脚本的值转为 Java 对象：数组为 List，对象为 Map，undefined 为 null。 */
	private static Object toJava(Object value) {
		// Example: the script value [1, {a: [2]}] becomes a List of 1 and a LinkedHashMap that
		// maps a to a List of 2.
		if (value instanceof ScriptObjectMirror) {
			ScriptObjectMirror m = (ScriptObjectMirror) value;
			if (m.isArray()) {
				int n = ((Number) m.getMember("length")).intValue();
				List<Object> list = new ArrayList<Object>(n);
				for (int i = 0; i < n; i++)
					list.add(toJava(m.getSlot(i)));
				return list;
			}
			if (m.isFunction())
				return m;
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Object> e : m.entrySet())
				map.put(e.getKey(), toJava(e.getValue()));
			return map;
		}
		return ScriptObjectMirror.isUndefined(value) ? null : value;
	}

	private static Object toScript(Object value, RuntimeContext ctx) {
		if (value instanceof NativeFunction)
			return new Function((NativeFunction) value, ctx);
		return value instanceof Context ? new ContextObject((Context) value) : value;
	}

	/**
	 * Unlike toJava, objects stay live ObjectArg views, so a native function's writes reach the
	 * script object; arrays are converted by Nashorn to a List.
	 */
	private static Object toArg(Object value) {
		if (value instanceof ScriptObjectMirror) {
			ScriptObjectMirror m = (ScriptObjectMirror) value;
			return m.isArray() ? m.to(List.class) : new ObjectArg(m);
		}
		return ScriptObjectMirror.isUndefined(value) ? null : value;
	}

	/** A script object handed to a function: changes reach the object, its array members read as lists. */
	private static final class ObjectArg extends AbstractMap<String, Object> {
		private final ScriptObjectMirror m;

		ObjectArg(ScriptObjectMirror m) {
			this.m = m;
		}

		@Override
		public Set<Entry<String, Object>> entrySet() {
			// Builds a fresh snapshot on each call, so size, iteration and containsKey copy every
			// member, and setValue on an entry changes only the copy; get and put reach the mirror
			// directly.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (String key : m.keySet())
				map.put(key, toArg(m.get(key)));
			return map.entrySet();
		}

		@Override
		public Object get(Object key) {
			return toArg(m.get(key));
		}

		@Override
		public Object put(String key, Object value) {
			return m.put(key, value);
		}
	}

	private static final class Function extends AbstractJSObject {
		private final NativeFunction f;
		private final RuntimeContext ctx;

		Function(NativeFunction f, RuntimeContext ctx) {
			this.f = f;
			this.ctx = ctx;
		}

		@Override
		public boolean isFunction() {
			return true;
		}

		@Override
		public Object call(Object thiz, Object... args) {
			// The this argument is ignored; the function sees the context this wrapper was made
			// with, and its result goes back to the script unconverted.
			Object[] a = new Object[args.length];
			for (int i = 0; i < a.length; i++)
				a[i] = toArg(args[i]);
			return f.call(ctx, a);
		}

		@Override
		public String toString() {
			return "function " + f.name() + "() { [native code] }";
		}
	}

	private static final class ContextObject extends AbstractJSObject {
		private final Context ctx;

		ContextObject(Context ctx) {
			this.ctx = ctx;
		}

		@Override
		public Object getMember(String name) {
			return ctx.get(name);
		}

		@Override
		public boolean hasMember(String name) {
			// A member holding null reads as absent.
			return ctx.get(name) != null;
		}

		@Override
		public void setMember(String name, Object value) {
			// Script objects become ObjectArg or List before they are stored; set's boolean result
			// is dropped.
			ctx.set(name, toArg(value));
		}
	}

	/**
	 * Only marks the context as a RuntimeContext, which MemoryUtil.checkCollectionMemorySize
	 * requires; the given map becomes engine scope.
	 */
	private static final class RuntimeScriptContext extends SimpleScriptContext implements RuntimeContext {
		RuntimeScriptContext(Bindings bindings) {
			setBindings(bindings, ENGINE_SCOPE);
		}
	}
}
