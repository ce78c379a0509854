/*
 * Creates, runs and schedules executions of a data copy trigger, each recorded as an
 * isc_data_copy_execution entity. create saves a CREATED execution with its params as JSON. start
 * submits the execution to JobEngine, whose Factory later restores the job and calls execute;
 * execute can also be called directly. execute sets RUNNING, reads records through readSource,
 * maps each into a new target object by the mapping entries, saves them one by one, and ends
 * through finish with COMPLETE or FAILED and the counts.
 */
package kd.isc.iscb.platform.core.dc;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.id.IDService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.platform.core.connector.JdbcConnectionWrapper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.platform.core.job.Job;
import kd.isc.iscb.platform.core.job.JobEngine;
import kd.isc.iscb.platform.core.job.JobFactory;
import kd.isc.iscb.platform.core.util.ConnectionUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * One execution (isc_data_copy_execution) of a data copy trigger.
 */
public class DataCopyTask {
    private static final String EXECUTION = "isc_data_copy_execution";
    /**
     * Params key whose value is the single record of an MQ execution; when present, readSource
     * copies only that record.
     */
    public static final String MQ_DATA = "$mq_data";

    /**
     * How an execution was started; the script forms come from StartEventDataCopy.
     */
    public enum InitType {
        SCRIPT_SYNC, SCRIPT_ASYN, MQ
    }

    public static DynamicObject create(long triggerId, Map<String, Object> params, InitType type) {
        DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
        DynamicObject execution = BusinessDataServiceHelper.newDynamicObject(EXECUTION);
        // The generated id is both the primary key and the suffix of the number; for example,
        // trigger number DC01 and id 123 give DC01-123.
        long id = IDService.get().genLongId();
        execution.set("id", id);
        execution.set("number", trigger.getString("number") + "-" + id);
        execution.set("trigger", trigger);
        execution.set("init_type", type.name());
        // execute parses this text back into a map before reading the source.
        execution.set("params", JSON.toJSONString(params));
        execution.set("state", "CREATED");
        SaveServiceHelper.save(new DynamicObject[] { execution });
        return execution;
    }

    /**
     * Runs the execution on this thread and returns the number of records copied.
     */
    public static int execute(DynamicObject execution) {
        // RUNNING and the start time are saved before any work, so the execution shows as running
        // while it copies.
        execution.set("state", "RUNNING");
        execution.set("start_time", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { execution });
        int success = 0;
        int failed = 0;
        String error = null;
        try {
            // The trigger and data copy are reloaded by primary key rather than taken from the
            // objects the execution references.
            DynamicObject trigger = BusinessDataServiceHelper.loadSingle(execution.getDynamicObject("trigger").getPkValue(),
                    "isc_data_copy_trigger");
            DynamicObject dataCopy = BusinessDataServiceHelper.loadSingle(trigger.getDynamicObject("data_copy").getPkValue(),
                    "isc_data_copy");
            String target = dataCopy.getDynamicObject("target_schema").getString("full_name");
            List<Map<String, Object>> records = readSource(trigger, dataCopy, JSON.parseObject(execution.getString("params")));
            // total_count is only set on the object here; it reaches storage when finish saves.
            execution.set("total_count", records.size());
            for (Map<String, Object> record : records) {
                DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(target);
                // Each mapping entry copies the record's source_field into target_field; target
                // fields with no entry keep the new object's defaults.
                for (DynamicObject m : dataCopy.getDynamicObjectCollection("mapping_entry")) {
                    obj.set(m.getString("target_field"), record.get(m.getString("source_field")));
                }
                try {
                    // Each record is saved on its own, so one failure does not stop the rest;
                    // failures are counted, and only the first error's message is kept.
                    ConnectorUtil.doBatchAction(new DynamicObject[] { obj }, "save");
                    success++;
                } catch (RuntimeException e) {
                    failed++;
                    error = error == null ? StringUtil.getCascadeMessage(e) : error;
                }
            }
        } catch (RuntimeException e) {
            // An error outside the per-record saves, such as while loading or reading the source,
            // records FAILED with the counts so far and is then rethrown.
            finish(execution, "FAILED", success, failed, StringUtil.getCascadeMessage(e));
            throw e;
        }
        // One failed record makes the whole execution FAILED; for example, 10 records with 1
        // failure give success 9, failed 1 and state FAILED.
        finish(execution, failed == 0 ? "COMPLETE" : "FAILED", success, failed, error);
        return success;
    }

    private static void finish(DynamicObject execution, String state, int success, int failed, String error) {
        execution.set("state", state);
        execution.set("success_count", success);
        execution.set("failed_count", failed);
        execution.set("error", error);
        execution.set("end_time", new Timestamp(System.currentTimeMillis()));
        SaveServiceHelper.save(new DynamicObject[] { execution });
    }

    /**
     * The message of an MQ execution, else the source schema's records that match the trigger's
     * filter and the filter items the execution was started with.
     */
    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> readSource(DynamicObject trigger, DynamicObject dataCopy, Map<String, Object> params) {
        // An MQ execution skips both the source query and the filters, and its message is the only
        // record.
        if (params.containsKey(MQ_DATA)) {
            return Collections.singletonList((Map<String, Object>) params.get(MQ_DATA));
        }
        Filter filter = new Filter(new DataCopyParam(trigger).prepareFilter());
        // The start event's filter items apply only when $is_filter passes D.x; otherwise a Filter
        // over null matches every row.
        Filter event = new Filter(D.x(params.get("$is_filter")) ? (List<Map<String, Object>>) params.get("$filter_items") : null);
        DynamicObject source = dataCopy.getDynamicObject("source_schema");
        ConnectionWrapper cn = ConnectionUtil.getConnectionByMeta(source);
        try {
            // Only database sources are supported; the check sits inside try so that the finally
            // block still closes the connection.
            if (!(cn instanceof JdbcConnectionWrapper)) {
                throw new IscBizException("集成对象“" + source.getString("number") + "”的数据源不是数据库连接。");
            }
            JdbcConnectionWrapper jdbc = (JdbcConnectionWrapper) cn;
            char q = jdbc.getFactory().getQuot();
            List<Map<String, Object>> records = new ArrayList<>();
            // Every row of the source table is read and both filters are applied in memory; a row
            // is kept only if both match.
            for (Map<String, Object> row : DbUtil.executeList(jdbc.getConnection(),
                    "SELECT * FROM " + q + source.getString("full_name") + q, null, null)) {
                if (filter.matches(row) && event.matches(row)) {
                    records.add(row);
                }
            }
            return records;
        } finally {
            ConnectorUtil.close(cn);
        }
    }

    /**
     * Submits the execution to run in the background.
     */
    public static void start(DynamicObject execution) {
        // The execution's primary key, as text, is the job parameter that Factory.restore later
        // receives.
        JobEngine.submit(Factory.class.getName(), "执行启动方案：" + execution.getString("number"), D.s(execution.getPkValue()));
    }

    /**
     * Restores the job centre's job of one execution, its id being the job's parameter.
     */
    public static class Factory implements JobFactory {
        @Override
        public Job restore(String title, String param) {
            return new Job() {
                // Holds the result of run for getJobSummary; it stays 0 until run finishes.
                private int count;

                public String getTitle() {
                    return title;
                }

                public String getParam() {
                    return param;
                }

                public JobFactory getFactory() {
                    return Factory.this;
                }

                public String getJobSummary() {
                    return "复制记录数：" + count;
                }

                public void run() {
                    // The execution is reloaded by the id in the parameter, so the job works from
                    // the stored record.
                    count = execute(BusinessDataServiceHelper.loadSingle(D.l(param), EXECUTION));
                }
            };
        }
    }
}
