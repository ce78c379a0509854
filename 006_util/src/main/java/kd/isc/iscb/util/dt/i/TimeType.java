/*
 * Narrows a value to a java.sql.Time holding the local time of day of the Timestamp from D.t.
 */
package kd.isc.iscb.util.dt.i;

import java.sql.Time;
import java.sql.Timestamp;

import kd.isc.iscb.util.dt.D;

public class TimeType extends AbstractSimpleDataType {

	@Override
	public Object narrow(Object value) {
		Timestamp t = D.t(value);
		return t == null ? null : Time.valueOf(t.toLocalDateTime().toLocalTime());
	}
}
