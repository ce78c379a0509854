/*
 * Script function split: divides an Integer, Long or BigDecimal as evenly as possible into n parts
 * and returns them in an array. Integer and Long values go straight to the long routine, so their
 * parts come back as Long.
 */
package kd.isc.iscb.util.script.feature.tool.number;

import java.math.BigDecimal;

import javax.script.ScriptContext;

import kd.isc.iscb.util.script.core.NativeFunction;

public class Split implements NativeFunction {
	@Override
	public String name() {
		return "split";
	}

	// 将数值尽量平均地拆分为n份，余数按最小单位逐个加到前面的份上
	@Override
	public Object call(ScriptContext ctx, Object[] args) {
		Number source = (Number) args[0];
		int n = ((Number) args[1]).intValue();
		// With n of one or less, the source, even a null one, is the only element returned.
		if (n <= 1) {
			return new Object[] { source };
		}
		if (source == null) {
			return new Object[n];
		}
		if (source instanceof Integer) {
			return split(((Integer) source).intValue(), n);
		}
		if (source instanceof Long) {
			return split(((Long) source).longValue(), n);
		}
		if (source instanceof BigDecimal) {
			return split((BigDecimal) source, n);
		}
		throw new UnsupportedOperationException("Can't split " + source.getClass() + " value.");

	}

	private Object split(BigDecimal source, int n) {
		// Example: 10.00 has scale 2, so the multiplier is 100 and the 1000 units split in 3
		// become 334, 333, 333, which map back to 3.34, 3.33, 3.33.
		BigDecimal multiplier = BigDecimal.ONE.scaleByPowerOfTen(source.scale());
		Object[] raw = split(source.multiply(multiplier).longValue(), n);
		for (int i = 0; i < n; i++) {
			raw[i] = new BigDecimal((Long) raw[i]).divide(multiplier);
		}
		return raw;
	}

	private Object[] split(long source, int n) {
		boolean negative = false;
		if (source < 0) {
			negative = true;
			// The split works on the magnitude and the sign is restored afterwards, so -7 in 3
			// gives -3, -2, -2.
			source = -source;
		}
		long base = source / n;
		int mod = (int) (source % n);
		Object[] raw = new Object[n];
		for (int i = 0; i < mod; i++) {
			raw[i] = base + 1;
		}
		for (int i = mod; i < n; i++) {
			raw[i] = base;
		}
		if (negative) {
			for (int i = 0; i < raw.length; i++) {
				raw[i] = -((Long) raw[i]);
			}
		}
		return raw;
	}

}
