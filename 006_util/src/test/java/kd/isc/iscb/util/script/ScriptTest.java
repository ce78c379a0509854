/*
 * Checks the script engine through Script.compile(...).eval(map). It covers the split and addAll
 * built-ins, the collection size limit, how script values become Java values, compile and runtime
 * errors, and binding "this" and native functions as variables.
 */
package kd.isc.iscb.util.script;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.script.ScriptContext;

import com.alibaba.fastjson.JSON;
import org.junit.jupiter.api.Test;

import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.mem.MemoryUtil;
import kd.isc.iscb.util.script.context.Context;
import kd.isc.iscb.util.script.core.NativeFunction;

public class ScriptTest {

	/**
	 * vars holds alternating name/value pairs, so an odd count fails on vars[i + 1].
	 */
	private static Object eval(String text, Object... vars) {
		Map<String, Object> map = new HashMap<String, Object>();
		for (int i = 0; i < vars.length; i += 2)
			map.put((String) vars[i], vars[i + 1]);
		return Script.compile(text).eval(map);
	}

	@Test
	public void splitFromScript() {
		// 10 over 3 leaves 1, which goes to the first part: 4 + 3 + 3, returned as Longs.
		assertArrayEquals(new Object[] { 4L, 3L, 3L }, (Object[]) eval("split(10, 3)"));
		assertArrayEquals(new Object[] { new BigDecimal("3.35"), new BigDecimal("3.35"), new BigDecimal("3.35") },
				(Object[]) eval("split(n, 3)", "n", new BigDecimal("10.05")));
		// Scale 10 is kept. The last unit 1E-10 that cannot be shared evenly goes to the first
		// part: 0.5000000001 + 0.5000000000.
		assertArrayEquals(new Object[] { new BigDecimal("0.5000000001"), new BigDecimal("0.5000000000") },
				(Object[]) eval("split(n, 2)", "n", new BigDecimal("1.0000000001")));
		// Scale -2 makes the unit 100: 12 units over 5 is 2 each with 2 left, so 300 + 300 + 200 +
		// 200 + 200 = 1.2E+3.
		assertArrayEquals(new Object[] { new BigDecimal("3E+2"), new BigDecimal("3E+2"), new BigDecimal("2E+2"), new BigDecimal("2E+2"),
				new BigDecimal("2E+2") }, (Object[]) eval("split(n, 5)", "n", new BigDecimal("1.2E+3")));
	}

	@Test
	public void addAllFromScript() {
		List<Object> target = new ArrayList<Object>(Arrays.asList("a"));
		// addAll appends in place to a Java list and returns that same target.
		assertEquals(Arrays.asList("a", 1, "b"), eval("addAll(target, [1, 'b'])", "target", target));
		assertEquals(Arrays.asList("a", 1, "b"), target);
		// 目标是脚本数组时就地追加
		assertEquals(Arrays.asList(0, "x", "y"), eval("var a = [0]; addAll(a, src); a", "src", Arrays.asList("x", "y")));
		Map<String, Object> m = new HashMap<String, Object>();
		// A Java map target receives the script object's entries.
		eval("addAll(m, {k: 'v'})", "m", m);
		assertEquals("v", m.get("k"));
		// A script-object target gains the new key and still serializes as a JSON object.
		assertEquals("{\"x\":1,\"y\":[2]}", JSON.toJSONString(eval("var o = {x: 1}; addAll(o, {y: [2]}); o")));
		// A string is not a container addAll can fill.
		assertThrows(UnsupportedOperationException.class, () -> eval("addAll('s', [1])"));
	}

	@Test
	public void addAllStopsAtCollectionLimit() {
		// The limit is read from a JVM-wide system property, so it is cleared in finally to keep
		// other tests unaffected.
		System.setProperty(MemoryUtil.MAX_COLLECTION_SIZE, "2");
		try {
			List<Object> target = new ArrayList<Object>();
			assertThrows(IscBizException.class, () -> eval("addAll(t, [1, 2, 3, 4])", "t", target));
			// The limit fails only once the size goes past 2. The three elements added before the
			// failure stay in the list.
			assertEquals(Arrays.asList(1, 2, 3), target);
		} finally {
			System.clearProperty(MemoryUtil.MAX_COLLECTION_SIZE);
		}
	}

	@Test
	public void valuesAndErrors() {
		// undefined becomes null, and nested script arrays and objects come back as Java lists and
		// maps.
		Map<?, ?> m = (Map<?, ?>) eval("({a: [1, {b: 'x'}], c: undefined})");
		assertEquals("{a=[1, {b=x}], c=null}", m.toString());
		assertEquals("b", ((Map<?, ?>) Script.parseJson("{\"a\":\"b\"}")).get("a"));
		// A syntax error surfaces at compile time as IscBizException; a script throw surfaces from
		// eval as the same type.
		assertThrows(IscBizException.class, () -> Script.compile("var = ;"));
		assertThrows(IscBizException.class, () -> eval("throw 'x'"));
	}

	@Test
	public void thisContextAndFunctionVariables() {
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("a", 2);
		// Bound under the variable name "this", so this.a reads from data and this.c = 'x' writes
		// back into it.
		Context self = new Context() {
			public Object get(String name) {
				return data.get(name);
			}

			public boolean set(String name, Object value) {
				data.put(name, value);
				return true;
			}
		};
		NativeFunction twice = new NativeFunction() {
			public String name() {
				return "twice";
			}

			public Object call(ScriptContext ctx, Object[] args) {
				return ((Number) args[0]).intValue() * 2;
			}
		};
		// twice(this.a) is 2 * 2 = 4, and 4 + 3 gives 7.
		assertEquals(7, ((Number) eval("var b = twice(this.a); this.c = 'x'; b + 3", "this", self, "twice", twice)).intValue());
		assertEquals("x", data.get("c"));
	}
}
