/*
 * Tests the resource recycle bin, the data-copy variable picker and the solution centre list
 * through FormView. Fixture records are saved directly with fixed ids, so each test's data stays
 * apart.
 */
package kd.isc.iscb.formplugin;

import static kd.isc.iscb.formplugin.FormsTest.params;
import static kd.isc.iscb.formplugin.FormsTest.shown;
import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The recycle bin, the data-copy variable picker and the solution centre list. */
class ListFormsTest {

    /**
     * Creates, fills and saves one record, and returns it so tests can change it and save it
     * again.
     */
    private static DynamicObject save(String entity, Map<String, Object> values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        values.forEach(o::set);
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    @Test
    void deletedResourceIsRestoredOnceFromTheRecycleBin() {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_for_external_api");
        api.set("id", 3101L);
        api.set("number", "get_stock");
        api.getDynamicObjectCollection("inputs").addNew().set("input_field", "material");
        assertTrue(OperationServiceHelper.executeOperate("save", "isc_apic_for_external_api", new DynamicObject[] { api }).isSuccess());
        // The API is saved and deleted through operations; afterwards it no longer exists as a
        // record.
        assertTrue(OperationServiceHelper.executeOperate("delete", "isc_apic_for_external_api", new Object[] { 3101L }).isSuccess());
        assertFalse(QueryServiceHelper.exists("isc_apic_for_external_api", 3101L));

        FormView bin = FormView.open("isc_res_recycle", null, null);
        // The bin's listing shows the deleted record's type and number as JSON.
        assertTrue(shown(bin).contains("\"res_type\":\"isc_apic_for_external_api\",\"res_number\":\"get_stock\""));
        bin.rowClick("billlistap", new int[] { 0 });
        bin.invokeOperation("restore");
        assertTrue(shown(bin).contains("成功：还原成功。"));
        DynamicObject back = BusinessDataServiceHelper.loadSingle(3101L, "isc_apic_for_external_api");
        // Restore brings back the entry rows as well as the header.
        assertEquals("material", back.getDynamicObjectCollection("inputs").get(0).getString("input_field"));
        // A second restore of the same row is refused because the resource exists again.
        bin.invokeOperation("restore");
        assertTrue(shown(bin).contains("提示：资源已存在，当前已删除资源不会还原。"));
    }

    @Test
    void variablePickerBrowsesSchemaFieldsAndReturnsChosenRows() {
        DynamicObject material = save("isc_metadata_schema", params("id", 3501L, "number", "bd_material", "name", "物料"));
        material.getDynamicObjectCollection("prop_entryentity").addNew().set("prop_name", "code");
        SaveServiceHelper.save(new DynamicObject[] { material });
        DynamicObject order = BusinessDataServiceHelper.newDynamicObject("isc_metadata_schema");
        order.set("id", 3502L);
        order.set("number", "pur_order");
        order.set("name", "采购订单");
        // Three properties: a plain string, a REF to bd_material, and ENTRIES pointing to
        // pur_line, which no saved schema defines.
        for (String[] p : new String[][] { { "billno", "string", null }, { "material", "REF", "bd_material" }, { "lines", "ENTRIES", "pur_line" } }) {
            DynamicObject row = order.getDynamicObjectCollection("prop_entryentity").addNew();
            row.set("prop_name", p[0]);
            row.set("prop_label", p[0] + "名");
            row.set("data_type", p[1]);
            row.set("data_schema", p[2]);
        }
        SaveServiceHelper.save(new DynamicObject[] { order });
        DynamicObject copy = save("isc_data_copy", params("id", 3503L, "source_schema", 3502L, "target_schema", 3501L));
        save("isc_data_copy_trigger", params("id", 3504L, "data_copy", copy.getPkValue()));

        // An empty trigger id only shows a hint.
        FormView none = FormView.open("isc_data_copy_var_selector", null, params("trigger", ""));
        assertTrue(shown(none).contains("提示：启动方案ID不能为空"));

        FormView v = FormView.open("isc_data_copy_var_selector", null, params("trigger", 3504L, "cache_key", "k1"));
        // Before any click the entry already has 14 rows, with tar first.
        assertEquals("tar", v.getEntryRowEntity("entry_entity", 0).getString("number"));
        assertEquals(14, v.getEntryEntity("entry_entity").size());
        v.treeExpand("src@isc_metadata_schema@3502");
        String tree = shown(v);
        // Tree node ids join src, the entity, the schema id and the property path; the REF node is
        // marked expandable, the plain one is not.
        assertTrue(tree.contains("src@isc_metadata_schema@3502.material material名 [+]") && tree.contains(".billno billno名\n"), tree);
        v.treeClick("src@isc_metadata_schema@3502.lines");
        // Clicking the ENTRIES node whose schema is missing gives a hint to sync pur_line first.
        assertTrue(shown(v).contains("提示：请先同步编码为（pur_line）的集成对象"));
        v.treeClick("src@isc_metadata_schema@3502.billno");
        // After the click, row 0 holds billno with its full path, label and data type.
        DynamicObject billno = v.getEntryRowEntity("entry_entity", 0);
        assertEquals(Arrays.asList("src.billno", "billno名", "string"),
                Arrays.asList(billno.getString("full_number"), billno.getString("name"), billno.getString("data_type")));
        v.treeClick("src@isc_metadata_schema@3502.material");
        // Clicking a REF property yields a path into the referenced schema, here through
        // material's code field.
        assertEquals("src.material.code", v.getEntryRowEntity("entry_entity", 0).getString("full_number"));
        v.treeClick("src@isc_metadata_schema@3502");
        // After the schema node is clicked, src.material sits at row 1, the row that is then
        // selected and returned.
        assertEquals("src.material", v.getEntryRowEntity("entry_entity", 1).getString("full_number"));
        v.invokeOperation("btnok");
        // OK with no selected row only shows a hint.
        assertTrue(shown(v).contains("提示：请至少选择一行。"));
        ((EntryGrid) v.getControl("entry_entity")).selectRows(new int[] { 1 });
        v.invokeOperation("btnok");
        Map<?, ?> chosen = (Map<?, ?>) v.getReturnData();
        // The returned map carries the row's path and schema number, the cache_key passed in, and
        // the source schema id as a string.
        assertEquals(Arrays.asList("src.material", "bd_material", "k1", "3502"),
                Arrays.asList(chosen.get("full_number"), chosen.get("data_schema"), chosen.get("cache_key"), chosen.get("src")));
        assertTrue(v.isClosed());
    }

    @Test
    void solutionCentreExportsOneOnConfirmAndAtMostTenInABatch() {
        for (long i = 1; i <= 11; i++) {
            // Eleven solutions, one more than the batch limit, numbered sol1 to sol11 with
            // versions 1.1 to 1.11.
            save("isc_solution_center_m", params("id", 3600L + i, "number", "sol" + i, "version", "1." + i));
        }
        FormView v = FormView.open("isc_solution_center_m", null, null);
        // On open, the list hides its new, delete, keyword, source, history and export buttons.
        assertTrue(shown(v).contains("隐藏：tblnew,delete,show_keywords,show_sources,show_history,btn_export"));
        v.invokeOperation("show_keywords");
        v.invokeOperation("import");
        String log = shown(v);
        assertTrue(log.contains("打开列表 isc_solution_keywords") && log.contains("打开表单 isc_import_solution《导入 - 方案中心》"), log);

        v.rowClick("billlistap", new int[] { 0, 1 });
        // Export asks for confirmation first; with two rows selected, the Yes answer only shows a
        // hint.
        v.invokeOperation("export");
        v.confirm("export", MessageBoxResult.Yes);
        assertTrue(shown(v).contains("提示：只能选择一个方案导出。"));
        v.rowClick("billlistap", new int[] { 1 });
        v.invokeOperation("export");
        v.confirm("export", MessageBoxResult.Yes);
        log = shown(v);
        // The file name joins number and version, so row 1 gives sol2_1.2.zip.
        assertTrue(log.contains("sol2_1.2.zip") && log.contains("成功：导出成功。"), log);

        v.rowClick("billlistap", new int[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 });
        v.invokeOperation("batch_export");
        // Eleven selected rows exceed the limit of ten.
        assertTrue(shown(v).contains("提示：批量导出限制为10个方案包。"));
        v.rowClick("billlistap", new int[] { 2, 3 });
        v.invokeOperation("batch_export");
        List<String> downloads = v.takeLog().stream().filter(s -> s.startsWith("下载：")).toList();
        // Rows 2 and 3 give one download each, and the second is sol4's package.
        assertEquals(2, downloads.size());
        assertTrue(downloads.get(1).endsWith("sol4_1.4.zip"));
    }
}
