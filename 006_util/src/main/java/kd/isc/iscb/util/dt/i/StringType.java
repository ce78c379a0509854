package kd.isc.iscb.util.dt.i;

import java.math.BigDecimal;

/**
 * Text of at most length characters (0: no limit); a fixed-length type pads with spaces.
 */
public class StringType extends AbstractSimpleDataType {
	private final int length;
	private final boolean variable;

	public StringType(int length, boolean variable) {
		this.length = length;
		this.variable = variable;
	}

	@Override
	public Object narrow(Object value) {
		if (value == null)
			return null;
		// BigDecimal uses plain notation, so 1E+3 becomes "1000" rather than exponent form.
		String s = value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
		if (length > 0 && s.length() > length)
			throw new IllegalArgumentException("字符串长度超过" + length + "：" + s);
		// Only fixed-length types with a limit are padded: length 5 turns "ab" into "ab   ".
		return variable || length == 0 ? s : String.format("%-" + length + "s", s);
	}
}
