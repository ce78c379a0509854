/*
 * Tests whether ImportController lets an imported resource overwrite a local one. prepare saves
 * one local database link with source trace "cloud;dev" and creates the scratch table
 * t_isc_imp_test. resource adds import rows to that table, and each row's fcontent JSON carries
 * the trace of the imported copy. isOmitted and loadImportResource read those rows by table and
 * entry id. checkImportResource compares the local trace of pk with the trace passed to it.
 */
package kd.isc.iscb.platform.core.permission;

import static org.junit.jupiter.api.Assertions.*;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.imp.FileResourceUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.except.IscBizException;

class ImportControllerTest {

    private static final String LINK = "isc_database_link";
    private static final String NOT_HISTORY = "本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。";
    /**
     * This is the id that the save gave the local link, and every import row points at it.
     */
    private static long pk;
    /**
     * A static counter, so every row in every test gets a new primary key: the first call stores
     * entry 1, the next stores 2.
     */
    private static long entry;

    @BeforeAll
    static void prepare() {
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject(LINK);
        link.set("number", "imp_link");
        link.set("source_trace", "cloud;dev");
        SaveServiceHelper.save(new DynamicObject[] { link });
        pk = ((Number) link.getPkValue()).longValue();
        // IF NOT EXISTS stops a second run on the same database from failing here.
        exec("CREATE TABLE IF NOT EXISTS t_isc_imp_test (fentryid BIGINT PRIMARY KEY, foperation VARCHAR(20), "
                + "fres_pk VARCHAR(50), fcontent CLOB, ftype VARCHAR(50))");
    }

    private static void exec(String sql, Object... params) {
        Connection cn = TX.getConnection("ISCB", false);
        try {
            // Every parameter is bound as VARCHAR, including the numeric entry id, because nCopies
            // gives one type per parameter.
            DbUtil.executeUpdate(cn, sql, Arrays.asList(params), Collections.nCopies(params.length, Types.VARCHAR));
        } finally {
            DbUtil.close(cn, true);
        }
    }

    private static long resource(String operation, String sourceTrace) {
        entry++;
        // ftype holds the entity title of the link type, and the content JSON holds only the
        // source trace.
        exec("INSERT INTO t_isc_imp_test VALUES (?,?,?,?,?)", entry, operation, String.valueOf(pk),
                "{\"source_trace\":\"" + sourceTrace + "\"}", FileResourceUtil.getEntityTitle(LINK));
        return entry;
    }

    @Test
    void omitsInsertOfExistingResourceOnly() {
        // For the same existing pk, an INSERT row and a DELETE row are expected to be omitted,
        // while an UPDATE row is not.
        assertTrue(ImportController.isOmitted("t_isc_imp_test", resource("INSERT", "other")));
        assertFalse(ImportController.isOmitted("t_isc_imp_test", resource("UPDATE", "cloud;dev")));
        assertTrue(ImportController.isOmitted("t_isc_imp_test", resource("DELETE", "other")));
        // An INSERT for a pk that has no local record gives null, meaning nothing blocks it.
        assertNull(ImportController.checkImportResource("INSERT", LINK, 987654321L, null));
    }

    @Test
    void comparesSourceTraces() {
        // "cloud;dev;test" extends the local "cloud;dev" and is accepted. The shorter "cloud" is
        // refused as not being a history version.
        assertNull(ImportController.checkImportResource("UPDATE", LINK, pk, "cloud;dev;test"));
        assertEquals(NOT_HISTORY, ImportController.checkImportResource("UPDATE", LINK, pk, "cloud"));
        // A null trace under another operation gets the same refusal.
        assertEquals(NOT_HISTORY, ImportController.checkImportResource("STOP_FLOW", LINK, pk, null));
        // This trace also starts with the local "cloud;dev", but it is expected to be refused with
        // the modified-elsewhere message.
        assertTrue(ImportController.checkImportResource("UPDATE", LINK, pk, "cloud;dev;isc")
                .startsWith("导入资源在其他环境被修改过，不允许导入覆盖本地资源；"));
    }

    @Test
    void missingImportRowIsReported() {
        IscBizException e = assertThrows(IscBizException.class,
                () -> ImportController.loadImportResource("t_isc_imp_test", 404));
        // The message names the table and the entry id that matched no row.
        assertEquals("查询导入资源信息不存在，查询条件：table = t_isc_imp_test ,FENTRYID = 404", e.getMessage());
    }
}
