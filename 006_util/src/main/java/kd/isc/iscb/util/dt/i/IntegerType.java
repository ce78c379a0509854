/*
 * Narrows non-null values through D.i, and null stays null.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class IntegerType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		return value == null ? null : D.i(value);
	}
}
