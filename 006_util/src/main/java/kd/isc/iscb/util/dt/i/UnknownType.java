/*
 * Accepts any value and returns it unchanged, null included.
 */
package kd.isc.iscb.util.dt.i;

public class UnknownType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		return value;
	}
}
