/*
 * Narrows to a Double: numbers convert directly, and other values go through the BigDecimal from
 * D.n.
 */
package kd.isc.iscb.util.dt.i;

import kd.isc.iscb.util.dt.D;

public class DoubleType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		if (value == null)
			return null;
		return value instanceof Number ? ((Number) value).doubleValue() : D.n(value).doubleValue();
	}
}
