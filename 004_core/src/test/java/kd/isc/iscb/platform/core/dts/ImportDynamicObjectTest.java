package kd.isc.iscb.platform.core.dts;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.orm.Orm;
import kd.bos.entity.EntityMetadataCache;
import kd.isc.iscb.platform.core.solution.SolutionUtil;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

class ImportDynamicObjectTest {

    private static Map<String, Object> link(Object sourceTrace, boolean ref) {
        Map<String, Object> m = new HashMap<>();
        m.put("$entityname", "isc_database_link");
        m.put("$isref", ref);
        m.put("id", 7501L);
        m.put("number", "imported");
        m.put("source_trace", sourceTrace);
        return m;
    }

    @Test
    void importKeepsLocalResourceUnlessItIsItsHistory() {
        DynamicObject local = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        local.set("id", 7501L);
        local.set("number", "local");
        local.set("source_trace", "cloud");
        SaveServiceHelper.save(new DynamicObject[] { local });

        assertNull(ImportDynamicObject.executeImport(link("cloud", true)));
        IscBizException e = assertThrows(IscBizException.class, () -> ImportDynamicObject.executeImport(link("other", false)));
        assertEquals("本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。", e.getMessage());
        assertEquals("local", BusinessDataServiceHelper.loadSingle(7501L, "isc_database_link").getString("number"));
        assertEquals(7501L, ImportDynamicObject.executeImport(link("cloud;dev", false)));
        assertEquals("imported", BusinessDataServiceHelper.loadSingle(7501L, "isc_database_link").getString("number"));
    }

    @Test
    void exportedSolutionImportsBack() throws Exception {
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_solution_center_m");
        s.set("id", 7601L);
        s.set("number", "S7601");
        s.set("version", "2.1");
        s.getDynamicObjectCollection("main_resources").addNew().set("main_res_number", "L1");
        SaveServiceHelper.save(new DynamicObject[] { s });
        File file = SolutionUtil.batchExport(new Object[] { 7601L }).get(0);
        assertEquals("S7601_2.1.zip", file.getName());
        Orm.delete(EntityMetadataCache.getDataEntityType("isc_solution_center_m"), new Object[] { 7601L });

        try (ZipFile zip = new ZipFile(file)) {
            ImportDynamicObject.innerImport(NetUtil.readText(zip.getInputStream(zip.getEntry("S7601_2.1.json"))));
        }
        s = BusinessDataServiceHelper.loadSingle(7601L, "isc_solution_center_m");
        assertEquals("2.1", s.getString("version"));
        assertEquals("L1", s.getDynamicObjectCollection("main_resources").get(0).getString("main_res_number"));
    }
}
