/*
 * Looks up a data copy trigger by its number for callers from outside the module.
 */
package kd.isc.iscb.platform.core.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.util.except.IscBizException;

public class DataCopyOpenApi {
    /**
     * The data copy trigger (isc_data_copy_trigger) with this number.
     */
    public static DynamicObject getTrigger(String number) {
        // loadSingle gets an empty field list; when no trigger has the number, an IscBizException
        // naming it is thrown instead of returning null.
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle("isc_data_copy_trigger", "",
                new QFilter[] { new QFilter("number", "=", number) });
        if (trigger == null) {
            throw new IscBizException("启动方案：" + number + "在环境中不存在");
        }
        return trigger;
    }
}
