/*
 * Exposes a script function that deletes attachment-field files of an entity by handing a map
 * argument straight to AttachmentFieldServiceHelper.removeAttachments. The script must pass the
 * entity number, the table name and that map, in this order.
 */
package kd.isc.iscb.platform.core.dc.f.script.attachment.field;

import java.util.Map;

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
public class RemoveByAttachUid implements NativeFunction {
    @Override
    public String name() {
        return "removeByAttachUid";
    }

    @Override
    public Object call(ScriptContext ctx, Object[] args) {
        String entityNumber = D.s(args[0]);
        String tableName = D.s(args[1]);
        try {
            if (!(args[2] instanceof Map)) {
                throw new IscBizException("脚本函数" + name() + "第三个参数需要的类型为map");
            }
            // Only the Map type is checked; generics are erased, so keys are not verified to be
            // strings, and a non-map third argument is caught below and wrapped again.
            Map<String, Object> map = (Map<String, Object>) args[2];
            AttachmentFieldServiceHelper.removeAttachments(entityNumber, tableName,map);
        } catch (Exception e) {
            throw new IscBizException("脚本函数" + name() + "调用AttachmentFieldServiceHelper.removeAttachments出现失败，原因："
                    + StringUtil.getCascadeMessage(e), e);
        }
        return null;
    }
}
