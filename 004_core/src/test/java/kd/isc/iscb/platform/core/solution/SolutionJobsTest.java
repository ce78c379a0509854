package kd.isc.iscb.platform.core.solution;

import static kd.isc.iscb.platform.core.CoreTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.Orm;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandInServer;
import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.NetUtil;

class SolutionJobsTest {

    /**
     * The method and path prefix put in front of each GET key in the canned replies.
     */
    private static final String API = "GET /kapi/v2/kdec/iscb/";

    private static StandInServer cloud;

    @BeforeAll
    static void start() throws Exception {
        // Each key is a method plus a path with its query, and formatted puts API into every %1$s.
        // Only the upload_download_info key is a POST, written out in full.
        String answers = """
            {"%1$sisc_solution_category/query_solution_category_list": {"status": true, "data": [
               {"id": 801, "number": "C1", "name": "财务", "parent_id": "0"}, {"id": 802, "number": "C2", "name": "总账", "parent_id": "801", "parent": 801}]},
             "%1$sisc_solution_domain/query_solution_domain_list": {"status": true, "data": [{"id": 851, "number": "D1", "name": "制造", "parent_id": "0"}]},
             "%1$sisc_solution_center/published": {"status": true, "data": [
               {"id": 811, "number": "S811", "name": "凭证同步", "version": "1.0", "category": 802, "domain": 851, "logo": "/logo/s811.png"},
               {"id": 812, "number": "S812", "name": "空方案", "version": "1.0"}]},
             "%1$sisc_solution_center/load_solution?id=811": {"status": true, "data": {"id": 811, "creator": 1, "ref_resources": [],
               "main_resources": [{"id": 99, "main_res_pk": "7001", "main_res_type": "isc_database_link", "main_res_number": "L1", "main_res_size": 120}]}},
             "%1$sisc_solution_center/load_solution?id=812": {"status": true, "data": {"id": 812, "main_resources": []}},
             "POST /kapi/v2/kdec/iscb/isc_solution_center/upload_download_info": {"status": true},
             "%1$sisc_solution_center/query_resources_by_id?id=821": {"status": true, "data": [{"id": 821, "name": "应付同步", "version": "1.10",
               "main_resources": [{"main_res_pk": "7001", "main_res_type": "isc_database_link", "main_res_number": "L1"}]}]}}
            """.formatted(API);
        cloud = StandInServer.start(JSON.parseObject(answers));
        // Both properties are read by the jobs, and stop clears them so other test classes do not
        // see them.
        System.setProperty("isc.cloud.url", cloud.getUrl());
        System.setProperty("isc.file.server.dir", Files.createTempDirectory("isc_files").toString());
    }

    @AfterAll
    static void stop() {
        System.clearProperty("isc.cloud.url");
        System.clearProperty("isc.file.server.dir");
        cloud.stop();
    }

    private static Map<String, Object> run(Class<?> factory, String param) throws Exception {
        long id = JobEngine.submit(factory.getName(), "方案作业", param);
        // The job counts as finished once its state is no longer a substring of "CREATED READY
        // RUNNING". A COMPLETED or FAILED state ends the wait.
        await(() -> !"CREATED READY RUNNING".contains((String) CoreTests.row("SELECT fstate FROM t_isc_job_inst WHERE fid=?", id).get("fstate")));
        return CoreTests.row("SELECT fstate, fsummary, ferror FROM t_isc_job_inst WHERE fid=?", id);
    }

    private static DynamicObject solution(long id) {
        // Gives null when no solution with that id exists, which one assertion relies on.
        return BusinessDataServiceHelper.loadSingle(id, "isc_solution_center_m");
    }

    @Test
    void cloudSolutionsAreImportedWithCategoriesAndDomains() throws Exception {
        // The job parameter is the path of the published list. It holds 811, which has a main
        // resource, and 812, whose package has no main resources.
        Map<String, Object> job = run(UpdateCloudSolutionJobFactory.class, "kapi/v2/kdec/iscb/isc_solution_center/published");
        assertEquals("COMPLETED", job.get("fstate"));
        // 811 is counted as a success and 812 as a failure, and 812 is not saved.
        assertEquals("成功：1；失败：1", job.get("fsummary"));
        // Category 802 is saved with a link to its parent 801.
        assertEquals("财务", BusinessDataServiceHelper.loadSingle(802L, "isc_solution_category").getDynamicObject("parent").getString("name"));
        DynamicObject s = solution(811);
        assertEquals("制造", s.getDynamicObject("domain").getString("name"));
        // The relative logo path from the cloud is saved with /isc/solution in front.
        assertEquals("/isc/solution/logo/s811.png", s.getString("logo"));
        assertEquals("L1", s.getDynamicObjectCollection("main_resources").get(0).getString("main_res_number"));
        assertNull(solution(812));
        assertTrue(cloud.getReceived().stream().anyMatch(r -> String.valueOf(r.get("body")).contains("\"ids\":[811]")));
    }

    /**
     * Creates a record with a fixed id and sets the values as alternating name and value pairs. An
     * odd number of values would read past the end of the array.
     */
    private static DynamicObject save(String entity, long id, Object... values) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        o.set("id", id);
        for (int i = 0; i < values.length; i += 2) {
            o.set((String) values[i], values[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o;
    }

    @Test
    void packageIsImportedOnlyWhenNewer() throws Exception {
        // Local version 1.9 against cloud version 1.10: the cloud package counts as newer and is
        // imported. A second run at the same version is reported as skipped.
        save("isc_solution_center_m", 821, "version", "1.9");
        assertEquals("更新成功：应付同步", run(UpdateResourceListJobFactory.class, "821").get("fsummary"));
        assertEquals("1.10", solution(821).getString("version"));
        assertTrue(((String) run(UpdateResourceListJobFactory.class, "821").get("fsummary")).contains("已忽略"));
    }

    @Test
    void referencedResourcesAreRecomputedAndCyclesRefused() throws Exception {
        // Builds a chain of references: data copy 7003 refers to schema 7301, the schema to link
        // 7002, and the link to connection type 7101.
        save("isc_connection_type", 7101, "number", "T1");
        save("isc_database_link", 7002, "number", "L2", "dum_link", 7101L);
        save("isc_metadata_schema", 7301, "number", "O1", "data_source", 7002L);
        save("isc_data_copy", 7003, "number", "DC1", "source_schema", 7301L);
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_solution_center_m");
        s.set("id", 831L);
        // A leftover reference row, 7999, that the job is expected to replace.
        s.getDynamicObjectCollection("ref_resources").addNew().set("ref_res_pk", "7999");
        s.getDynamicObjectCollection("ref_resources").get(0).set("ref_res_type", "isc_connection_type");
        SaveServiceHelper.save(new DynamicObject[] { s });
        String main = "{\"id\":831,\"main_resources\":[{\"main_res_pk\":\"%s\",\"main_res_type\":\"%s\",\"main_res_number\":\"x\"}]}";

        // After the rebuild, the three resources in the chain are the only references, and 7101 is
        // listed first. res_count counts one main resource plus those three, which is 4.
        assertEquals("COMPLETED", run(UpdateRefResourceJobFactory.class, String.format(main, 7003, "isc_data_copy")).get("fstate"));
        s = solution(831);
        assertEquals(4, s.getLong("res_count"));
        DynamicObject ref = s.getDynamicObjectCollection("ref_resources").get(0);
        assertEquals("7101", ref.getString("ref_res_pk"));
        assertEquals(3, s.getDynamicObjectCollection("ref_resources").size());
        // package_size must equal the main resource's size plus the size of every reference.
        long size = s.getDynamicObjectCollection("main_resources").get(0).getLong("main_res_size");
        for (DynamicObject r : s.getDynamicObjectCollection("ref_resources")) {
            size += r.getLong("ref_res_size");
        }
        assertEquals(size, s.getLong("package_size"));

        // Two categories that are each other's parent form a cycle, so the export job fails and
        // names both numbers.
        save("isc_solution_category", 7201, "number", "X1", "parent", 7202L);
        save("isc_solution_category", 7202, "number", "X2", "parent", 7201L);
        Map<String, Object> job = run(UpdateRefResourceJobFactory.class, String.format(main, 7201, "isc_solution_category"));
        assertEquals("FAILED", job.get("fstate"));
        assertTrue(((String) job.get("ferror")).contains("单据之间存在循环引用关系，不能导出！涉及的单据有：{isc_solution_category=[X1, X2]}"));
    }

    private static Map<String, Object> link(String sourceTrace, boolean ref) {
        // An import map for link 7501. $isref marks it as a referenced resource, and source_trace
        // is compared with the local trace "cloud".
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
        save("isc_database_link", 7501, "number", "local", "source_trace", "cloud");
        // Importing it as a reference returns null, and the local record is kept.
        assertNull(ImportDynamicObject.executeImport(link("cloud", true)));
        // A trace that does not extend the local one is refused, and the local number stays
        // "local".
        IscBizException e = assertThrows(IscBizException.class, () -> ImportDynamicObject.executeImport(link("other", false)));
        assertEquals("本地资源不是导入资源的历史版本，不允许导入覆盖本地资源。", e.getMessage());
        assertEquals("local", BusinessDataServiceHelper.loadSingle(7501L, "isc_database_link").getString("number"));
        // "cloud;dev" extends "cloud", so the import overwrites the record and returns its id.
        assertEquals(7501L, ImportDynamicObject.executeImport(link("cloud;dev", false)));
        assertEquals("imported", BusinessDataServiceHelper.loadSingle(7501L, "isc_database_link").getString("number"));
    }

    @Test
    void exportedSolutionImportsBack() throws Exception {
        DynamicObject s = save("isc_solution_center_m", 7601, "number", "S7601", "version", "2.1");
        s.getDynamicObjectCollection("main_resources").addNew().set("main_res_number", "L1");
        SaveServiceHelper.save(new DynamicObject[] { s });
        // The file name is built from the number and the version, and the zip holds a JSON entry
        // with the same base name.
        File file = SolutionUtil.batchExport(new Object[] { 7601L }).get(0);
        assertEquals("S7601_2.1.zip", file.getName());
        // The record is deleted directly, so only the import can bring it back.
        Orm.delete(s.getDataEntityType(), new Object[] { 7601L });
        try (ZipFile zip = new ZipFile(file)) {
            ImportDynamicObject.innerImport(NetUtil.readText(zip.getInputStream(zip.getEntry("S7601_2.1.json"))));
        }
        assertEquals("L1", solution(7601).getDynamicObjectCollection("main_resources").get(0).getString("main_res_number"));
    }
}
