/*
 * Exposes a script function that removes all attachment-panel files of one form record by calling
 * AttachmentServiceHelper.remove with the form id and the raw second argument.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.panel;

import javax.script.ScriptContext;

import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 删除所有附件面板的附件
 *
 */
public class RemoveAllByBillId implements NativeFunction {
    @Override
    public String name() {
        return "removeAllByBillId";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        String formId = D.s(args[0]);
        try {
            // The second argument is passed through unconverted, and any helper failure is
            // rethrown as an IscBizException carrying the cascaded cause.
            AttachmentServiceHelper.remove(formId, args[1]);
        } catch (Exception e) {
            throw new IscBizException("脚本函数" + name() + "调用AttachmentServiceHelper.remove出现失败，原因："
                    + StringUtil.getCascadeMessage(e), e);
        }
        return null;
    }
}
