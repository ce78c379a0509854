/*
 * Drives the connection type form and the script editor form through FormView. It checks the
 * locked preset rows, the editor round trip, the save and modify rules, and the large-script
 * prompt. shown and params come from FormsTest, and each test uses its own type number.
 */
package kd.isc.iscb.formplugin;

import static kd.isc.iscb.formplugin.FormsTest.params;
import static kd.isc.iscb.formplugin.FormsTest.shown;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.EntryGrid;
import kd.bos.metadata.form.ControlAp;
import kd.bos.mvc.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.dc.cntype.DynamicConfigForCnType;

/** The connection type form and the script editor form. */
class ConnectionTypeFormTest {

    /**
     * Matches the editor's return_script_data event, which takes the script as Base64 of its UTF-8
     * bytes.
     */
    private static String base64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Builds an unsaved type with one password parameter, app_key, and a test script, so a save
     * succeeds unless a test changes something.
     */
    private static FormView newType(String number) {
        FormView v = FormView.open("isc_connection_type", null, null);
        v.setValue("number", number);
        v.setValue("name", number);
        v.addRow("entryentity", params("params_number", "app_key", "params_name", "应用Key", "params_type", "password"));
        v.setValue("test_script_tag", "invoke($session, 'GET')");
        return v;
    }

    @Test
    void customTypeTakesScriptsFromTheEditorAndSavesWithItsConfigFields() {
        FormView v = newType("crm_api");
        // Rows 0 to 2 are the locked preset parameters, which puts app_key at index 3.
        assertArrayEquals(new int[] { 0, 1, 2 }, ((EntryGrid) v.getControl("entryentity")).getLockedRows());
        v.takeLog();
        v.deleteRow("entryentity", 0);
        assertTrue(shown(v).contains("预置的鉴权参数不允许删除。"));
        // A multi-row delete that includes preset row 1 is refused as well, so all four rows
        // remain.
        v.deleteRow("entryentity", 3, 1);
        assertTrue(shown(v).contains("预置的鉴权参数不允许删除。"));
        assertEquals(4, v.getEntryEntity("entryentity").size());

        v.click("invoke_script_editor");
        FormView editor = v.current();
        Map<?, ?> data = (Map<?, ?>) ((CustomControl) editor.getControl("editor")).getData();
        assertEquals(Map.of("type", "def", "style", "def"), ((Map<?, ?>) data.get("keywords")).get("$session"));
        assertTrue(((Map<?, ?>) data.get("all_keys")).containsKey("split"));
        assertTrue(data.get("tips").toString().contains("label=$session"));
        // Returning a script closes the editor, makes the type form current again and fills
        // invoke_script_tag.
        editor.customEvent("return_script_data", base64("invoke($session, 'GET')"));
        assertTrue(editor.isClosed());
        assertSame(v, v.current());
        assertEquals("invoke($session, 'GET')", v.getValue("invoke_script_tag"));
        v.setValue("test_script_tag", "");
        // A null result means the save was refused; the message names the empty test script.
        assertNull(v.invokeOperation("save"));
        assertTrue(shown(v).contains("服务器状态测试脚本为空。"));
        v.setValue("test_script_tag", "invoke($session, 'GET')");

        assertTrue(v.invokeOperation("save").isSuccess());
        String id = String.valueOf(v.getValue("id"));
        List<String> fields = new ArrayList<>();
        // Only app_key, the added parameter, becomes a dynamic config field, with the config_
        // prefix and its display name.
        for (ControlAp ap : new DynamicConfigForCnType(id).getFlexPanelAP().getItems()) {
            fields.add(ap.getKey() + " " + ap.getName());
        }
        assertEquals(List.of("config_app_key 应用Key"), fields);
        assertEquals(1, BusinessDataServiceHelper.loadSingle(id, "isc_connection_type").getDynamicObjectCollection("entryentity").stream()
                .filter(r -> "app_key".equals(r.getString("params_number"))).count());
    }

    @Test
    void saveRulesRefuseBadCodesPasswordChangesBadExtensionsAndFactoriesAndPresetTypes() {
        FormView v = newType("erp_api");
        // A parameter number such as org2 is refused by name; deleting that row makes the type
        // savable again.
        v.addRow("entryentity", params("params_number", "org2", "params_type", "string"));
        assertNull(v.invokeOperation("save"));
        assertTrue(shown(v).contains("非法编码：org2"));
        v.deleteRow("entryentity", 4);
        assertTrue(v.invokeOperation("save").isSuccess());

        // Once saved, a password parameter may not be changed to another type.
        v.getEntryRowEntity("entryentity", 3).set("params_type", "string");
        v.takeLog();
        assertNull(v.invokeOperation("save"));
        assertTrue(shown(v).contains("参数分录[app_key]的参数类型不能由密码类型修改为其他类型。"));
        v.getEntryRowEntity("entryentity", 3).set("params_type", "password");

        // An extension script that does not compile blocks the save, and the message carries the
        // compile error.
        v.setValue("script_extension", "factory.init(");
        assertNull(v.invokeOperation("save"));
        assertTrue(shown(v).contains("类型为：erp_api的连接类型保存失败，原因：kd.isc.iscb.util.except.IscBizException: 脚本编译失败"));
        v.setValue("script_extension", "");

        // A factory class that lacks the required interface is flagged as soon as it is set, and
        // save is refused.
        v.setValue("factory_class", "java.lang.String");
        assertTrue(shown(v).contains("连接器工厂类必须实现业务系统接口"));
        assertNull(v.invokeOperation("save"));
        v.setValue("factory_class", "kd.isc.iscb.platform.core.dc.mq.factory.ExternalKafkaFactory");
        // A number already used by another type is reported as taken.
        v.setValue("number", "kafka");
        assertNull(v.invokeOperation("save"));
        assertTrue(shown(v).contains("kafka: “编码”已存在，请修改。"));

        // A preset type can be neither saved nor modified.
        v.setValue("preset", true);
        assertNull(v.invokeOperation("save"));
        assertNull(v.invokeOperation("modify"));
        assertTrue(shown(v).contains("预置的连接类型不允许修改！"));
    }

    @Test
    void modifyOfAnEnabledTypeDisablesItFirstOnYes() {
        FormView v = newType("mes_api");
        v.setValue("enable", true);
        assertTrue(v.invokeOperation("save").isSuccess());
        v.takeLog();
        // Modifying an enabled type first asks to disable it; answering Yes stores enable as false
        // and puts the form in edit state.
        assertNull(v.invokeOperation("modify"));
        assertTrue(shown(v).contains("确认[disable] YesNo：连接类型禁用后才能保存，是否禁用？"));
        v.confirm("disable", MessageBoxResult.Yes);
        assertFalse((Boolean) BusinessDataServiceHelper.loadSingle(v.getValue("id"), "isc_connection_type").get("enable"));
        assertTrue(shown(v).contains("状态：EDIT"));
    }

    @Test
    void editorAsksBeforeTakingALargeScriptAndIsReadOnlyForAViewedBill() {
        FormView v = FormView.open("isc_script_editor", null, params("env", "connector_type_login"));
        // 11 characters times 1000 gives 11000, which is above the 10000 limit, so the editor asks
        // instead of closing.
        String big = "var a = 1;\n".repeat(1000);
        v.customEvent("return_script_data", base64(big));
        assertFalse(v.isClosed());
        assertTrue(shown(v).contains("确认[checkScriptOk] YesNo：脚本（connector_type_login）超过10000个字符"));
        v.confirm("checkScriptOk", MessageBoxResult.Yes);
        assertEquals(big, ((Map<?, ?>) v.getReturnData()).get("script"));
        // The remark is cut to 255 characters, while script keeps all 11000.
        assertEquals(255, ((String) ((Map<?, ?>) v.getReturnData()).get("remark")).length());

        // Opened with billStatus VIEW, the editor is not editable and hides its right panel.
        FormView view = FormView.open("isc_script_editor", null, params("billStatus", "VIEW"));
        assertEquals(false, ((Map<?, ?>) ((CustomControl) view.getControl("editor")).getData()).get("editable"));
        assertTrue(shown(view).contains("srcriptpane：隐藏面板 [right]"));
    }
}
