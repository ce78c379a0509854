/*
 * Narrows a value to a java.sql.Date holding only the local date of the Timestamp from D.t.
 */
package kd.isc.iscb.util.dt.i;

import java.sql.Date;
import java.sql.Timestamp;

import kd.isc.iscb.util.dt.D;

public class DateType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		Timestamp t = D.t(value);
		return t == null ? null : Date.valueOf(t.toLocalDateTime().toLocalDate());
	}
}
