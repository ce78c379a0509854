/*
 * Supplies one AddAll function as a FunctionRegistry; Script gathers registries through
 * ServiceLoader and binds each function by its name.
 */
package kd.isc.iscb.util.script.feature.tool.collection;

import java.util.Collection;
import java.util.Collections;

import kd.isc.iscb.util.script.core.FunctionRegistry;
import kd.isc.iscb.util.script.core.NativeFunction;

public class CollectionFunctions implements FunctionRegistry {

    @Override
    public Collection<NativeFunction> getFunctions() {
        return Collections.<NativeFunction> singletonList(new AddAll());
    }
}
