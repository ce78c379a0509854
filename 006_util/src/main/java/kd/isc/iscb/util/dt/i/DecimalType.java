/*
 * Narrows values to BigDecimal via D.n, rounding to the scale and rejecting values with more
 * digits than the precision.
 */
package kd.isc.iscb.util.dt.i;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.isc.iscb.util.dt.D;

/**
 * A negative scale leaves the value's own scale; otherwise values are rounded half up to it.
 */
public class DecimalType extends AbstractSimpleDataType {
	private final int precision;
	private final int scale;

	private DecimalType(int precision, int scale) {
		this.precision = precision;
		this.scale = scale;
	}

	public static DecimalType getType(int precision, int scale) {
		return new DecimalType(precision, scale);
	}

	@Override
	public Object narrow(Object value) {
		if (value == null)
			return null;
		BigDecimal n = D.n(value);
		// Scale 2 turns 1.005 into 1.01 and 2.5 into 2.50.
		if (scale >= 0)
			n = n.setScale(scale, RoundingMode.HALF_UP);
		// Precision counts all digits after rounding, so precision 4 with scale 2 rejects 123.45,
		// and precision 0 disables the check.
		if (precision > 0 && n.precision() > precision)
			throw new IllegalArgumentException("数值（" + n.toPlainString() + "）超过精度" + precision + "。");
		return n;
	}
}
