/*
 * Tests the plug-ins that run when an isc_apic_for_external_api record is saved. saveApi builds an
 * API with a fixed id, number get_price, the given name and one inputs row per given field, then
 * runs the save operation. One test reads back the history rows kept per save; the other checks
 * the warning about input field names with spaces.
 */
package kd.isc.iscb.opplugin.common;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The resource history and the space check: the operation plug-ins on the saves of a resource. */
class OperationPluginsTest {

    /**
     * Reusing an id across calls saves the same record again, which the history test needs to get
     * a second version.
     */
    private static OperationResult saveApi(long id, String name, String... inputs) {
        DynamicObject api = BusinessDataServiceHelper.newDynamicObject("isc_apic_for_external_api");
        api.set("id", id);
        api.set("number", "get_price");
        api.set("name", name);
        for (String input : inputs) {
            api.getDynamicObjectCollection("inputs").addNew().set("input_field", input);
        }
        return OperationServiceHelper.executeOperate("save", "isc_apic_for_external_api", new DynamicObject[] { api });
    }

    @Test
    void everySaveWritesAHistoryRowWithTheNextVersion() {
        saveApi(3701L, "取价");
        saveApi(3701L, "取价（新）");
        List<String> rows = DB.query(null, "SELECT fversion, fres_name, fres_content_tag FROM t_iscb_res_history WHERE fres_id = ? ORDER BY fversion",
                new Object[] { 3701L }, rs -> {
                    List<String> list = new ArrayList<>();
                    while (rs.next()) {
                        // Each row becomes "version name flag", where the flag says whether the
                        // stored content holds the number, e.g. "1 取价 true".
                        list.add(rs.getInt(1) + " " + rs.getString(2) + " " + rs.getString(3).contains("\"number\":\"get_price\""));
                    }
                    return list;
                });
        assertEquals(List.of("1 取价 true", "2 取价（新） true"), rows);
    }

    @Test
    void saveWarnsOfInputFieldsWithSpaces() {
        // Two of the three names hold spaces; the save still succeeds, and the message lists just
        // those two, comma-joined in input order.
        OperationResult r = saveApi(3801L, "取价", "org id", "material", "price list");
        assertTrue(r.isSuccess());
        assertEquals("以下字段包含空格，可能影响API结果。org id,price list。", r.getMessage());
        assertNull(saveApi(3801L, "取价", "org_id").getMessage());
    }
}
