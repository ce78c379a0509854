package kd.isc.iscb.platform.core.dc;

import static kd.isc.iscb.platform.core.CoreTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.util.script.Script;

class DataCopyTaskTest {

    private static Object run(String script) {
        return Script.compile(script).eval(new HashMap<>());
    }

    private static Map<String, Object> execution(Object id) {
        return CoreTests.row("SELECT fstate, ftotal_count, fsuccess_count, ffailed_count, ferror FROM t_isc_data_copy_execution WHERE fid=?", id);
    }

    @Test
    void startEventDataCopyCopiesMatchingRecordsSyncAndAsync() throws Exception {
        Object copy = DataCopies.dataCopy("dc_j20");
        DataCopies.trigger("dc_j20_event", copy, "event", true, null, "grade", "A");
        CoreTests.update("INSERT INTO t_dc_customer VALUES ('J20-1','甲','A'), ('J20-2','乙','A'), ('J20-3','丙','B'), ('J20-4','丁','A')");

        Map<?, ?> sync = (Map<?, ?>) run("StartEventDataCopy('dc_j20_event', {code: ['J20-1', 'J20-3']}, null, true)");
        assertEquals(1, sync.get("total_count"));
        assertEquals("COMPLETE", sync.get("execution_state"));
        assertEquals("甲", CoreTests.row("SELECT fname FROM t_bos_user WHERE fnumber='J20-1'").get("fname"));
        assertEquals(0L, ((Number) CoreTests.row("SELECT COUNT(*) n FROM t_bos_user WHERE fnumber='J20-3'").get("n")).longValue());

        Object id = run("StartEventDataCopy('dc_j20_event', {code: 'J20-4'}, null, false)");
        await(() -> "COMPLETE".equals(execution(id).get("fstate")));
        assertEquals(1, execution(id).get("fsuccess_count"));
        assertEquals("丁", CoreTests.row("SELECT fname FROM t_bos_user WHERE fnumber='J20-4'").get("fname"));
    }

    @Test
    void wrongArgumentsAndTriggersAreRefused() {
        Object copy = DataCopies.dataCopy("dc_args");
        DataCopies.trigger("dc_args_schedule", copy, "schedule", true, null, "grade", "A");
        DataCopies.trigger("dc_args_off", copy, "event", false, null, "grade", "A");
        String[][] cases = {
                { "StartEventDataCopy('dc_args_off', {code: 'x'}, null)", "需提供4个参数" },
                { "StartEventDataCopy('dc_args_off', 'x', null, true)", "实际提供的参数是：x" },
                { "StartEventDataCopy('dc_args_off', {}, null, true)", "空map" },
                { "StartEventDataCopy('dc_args_off', {code: 1}, null, true)", "类型是：Integer" },
                { "StartEventDataCopy('dc_args_none', {code: 'x'}, null, true)", "dc_args_none在环境中不存在" },
                { "StartEventDataCopy('dc_args_schedule', {code: 'x'}, null, true)", "仅支持事件触发类型" },
                { "StartEventDataCopy('dc_args_off', {code: 'x'}, null, true)", "未启用" } };
        AppParameterServiceHelper.putAppParameter("enable_control", "yes");
        try {
            for (String[] c : cases) {
                RuntimeException e = assertThrows(RuntimeException.class, () -> run(c[0]), c[0]);
                String message = String.valueOf(e.getMessage()) + e.getCause();
                assertTrue(message.contains(c[1]), message);
            }
        } finally {
            AppParameterServiceHelper.removeAppParameter("enable_control");
        }
    }

    @Test
    void refusedSourceConnectionFailsTheExecution() {
        Object copy = DataCopies.dataCopy("dc_lic");
        DataCopies.trigger("dc_lic_event", copy, "event", true, null, "grade", "A");
        Object id = DataCopyTask.create(DataCopyOpenApi.getTrigger("dc_lic_event").getLong("id"), new HashMap<>(),
                DataCopyTask.InitType.SCRIPT_SYNC).getPkValue();
        ConnectionManager.pushResLicense(false);
        try {
            assertThrows(RuntimeException.class, () -> DataCopyTask.execute(
                    kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_execution")));
        } finally {
            ConnectionManager.popResLicense();
        }
        assertEquals("FAILED", execution(id).get("fstate"));
        assertTrue(((String) execution(id).get("ferror")).contains("没有许可"));
    }
}
