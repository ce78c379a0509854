package kd.isc.iscb.platform.core.dc;

import static kd.isc.iscb.platform.core.CoreTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.util.script.Script;

class DataCopyTaskTest {

    private static Object run(String script) {
        return Script.compile(script).eval(new HashMap<>());
    }

    @Test
    void startEventDataCopyCopiesMatchingRecordsSyncAndAsync() throws Exception {
        DataCopies.trigger("dc_j20", DataCopies.dataCopy("dc_j20"), "event", true, null, "A");
        CoreTests.update("INSERT INTO t_dc_customer VALUES ('J20-1','甲','A'), ('J20-2','乙','A'), ('J20-3','丙','B'), ('J20-4','丁','A')");
        Map<?, ?> sync = (Map<?, ?>) run("StartEventDataCopy('dc_j20', {code: ['J20-1', 'J20-3']}, null, true)");
        assertEquals(1, sync.get("total_count"));
        assertEquals("COMPLETE", sync.get("execution_state"));
        assertEquals("甲", CoreTests.row("SELECT fname FROM t_bos_user WHERE fnumber=?", "J20-1").get("fname"));
        assertEquals(null, CoreTests.row("SELECT fname FROM t_bos_user WHERE fnumber=?", "J20-3"));

        Object id = run("StartEventDataCopy('dc_j20', {code: 'J20-4'}, null, false)");
        await(() -> "COMPLETE".equals(CoreTests.row("SELECT fstate FROM t_isc_data_copy_execution WHERE fid=?", id).get("fstate")));
        assertEquals("丁", CoreTests.row("SELECT fname FROM t_bos_user WHERE fnumber=?", "J20-4").get("fname"));
    }

    @Test
    void wrongArgumentsAndTriggersAreRefused() {
        Object copy = DataCopies.dataCopy("dc_args");
        DataCopies.trigger("dc_timer", copy, "schedule", true, null, "A");
        DataCopies.trigger("dc_off", copy, "event", false, null, "A");
        String[] cases = { "'dc_off', {c: 'x'}, null|4个参数", "'dc_off', 'x', null, 1|参数是：x", "'dc_off', {}, null, 1|空map",
                "'dc_off', {c: 1}, null, 1|类型是：Integer", "'dc_none', {c: 'x'}, null, 1|dc_none在环境中不存在",
                "'dc_timer', {c: 'x'}, null, 1|仅支持事件触发", "'dc_off', {c: 'x'}, null, 1|dc_off未启用" };
        AppParameterServiceHelper.putAppParameter("enable_control", "yes");
        try {
            for (String c : cases) {
                String[] p = c.split("\\|");
                String m = assertThrows(RuntimeException.class, () -> run("StartEventDataCopy(" + p[0] + ")")).getMessage();
                assertTrue(m.contains(p[1]), m);
            }
        } finally {
            AppParameterServiceHelper.removeAppParameter("enable_control");
        }
    }

    @Test
    void refusedSourceConnectionFailsTheExecution() {
        DataCopies.trigger("dc_lic", DataCopies.dataCopy("dc_lic"), "event", true, null, "A");
        Object id = DataCopyTask.create(DataCopyOpenApi.getTrigger("dc_lic").getLong("id"), new HashMap<>(),
                DataCopyTask.InitType.SCRIPT_SYNC).getPkValue();
        ConnectionManager.pushResLicense(false);
        try {
            assertThrows(RuntimeException.class, () -> DataCopyTask.execute(BusinessDataServiceHelper.loadSingle(id, "isc_data_copy_execution")));
        } finally {
            ConnectionManager.popResLicense();
        }
        Map<String, Object> e = CoreTests.row("SELECT fstate, ferror FROM t_isc_data_copy_execution WHERE fid=?", id);
        assertEquals("FAILED", e.get("fstate"));
        assertTrue(((String) e.get("ferror")).contains("没有许可"));
    }
}
