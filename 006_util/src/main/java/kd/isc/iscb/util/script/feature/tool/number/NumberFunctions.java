/*
 * Supplies one Split function as a FunctionRegistry, letting scripts run by Script call it by its
 * name.
 */
package kd.isc.iscb.util.script.feature.tool.number;

import java.util.Collection;
import java.util.Collections;

import kd.isc.iscb.util.script.core.FunctionRegistry;
import kd.isc.iscb.util.script.core.NativeFunction;

public class NumberFunctions implements FunctionRegistry {

	@Override
	public Collection<NativeFunction> getFunctions() {
		return Collections.<NativeFunction> singletonList(new Split());
	}
}
