/*
 * Tests the environment variable form, the cron editor, the aggregate function picker and the
 * trigger helpers. It also provides the shown and params helpers that the other form tests import.
 */
package kd.isc.iscb.formplugin;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.dc.TriggerType;
import kd.isc.iscb.formplugin.dc.event.EventUtils;

/** The environment variable form, the cron editor, the aggregate function picker and the trigger name and type helpers. */
class FormsTest {

    /**
     * Joins everything takeLog returns into one string; tests call takeLog first to discard
     * earlier entries, so shown covers only what happened since.
     */
    static String shown(FormView v) {
        return String.join("\n", v.takeLog());
    }

    /**
     * Builds a map from alternating key and value arguments; keys must be Strings, and an odd
     * count throws ArrayIndexOutOfBoundsException on the last key.
     */
    static Map<String, Object> params(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    void envVariableSaveRefusesSecretsAndHttpValuesAndWarnsOfDomains() {
        FormView v = FormView.open("isc_env_variable", null, null);
        v.setValue("number", "db_Token");
        v.setValue("name", "库");
        v.setValue("value", "HTTPS://db.example.com");
        v.takeLog();
        // The Token number and the upper-case HTTPS value are both reported in one refused save.
        assertNull(v.invokeOperation("save"));
        String log = shown(v);
        assertTrue(log.contains("编码/名称可能涉及认证") && log.contains("变量值以https://"), log);
        v.setValue("number", "db_host");
        v.setValue("name", "数据库密钥");
        // A secret-like word in the name alone still blocks the save.
        assertNull(v.invokeOperation("save"));
        v.setValue("name", "数据库地址");
        v.setValue("value", "10.1.2.3:3306");
        v.takeLog();
        // A plain host and port saves, yet a message still says the variable may involve
        // authentication or keys.
        assertTrue(v.invokeOperation("save").isSuccess());
        assertTrue(shown(v).contains("消息：所配置变量可能涉及认证/密钥"));
        assertTrue(QueryServiceHelper.exists("isc_env_variable", new QFilter[] { new QFilter("number", "=", "db_host") }));
    }

    @Test
    void cronEditorPreviewsRunsWithinEndAndReturnsExpression() {
        FormView v = FormView.open("isc_cron_expression", null,
                params("cron_expr", "0  0 12 * * ?", "start_time", "2031-03-01 00:00:00", "end_time", "2031-03-05 13:00:00"));
        String desc = ((CodeEdit) v.getControl("desc")).getText();
        assertTrue(desc.startsWith("第1次：2031-03-01 12:00:00\n") && desc.contains("第5次：2031-03-05 12:00:00\n"), desc);
        // Five daily noon runs fit before end_time; the preview names the sixth run time and says
        // it stops after five.
        assertTrue(desc.contains("第6次执行时间是2031-03-06 12:00:00") && desc.endsWith("执行5次后停止。"), desc);
        v.setValue("hour", "8");
        v.invokeOperation("btnok");
        // Changing hour rebuilds the expression that btnok returns.
        assertEquals("0 0 8 * * ?", ((Map<?, ?>) v.getReturnData()).get("cron_expr"));
        v.setValue("day", "L-40");
        assertTrue(((CodeEdit) v.getControl("desc")).getText().contains("0 0 8 L-40 * ?非法，无法计算"));
        // An invalid day field is shown as not computable in the preview, and btnok then throws.
        assertThrows(KDBizException.class, () -> v.invokeOperation("btnok"));

        String open = ((CodeEdit) FormView.open("isc_cron_expression", null, params("cron_expr", "0 0/5 * * * ?")).getControl("desc")).getText();
        // Without an end time the preview lists exactly 20 runs.
        assertTrue(open.contains("第20次：") && !open.contains("第21次"), open);
    }

    @Test
    void aggregatePickerHelpsEachFunctionAndReturnsTheChosenOne() {
        FormView v = FormView.open("isc_aggr_fn_selector", null, null);
        // Eleven functions are listed; clicking each row shows help with that function's name in
        // bold.
        assertEquals(11, v.getEntryEntity("entryentity").size());
        assertEquals("平均值，对源单分录属性值求平均值", v.getEntryRowEntity("entryentity", 1).getString("desc"));
        for (int i = 0; i < 11; i++) {
            v.rowClick("entryentity", new int[] { i });
            String fn = v.getEntryRowEntity("entryentity", i).getString("aggr_fn");
            assertTrue(((Markdown) v.getControl("markdownap")).getText().contains("**" + fn + "**"), fn);
        }
        v.click("btnok");
        assertTrue(v.isClosed());
        // The last row clicked, index 10, is the one returned.
        assertEquals("rtrim(s)", ((Map<?, ?>) v.getReturnData()).get("aggr_fn"));

        FormView none = FormView.open("isc_aggr_fn_selector", null, params("aggr_fn", "sum"));
        none.click("btnok");
        Map<?, ?> returned = (Map<?, ?>) none.getReturnData();
        // Opening with aggr_fn sum and pressing OK without clicking a row returns the key with a
        // null value.
        assertTrue(returned.containsKey("aggr_fn") && returned.get("aggr_fn") == null);
    }

    @Test
    void triggerNamesAndTriggerTypes() {
        DynamicObject t = BusinessDataServiceHelper.newDynamicObject("isc_data_copy_trigger");
        t.set("id", 3901L);
        t.set("name", "库存同步启动");
        SaveServiceHelper.save(new DynamicObject[] { t });
        assertEquals("库存同步启动", EventUtils.getTriggerName(3901L, "DataCopyTrigger"));
        // Ids with no saved trigger fall back to the id plus a not-found note, whether the type
        // name is known or not; a blank id gives null.
        assertEquals("3902（方案名称不存在）", EventUtils.getTriggerName(3902L, "datacopytrigger"));
        assertEquals("3903（方案名称不存在）", EventUtils.getTriggerName(3903L, "NoSuchTrigger"));
        assertNull(EventUtils.getTriggerName(" ", "DataCopyTrigger"));
        assertEquals("event", TriggerType.getCodeByTitle("事件触发"));
        assertNull(TriggerType.getCodeByTitle("每日启动"));
        // getSeqByCode gives 0 for cron and 3 for message; getCodeByTitle returns null for an
        // unknown title.
        assertEquals(3, TriggerType.getSeqByCode("message"));
        assertEquals(0, TriggerType.getSeqByCode("cron"));
    }
}
