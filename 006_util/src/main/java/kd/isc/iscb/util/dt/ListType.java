package kd.isc.iscb.util.dt;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A list whose elements are narrowed to the element type. A collection or array gives a list of
 * its elements, any other value a one-element list.
 */
public class ListType implements CollectionDataType {
	private final DataType elementType;

	public ListType(DataType elementType) {
		this.elementType = elementType;
	}

	@Override
	public Object narrow(Object value) {
		if (value == null)
			return null;
		// A new list is always built; the input collection itself is never returned.
		List<Object> list = new ArrayList<Object>();
		if (value instanceof Collection) {
			for (Object o : (Collection<?>) value) {
				list.add(elementType.narrow(o));
			}
		} else if (value.getClass().isArray() && !(value instanceof byte[])) {
			for (int i = 0, n = Array.getLength(value); i < n; i++) {
				list.add(elementType.narrow(Array.get(value, i)));
			}
		} else {
			list.add(elementType.narrow(value));
		}
		return list;
	}

	@Override
	public String toString() {
		// A string element type gives "list<string>".
		return "list<" + elementType + ">";
	}
}
