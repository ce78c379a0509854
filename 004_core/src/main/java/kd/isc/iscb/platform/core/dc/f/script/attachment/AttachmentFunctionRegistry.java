/*
 * Registers four native script functions, RemoveByAttachPkId and RemoveByAttachUid from the field
 * package and RemoveAllByBillId and RemoveByAttachNumber from the panel package, as new instances
 * in a fixed-size list on each call.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment;

import java.util.Arrays;
import java.util.Collection;

import kd.isc.iscb.platform.core.dc.f.script.attachment.field.RemoveByAttachPkId;
import kd.isc.iscb.platform.core.dc.f.script.attachment.field.RemoveByAttachUid;
import kd.isc.iscb.platform.core.dc.f.script.attachment.panel.RemoveAllByBillId;
import kd.isc.iscb.platform.core.dc.f.script.attachment.panel.RemoveByAttachNumber;
import kd.isc.iscb.util.script.core.FunctionRegistry;
import kd.isc.iscb.util.script.core.NativeFunction;

public class AttachmentFunctionRegistry implements FunctionRegistry {

    @Override
    public Collection<NativeFunction> getFunctions() {
        return Arrays.<NativeFunction>asList(new RemoveByAttachPkId(), new RemoveByAttachUid(), new RemoveAllByBillId(),
                new RemoveByAttachNumber());
    }
}
