package kd.isc.iscb.platform.core.sf;

import static kd.isc.iscb.platform.core.CoreTests.await;
import static kd.isc.iscb.platform.core.CoreTests.row;
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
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
import kd.isc.iscb.platform.core.app.AppParameterServiceHelper;
import kd.isc.iscb.platform.core.cache.data.ServiceFlow;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.StartEventServiceFlow;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.sf.trigger.ServiceFlowGenerator;
import kd.isc.iscb.platform.core.trace.TraceType;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.io.ObjectReader;
import kd.isc.iscb.util.script.Script;

class ServiceFlowTest {

    private static StandInServer server;
    private static long link;
    private static long meta;

    @SuppressWarnings("unchecked")
    private static long save(String entity, String json) {
        DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
        for (Map.Entry<String, Object> e : JSON.parseObject(json.replace('\'', '"')).entrySet()) {
            if (e.getValue() instanceof List) {
                for (Object r : (List<Object>) e.getValue()) {
                    DynamicObject row = o.getDynamicObjectCollection(e.getKey()).addNew();
                    ((Map<String, Object>) r).forEach(row::set);
                }
            } else {
                o.set(e.getKey(), e.getValue());
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { o });
        return o.getLong("id");
    }

    private static long api(String url, String rest) {
        return save("isc_apic_webapi", "{'number': 'api', 'http_method': 'POST', 'url': '" + server.getUrl() + url + "', " + rest + "}");
    }

    /** An event-started flow: start (an order) -> WebAPI node -> end; released when the node is given. */
    private static long flow(String number, boolean enable, String node) {
        // Both variables are outputs, so createAndExecute returns them. The start node puts the
        // event data into order, using the schema meta with the fields billno and amount, and the
        // node text becomes the WebAPI node's own settings.
        String define = "{'variables': [{'name': 'order', 'is_output': true}, {'name': 'res', 'is_output': true}], 'nodes': ["
                + "{'id': 's', 'title': '开始', 'type': 'EventStart', 'assignment_var': 'order', 'data_schema': " + meta
                + ", 'selector_entry': [{'field': 'billno'}, {'field': 'amount'}]}, {'id': 'w', 'title': '调用', 'type': 'WebAPI', " + node
                + "}, {'id': 'e', 'title': '结束', 'type': 'End'}], 'links': [{'id': 'a', 'from': 's', 'to': 'w'}, {'id': 'b', 'from': 'w', 'to': 'e'}]}";
        // The definition is stored as a string field. Its quotes are escaped first, so the quote
        // replacement in save turns them into escaped double quotes inside the outer JSON string.
        long id = save("isc_service_flow", "{'number': '" + number + "', 'name': '" + number + "', 'init_mode': 'EVENT', 'enable': " + enable
                + ", 'define_json_tag': '" + define.replace("'", "\\'") + "'}");
        // Releasing right after the save is what lets released() find a released flow id for this
        // number.
        ServiceFlowReleaser.releaseDefine(id);
        return id;
    }

    private static long released(String number) {
        return ServiceFlow.getSchema(number).getReleasedFlowId();
    }

    @BeforeAll
    static void setUp() throws Exception {
        // Only /confirm has a canned answer. The tests expect the /echo path to come back as the
        // request's query string and body.
        server = StandInServer.start(Collections.<String, Object>singletonMap("/confirm", JSON.parseObject("{\"status\": \"已确认\", \"total\": 11}")));
        CoreTests.update("create table t_sf_order (billno varchar(20), amount int)");
        // B2 and B3 both have amount 6, which the filter test uses to tell an OR from an AND.
        CoreTests.update("insert into t_sf_order values ('B1', 5), ('B2', 6), ('B3', 6)");
        long type = save("isc_connection_type", "{'number': 'cur', 'factory_class': 'kd.isc.iscb.platform.core.connector.curdb.CurrentDBConnectionFactory'}");
        // The name and number of this link appear in the licence refusal checked in the script
        // function test.
        link = save("isc_database_link", "{'number': 'sf_db', 'name': '订单库', 'attr1': 'iscb', 'dum_link': " + type + "}");
        meta = save("isc_metadata_schema", "{'number': 'sf_order', 'full_name': 't_sf_order', 'data_source': " + link + "}");
        // The echo API has one URL parameter, no, and two body parameters. Only src has a fixed
        // value.
        long echo = api("/echo", "'web_url_params': [{'url_param_name': 'no'}], 'web_req_body': [{'req_b_param_name': 'amount'}, "
                + "{'req_b_param_name': 'src', 'req_b_param_value': 'isc'}]");
        // For order B1 with amount 5, the call sends no=B1 and amount 5+1, and $result puts the
        // whole reply into res.
        flow("sf_echo", true, "'isc_apic_webapi': " + echo + ", 'web_url_params': {'no': 'order.billno'}, "
                + "'web_req_body': {'amount': 'order.amount + 1'}, 'web_resp_body': {'$result': 'res'}");
        // The same call as sf_echo, but saved disabled, so only the enable check can stop it.
        flow("sf_off", false, "'isc_apic_webapi': " + echo + ", 'web_url_params': {'no': 'order.billno'}, 'web_req_body': {'amount': '1'}");
        // This flow maps the URL parameter but gives no request body mapping, which the last test
        // expects to fail on the body parameter count.
        flow("sf_stale", true, "'isc_apic_webapi': " + echo + ", 'web_url_params': {'no': '1'}");
        // need_format_result with two response fields lets the flow assign status and total
        // separately instead of taking the whole reply.
        long confirm = api("/confirm", "'need_format_result': true, 'web_resp_body': [{'resp_b_param_name': 'status'}, "
                + "{'resp_b_param_name': 'total'}]");
        // total goes into a field of the order variable rather than into a separate variable.
        flow("sf_confirm", true, "'isc_apic_webapi': " + confirm + ", 'web_resp_body': {'status': 'res', 'total': 'order.total'}");
        // Saved without a definition and never released.
        save("isc_service_flow", "{'number': 'sf_draft', 'init_mode': 'EVENT', 'enable': true}");
        // Needed for ServiceFlowGenerator, whose instance is awaited until it completes.
        JobEngine.start();
    }

    @AfterAll
    static void tearDown() {
        server.stop();
    }

    private static String call(String args) {
        // Each call here is expected to fail. The function call is compiled from text with the
        // given argument list and evaluated in an empty context, and only the exception message is
        // returned.
        return assertThrows(RuntimeException.class, () -> Script.compile("StartEventServiceFlow(" + args + ")").eval(new HashMap<>())).getMessage();
    }

    @Test
    void startEventFunctionChecksItsInputAndTheLicence() {
        // Three arguments are refused, because the function needs four.
        assertTrue(call("'sf_echo', {billno: 'B1'}, null").startsWith("StartEventServiceFlow函数需提供4个参数"));
        // A list in the data position is refused, because a Map is required.
        assertTrue(call("'sf_echo', [], null, true").startsWith("调用事件补偿服务流程的参数要求是Map类型"));
        assertEquals("服务流程：sf_none在环境中不存在", call("'sf_none', {billno: 'B1'}, null, true"));
        assertEquals("服务流程：sf_draft未发布，请发布后再执行补偿", call("'sf_draft', {billno: 'B1'}, null, true"));
        // Enable control is switched on only at this point. After that, the disabled sf_off is
        // refused, and a call on sf_echo whose fourth argument is false fails on the licence for
        // the sf_db connection.
        AppParameterServiceHelper.putAppParameter("enable_control", "yes");
        assertEquals("服务流程：sf_off未启用，请启用后再执行补偿", call("'sf_off', {billno: 'B1'}, null, true"));
        assertTrue(call("'sf_echo', {billno: 'B1'}, null, false").startsWith("当前资源没有许可，不允许打开连接【订单库（sf_db）】"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void queryReadsRecordsByFilterRows() throws Exception {
        ConnectionWrapper cn = ConnectionManager.getConnection(link);
        try {
            // The field map also has a nested lines entry, but the row read below holds only
            // amount.
            Map<String, Object> fields = new HashMap<String, Object>(Collections.singletonMap("amount", 1));
            fields.put("lines", Collections.singletonMap("qty", 1));
            // Two rows match, B2 OR B3. Sorted by billno descending, B3 comes first, so its amount
            // 6 is read.
            List<Map<String, Object>> filters = Arrays.asList(filter(null, "billno", "B2"), filter("or", "billno", "B3"));
            ObjectReader<Map<String, Object>> r = ConnectionManager.query(cn, "t_sf_order", fields, filters, Arrays.asList("billno desc"));
            assertEquals(2, r.getTotalCount());
            assertEquals(Collections.singletonMap("amount", 6), r.read());
            // amount = 6 AND billno = B2 narrows the two rows with amount 6 down to one.
            filters = Arrays.asList(filter(null, "amount", 6), filter("and", "billno", "B2"));
            assertEquals(1, ConnectionManager.query(cn, "t_sf_order", null, filters, null).getTotalCount());
            // getFilterList is private, so reflection is used. It builds filter rows from the
            // event key map, and the LinkedHashMap keeps the key order amount then billno.
            Method eventFilters = StartEventServiceFlow.class.getDeclaredMethod("getFilterList", Map.class);
            eventFilters.setAccessible(true);
            Map<String, Object> keys = new LinkedHashMap<String, Object>(Collections.singletonMap("amount", 6));
            keys.put("billno", "B2");
            filters = (List<Map<String, Object>>) eventFilters.invoke(new StartEventServiceFlow(), keys);
            assertEquals(1, ConnectionManager.query(cn, "t_sf_order", null, filters, null).getTotalCount());
            // A filter that matches nothing gives a reader whose first read is null.
            assertNull(ConnectionManager.query(cn, "t_sf_order", fields, Arrays.asList(filter(null, "billno", "B9")), null).read());
            Map<String, Object> bad = filter(null, "billno", "B1");
            // A compare operator carrying extra SQL text is expected to be refused with
            // IscBizException.
            bad.put("filter_compare", "= 1 or 1 =");
            assertThrows(IscBizException.class, () -> ConnectionManager.query(cn, "t_sf_order", fields, Arrays.asList(bad), null));
        } finally {
            cn.close();
        }
    }

    private static Map<String, Object> filter(String link, String column, Object value) {
        // Each condition sits between its own brackets. The first row is given a null link, and
        // later rows say "and" or "or".
        Map<String, Object> f = new HashMap<String, Object>();
        f.put("filter_link", link);
        f.put("filter_left_bracket", '(');
        f.put("filter_column", column);
        f.put("filter_compare", "=");
        f.put("filter_value", value);
        f.put("filter_right_bracket", ')');
        return f;
    }

    @Test
    @SuppressWarnings("unchecked")
    void runsReleasedFlowSyncAndInTheJobCentre() throws Exception {
        Map<String, Object> order = new HashMap<String, Object>();
        order.put("billno", "B1");
        order.put("amount", 5);
        // Runs the released flow in this thread and returns its output variables.
        Map<String, Object> out = StartEventServiceFlow.createAndExecute(released("sf_echo"), "order", order);
        Map<String, Object> res = (Map<String, Object>) out.get("res");
        assertEquals("no=B1", res.get("query"));
        // amount comes back as 6.0, which is 5 plus 1 sent as a double, together with the fixed
        // src value.
        assertEquals("{\"src\":\"isc\",\"amount\":6.0}", res.get("body"));

        // The generator takes the flow record's own id, not the released id. The instance runs in
        // the job engine, so its state is polled until it is Complete.
        long proc = ServiceFlowGenerator.generate(ServiceFlow.getSchema("sf_echo").getFlow().getLong("id"), order);
        await(() -> "Complete".equals(row("select fstate from t_isc_sf_proc_inst where fid = ?", proc).get("fstate")));
        // fdata is cast to varchar so the row can be read as a String holding the instance data.
        String data = (String) row("select cast(fdata as varchar) d from t_isc_sf_proc_inst where fid = ?", proc).get("d");
        assertTrue(data.contains("no=B1"), data);
    }

    @Test
    void webApiNodeAssignsFormattedFieldsAndChecksItsParameters() {
        Map<String, Object> order = new HashMap<String, Object>(Collections.singletonMap("billno", "B2"));
        // Only billno is given. The reply's status fills res, and its total of 11 is added to the
        // order map.
        Map<String, Object> out = StartEventServiceFlow.createAndExecute(released("sf_confirm"), "order", order);
        assertEquals("已确认", out.get("res"));
        assertEquals(11, ((Map<?, ?>) out.get("order")).get("total"));
        // sf_confirm runs only in this test, so finding the instance by number gives this run.
        long proc = (Long) row("select fid from t_isc_sf_proc_inst where fnumber = 'sf_confirm'").get("fid");
        // The trace entry keyed proc-2 is expected to name node w.
        assertEquals("w", TraceType.getExtInfo("EXE_SFP", null, proc, proc + "-2").get("node"));

        // The count mismatch stops the run with IscBizException, and the instance is left in the
        // Failed state.
        IscBizException e = assertThrows(IscBizException.class, () -> StartEventServiceFlow.createAndExecute(released("sf_stale"), "order", order));
        assertTrue(e.getMessage().endsWith("WebAPI的请求体参数个数：1，流程中配置的请求体参数个数是：0"), e.getMessage());
        assertEquals("Failed", row("select fstate from t_isc_sf_proc_inst where fnumber = 'sf_stale'").get("fstate"));
    }
}
