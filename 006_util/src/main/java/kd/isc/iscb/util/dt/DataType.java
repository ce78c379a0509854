package kd.isc.iscb.util.dt;

/**
 * A value type of the platform; toString gives its name.
 */
public interface DataType {
	/**
	 * The value converted to this type; null stays null.
	 */
	Object narrow(Object value);
}
