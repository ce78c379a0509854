/*
 * Registers two native script functions, StartEventDataCopy and StartEventServiceFlow, as new
 * instances in a fixed-size list on each call.
 */
package kd.isc.iscb.platform.core.connector.self;

import java.util.Arrays;
import java.util.Collection;

import kd.isc.iscb.util.script.core.FunctionRegistry;
import kd.isc.iscb.util.script.core.NativeFunction;

public class SelfFunctionRegistry implements FunctionRegistry {

    @Override
    public Collection<NativeFunction> getFunctions() {
        return Arrays.<NativeFunction>asList(new StartEventDataCopy(), new StartEventServiceFlow());
    }
}
