/*
 * Exposes a script function that deletes attachment-field files of an entity by their attachment
 * primary keys, passing the key list as an array to AttachmentFieldServiceHelper. Any failure,
 * including a third argument of the wrong type, is rethrown as an IscBizException naming the
 * function and the cascaded cause.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.field;

import java.util.List;

import javax.script.ScriptContext;

import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.core.NativeFunction;

/**
 * 删除附件控件上传到表单的附件文件
 *
 */
public class RemoveByAttachPkId implements NativeFunction {
    @Override
    public String name() {
        return "removeByAttachPkId";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        String entityNumber = D.s(args[0]);
        String tableName = D.s(args[1]);
        try {
            // The type check sits inside the try, so its own exception is caught and wrapped a
            // second time with the helper-failure message.
            if (!(args[2] instanceof java.util.List)) {
                throw new IscBizException("脚本函数" + name() + "第三个参数需要的类型为List");
            }
            List pks = (List) args[2];
            AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds(entityNumber, tableName,pks.toArray());
        } catch (Exception e) {
            throw new IscBizException("脚本函数" + name() + "调用AttachmentFieldServiceHelper.removeAttachmentsByAttPkIds出现失败，原因："
                    + StringUtil.getCascadeMessage(e), e);
        }
        return null;
    }
}
