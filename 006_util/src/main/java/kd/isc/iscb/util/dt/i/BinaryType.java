/*
 * Checks that a value is a byte array within the length limit and returns it unchanged.
 */
package kd.isc.iscb.util.dt.i;

/**
 * Bytes of at most length (0: no limit).
 */
public class BinaryType extends AbstractSimpleDataType {
	private final int length;

	public BinaryType(int length) {
		this.length = length;
	}

	@Override
	public Object narrow(Object value) {
		if (value == null)
			return null;
		if (!(value instanceof byte[]))
			throw new IllegalArgumentException("数据类型是“" + value.getClass().getName() + "”，不能作为二进制类型赋值。");
		// Length 4 rejects a 5-byte array, and length 0 skips the check.
		if (length > 0 && ((byte[]) value).length > length)
			throw new IllegalArgumentException("二进制数据长度超过" + length + "。");
		return value;
	}
}
