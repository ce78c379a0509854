/*
 * Tests the current-database connector by saving a connection type and a database link for a
 * route, then opening the host database through it. Reads work, writes are refused, and an unknown
 * route fails at create. ConnectionManager refuses the link while a resource license is pushed.
 */
package kd.isc.iscb.platform.core.connector.curdb;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.license.IscLicenseUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.db.type.MySqlDbType;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;

class CurrentDBConnectionFactoryTest {

    private static DynamicObject link(String route) {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
        type.set("number", "current_db");
        type.set("name", "当前数据库");
        type.set("factory_class", CurrentDBConnectionFactory.class.getName());
        SaveServiceHelper.save(new DynamicObject[] { type });
        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        cfg.set("number", "cur_" + route);
        cfg.set("name", "当前库");
        // attr1 carries the route; the number cur_<route> shows up in license error messages.
        cfg.set("attr1", route);
        cfg.set("dum_link", type.getPkValue());
        SaveServiceHelper.save(new DynamicObject[] { cfg });
        return cfg;
    }

    @Test
    void opensHostDatabaseByRouteAndRefusesWrites() {
        CurrentDBConnectionFactory f = new CurrentDBConnectionFactory();
        JdbcConnectionWrapper cn = f.create(link("ISCB"));
        try {
            f.test(cn);
            String sql = f.topSQL(cn, "select x from (values (1), (2), (3)) t(x) order by x desc", 2);
            // topSQL appends LIMIT with the count, so two of the three rows come back.
            assertEquals("select x from (values (1), (2), (3)) t(x) order by x desc LIMIT 2", sql);
            assertEquals(2, DbUtil.executeList(cn.getConnection(), sql, Collections.emptyList(),
                    Collections.<Integer>emptyList()).size());
            assertEquals('`', f.getQuot());
            assertTrue(f.getDatabaseType() instanceof MySqlDbType);
            // Tables and views are found by name; a procedure p is not.
            assertTrue(f.hasMetaData("t_isc_job_inst", "TABLE", cn));
            assertTrue(f.hasMetaData("v", "VIEW", cn));
            assertFalse(f.hasMetaData("p", "PROCEDURE", cn));
            // A statement that is not a select makes topSQL throw.
            assertThrows(IllegalArgumentException.class, () -> f.topSQL(cn, "update t set x=1", 1));
            UnsupportedOperationException e = assertThrows(UnsupportedOperationException.class,
                    () -> f.doDataAction(cn, null, null, null, null, null));
            assertEquals("连接类型为【当前数据库】，只允许读取，不允许写入。", e.getMessage());
        } finally {
            cn.close();
        }
        // The route is checked when create runs, and the message names it.
        IscBizException e = assertThrows(IscBizException.class, () -> f.create(link("nosuch")));
        assertEquals("获取当前数据库：nosuch的属性失败。", e.getMessage());
    }

    @Test
    void connectionManagerRefusesUnlicensedResource() {
        // The lowercase route iscb still opens a JDBC connection.
        long id = D.l(link("iscb").getPkValue());
        ConnectionWrapper cn = ConnectionManager.getConnection(id);
        assertTrue(cn instanceof JdbcConnectionWrapper);
        cn.close();
        // Pushed and popped in finally, so the license setting cannot leak into the rest of the
        // test run.
        ConnectionManager.pushResLicense(IscLicenseUtil.resHasLicense("isc_service_flow", 1L));
        try {
            IscBizException e = assertThrows(IscBizException.class, () -> ConnectionManager.getConnection(id));
            // The message names the link by name and number, 当前库（cur_iscb）.
            assertTrue(e.getMessage().startsWith("当前资源没有许可，不允许打开连接【当前库（cur_iscb）】"), e.getMessage());
        } finally {
            ConnectionManager.popResLicense();
        }
    }
}
