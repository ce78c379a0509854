/*
 * Converts values for a simple string data type. Null stays null, and character sequences and
 * numbers become their text. Any other value is rejected.
 */
package kd.isc.iscb.util.dt.i;

public final class StringType2 extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		if (value == null)
			return null;
		if (value instanceof CharSequence)
			return value.toString();
		if (value instanceof Number)
			return value.toString();
		// Any other type throws IllegalArgumentException, whose message names the value's class
		// and the value.
		throw new IllegalArgumentException("\u6570\u636e\u7c7b\u578b\u662f\u201c" + value.getClass().getName()
				+ "\u201d\uff0c\u4e0d\u80fd\u4f5c\u4e3a\u5b57\u7b26\u4e32\u7c7b\u578b\u8d4b\u503c\u3002\u6570\u636e\u662f\uff1a"
				+ value);
	}

	@Override
	public String toString() {
		return "string";
	}
}
