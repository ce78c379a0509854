/*
 * Tests the app parameter helpers against table T_ISC_APP_PARAMS, covering writes, cache reads,
 * batch writes and removal. It also tests the environment variable name, number and value checks.
 */
package kd.isc.iscb.platform.core.app;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.isc.iscb.platform.core.CoreTests;

class AppParameterServiceHelperTest {

    @Test
    void parametersAreWrittenReadAndCached() {
        AppParameterServiceHelper.putAppParameter("test_key", "v1");
        // Each write updates the cache too, since an immediate cache read sees the new value.
        assertEquals("v1", AppParameterServiceHelper.getParameterFromCache("test_key"));
        AppParameterServiceHelper.putAppParameter("test_key", "v2");
        assertEquals("v2", AppParameterServiceHelper.getParameterFromCache("test_key"));

        // a change behind the helper's back stays unseen until the table is read again
        CoreTests.update("UPDATE T_ISC_APP_PARAMS SET FVALUE='v3' WHERE FID='test_key'");
        assertEquals("v2", AppParameterServiceHelper.getParameterFromCache("test_key"));
        assertEquals("v3", AppParameterServiceHelper.getAllParameters().get("test_key"));
        // After getAllParameters reads the table, the all-parameters cache shows v3 as well, while
        // the single-key read above still gave v2.
        assertEquals("v3", AppParameterServiceHelper.getAllParametersFromCache().get("test_key"));

        Map<String, Object> params = new HashMap<>();
        params.put("enable_control", "yes");
        params.put("test_key", "v4");
        AppParameterServiceHelper.putAppParameters(params);
        // Written as "yes", the enable_control value makes isEnableControl true.
        assertTrue(AppParameterServiceHelper.isEnableControl());
        assertEquals("v4", AppParameterServiceHelper.getParameterFromCache("test_key"));

        AppParameterServiceHelper.removeAppParameter("enable_control");
        assertFalse(AppParameterServiceHelper.isEnableControl());
        // Expects no row left after removal.
        assertNull(CoreTests.row("SELECT FVALUE FROM T_ISC_APP_PARAMS WHERE FID='enable_control'"));

        RuntimeException e = assertThrows(RuntimeException.class,
                () -> AppParameterServiceHelper.putAppParameter("test_key", null));
        // A null value is rejected with this message.
        assertEquals("配置字段和值不能为空。", e.getMessage());
    }

    @Test
    void environmentVariablesAreChecked() {
        // Expected here: names about a password or key, such as 数据库密码, ApiKey and erp_PWD, pass;
        // 数据库地址 and erp_url do not.
        assertTrue(IscEnvVariableHelper.checkVarName("数据库密码"));
        assertFalse(IscEnvVariableHelper.checkVarName("数据库地址"));
        assertTrue(IscEnvVariableHelper.checkVarNumber("ApiKey"));
        assertTrue(IscEnvVariableHelper.checkVarNumber("erp_PWD"));
        assertFalse(IscEnvVariableHelper.checkVarNumber("erp_url"));
        assertTrue(IscEnvVariableHelper.isInvalidEnvVariableValue("www.example.com"));
        assertTrue(IscEnvVariableHelper.isInvalidEnvVariableValue("10.1.2.3:8080/api"));
        assertFalse(IscEnvVariableHelper.isInvalidEnvVariableValue("300.1.2.3"));
        assertFalse(IscEnvVariableHelper.isInvalidEnvVariableValue("销售订单"));
        assertFalse(IscEnvVariableHelper.isInvalidEnvVariableValue(null));
    }
}
