package kd.isc.iscb.util.dt.i;

import java.util.Locale;

import kd.isc.iscb.util.dt.DataType;

/**
 * Base of the scalar types; the name is the class name without "Type", e.g. "datetime".
 */
public abstract class AbstractSimpleDataType implements DataType {

	@Override
	public String toString() {
		String name = getClass().getSimpleName();
		// Drops the last four characters, so every subclass name must end in "Type".
		return name.substring(0, name.length() - 4).toLowerCase(Locale.ENGLISH);
	}
}
