package kd.isc.iscb.platform.core.imp;

import kd.bos.entity.EntityMetadataCache;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

/**
 * 导入导出的资源：资源文件中以实体标题记录资源类型
 */
public class FileResourceUtil {

    private static final String[] RESOURCES = { "isc_connection_type", "isc_database_link", "isc_metadata_schema",
            "isc_value_conver_rule", "isc_data_copy", "isc_data_copy_trigger", "isc_service_flow", "isc_apic_webapi",
            "isc_apic_for_external_api", "isc_mq_publisher", "isc_mq_subscriber", "isc_data_comp",
            "isc_user_defined_event", "isc_solution_center_m" };

    public static String getEntityTitle(String entityName) {
        try {
            return EntityMetadataCache.getDataEntityType(entityName).getDisplayName().toString();
        } catch (RuntimeException e) {
            return entityName;
        }
    }

    public static String getEntityName(String entityTitle) {
        for (String name : RESOURCES) {
            if (name.equals(entityTitle) || getEntityTitle(name).equals(entityTitle)) {
                return name;
            }
        }
        throw new IscBizException("不支持导入的资源类型：" + entityTitle);
    }

    public static Object parseResPK(String resPK, String entityName) {
        return D.isLong(resPK) ? (Object) D.l(resPK) : resPK;
    }
}
