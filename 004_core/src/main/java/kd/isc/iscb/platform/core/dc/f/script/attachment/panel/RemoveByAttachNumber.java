/*
 * Exposes a script function that removes attachment-panel files of a form by attachment number,
 * forwarding the form id and the two remaining script arguments to the three-argument
 * AttachmentServiceHelper.remove.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.panel;

import javax.script.ScriptContext;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 删除附件面板的附件。按附件编码
 *
 */
public class RemoveByAttachNumber implements NativeFunction {
    @Override
    public String name() {
        return "removeByAttachNumber";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        String formId = D.s(args[0]);
        try {
            // With fewer than three arguments the array access fails here, and the catch rethrows
            // that as an IscBizException.
            AttachmentServiceHelper.remove(formId, args[1], args[2]);
        } catch (Exception e) {
            throw new IscBizException("脚本函数" + name() + "调用AttachmentServiceHelper.remove出现失败，原因："
                    + StringUtil.getCascadeMessage(e), e);
        }
        return null;
    }
}
