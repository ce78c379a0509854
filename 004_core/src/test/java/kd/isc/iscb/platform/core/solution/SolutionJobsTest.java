package kd.isc.iscb.platform.core.solution;

import static kd.isc.iscb.platform.core.CoreTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.stub.StandInServer;
import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.platform.core.job.JobEngine;

class SolutionJobsTest {

    private static final String API = "GET /kapi/v2/kdec/iscb/";

    private static StandInServer cloud;

    @BeforeAll
    static void start() throws Exception {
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
        await(() -> !"CREATED READY RUNNING".contains((String) CoreTests.row("SELECT fstate FROM t_isc_job_inst WHERE fid=?", id).get("fstate")));
        return CoreTests.row("SELECT fstate, fsummary, ferror FROM t_isc_job_inst WHERE fid=?", id);
    }

    private static DynamicObject solution(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "isc_solution_center_m");
    }

    @Test
    void cloudSolutionsAreImportedWithCategoriesAndDomains() throws Exception {
        Map<String, Object> job = run(UpdateCloudSolutionJobFactory.class, "kapi/v2/kdec/iscb/isc_solution_center/published");
        assertEquals("COMPLETED", job.get("fstate"));
        assertEquals("成功：1；失败：1", job.get("fsummary"));
        assertEquals("财务", BusinessDataServiceHelper.loadSingle(802L, "isc_solution_category").getDynamicObject("parent").getString("name"));
        DynamicObject s = solution(811);
        assertEquals("制造", s.getDynamicObject("domain").getString("name"));
        assertEquals("/isc/solution/logo/s811.png", s.getString("logo"));
        assertEquals("L1", s.getDynamicObjectCollection("main_resources").get(0).getString("main_res_number"));
        assertEquals(null, solution(812));
        assertTrue(cloud.getReceived().stream().anyMatch(r -> String.valueOf(r.get("body")).contains("\"ids\":[811]")));
    }

    @Test
    void packageIsImportedOnlyWhenNewer() throws Exception {
        DynamicObject local = BusinessDataServiceHelper.newDynamicObject("isc_solution_center_m");
        local.set("id", 821L);
        local.set("version", "1.9");
        SaveServiceHelper.save(new DynamicObject[] { local });
        assertEquals("更新成功：应付同步", run(UpdateResourceListJobFactory.class, "821").get("fsummary"));
        assertEquals("1.10", solution(821).getString("version"));
        assertEquals(1, solution(821).getDynamicObjectCollection("main_resources").size());
        assertTrue(((String) run(UpdateResourceListJobFactory.class, "821").get("fsummary")).contains("已忽略"));
    }

    @Test
    void referencedResourcesAreRecomputedAndCyclesRefused() throws Exception {
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("isc_connection_type");
        type.set("id", 7101L);
        type.set("number", "T1");
        DynamicObject link = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        link.set("id", 7002L);
        link.set("number", "L2");
        link.set("dum_link", 7101L);
        DynamicObject s = BusinessDataServiceHelper.newDynamicObject("isc_solution_center_m");
        s.set("id", 831L);
        s.getDynamicObjectCollection("ref_resources").addNew().set("ref_res_pk", "7999");
        s.getDynamicObjectCollection("ref_resources").get(0).set("ref_res_type", "isc_connection_type");
        SaveServiceHelper.save(new DynamicObject[] { type, link, s });
        String main = "{\"id\":831,\"main_resources\":[{\"main_res_pk\":\"%s\",\"main_res_type\":\"%s\",\"main_res_number\":\"x\"}]}";

        assertEquals("COMPLETED", run(UpdateRefResourceJobFactory.class, String.format(main, 7002, "isc_database_link")).get("fstate"));
        s = solution(831);
        assertEquals(2, s.getLong("res_count"));
        DynamicObject ref = s.getDynamicObjectCollection("ref_resources").get(0);
        assertEquals("7101", ref.getString("ref_res_pk"));
        assertEquals(1, s.getDynamicObjectCollection("ref_resources").size());
        assertEquals(ref.getLong("ref_res_size") + s.getDynamicObjectCollection("main_resources").get(0).getLong("main_res_size"), s.getLong("package_size"));

        DynamicObject a = BusinessDataServiceHelper.newDynamicObject("isc_solution_category");
        a.set("id", 7201L);
        a.set("number", "X1");
        a.set("parent", 7202L);
        DynamicObject b = BusinessDataServiceHelper.newDynamicObject("isc_solution_category");
        b.set("id", 7202L);
        b.set("number", "X2");
        b.set("parent", 7201L);
        SaveServiceHelper.save(new DynamicObject[] { a, b });
        Map<String, Object> job = run(UpdateRefResourceJobFactory.class, String.format(main, 7201, "isc_solution_category"));
        assertEquals("FAILED", job.get("fstate"));
        assertTrue(((String) job.get("ferror")).contains("单据之间存在循环引用关系，不能导出！涉及的单据有：{isc_solution_category=[X1, X2]}"));
        String missing = (String) run(UpdateRefResourceJobFactory.class, String.format(main, 7999, "isc_database_link")).get("ferror");
        assertTrue(missing.contains("实体isc_database_link对应的资源ID(7999)不存在"), missing);
    }
}
