/*
 * Builds one weekly summary of database comparison and database copy jobs and pushes it through
 * DataPushUtil. pushData calls getInfo, which runs the same aggregate query on the comparison
 * table and on the copy table over one shared time window. sumOfInfo then merges the two rows key
 * by key and adds account and day fields. The merged map is wrapped as message, then data, then
 * body before a single push, and a week with no tasks is skipped.
 */
package kd.isc.iscb.platform.core.task.week;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.task.AbstractDataPush;
import kd.isc.iscb.platform.core.task.DataPushUtil;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

public class PushDbcInfoOfWeek extends AbstractDataPush {

    private static final Log logger = LogFactory.getLog(PushDbcInfoOfWeek.class);

    @Override
    public void pushData() {
        Map<String, Object> info = getInfo();
        // A week with no comparison or copy tasks sends nothing.
        if (D.l(info.get("tasknum")) == 0) {
            return;
        }
        Map<String, Object> message = getMessage(DataPushUtil.DATABASE, DataPushUtil.DBC_WEEK_INFO_TABLE, info);
        Map<String, Object> data = getData(DataPushUtil.MODEL, message);
        List<Object> dataList = Collections.singletonList(data);
        Map<String, Object> body = getBody(DataPushUtil.MODEL, dataList);

        DataPushUtil.pushData2DataOne(body);
    }

    /**
     * 获取最近七天的任务数，操作表数，数据量
     */
    private Map<String, Object> getInfo() {

        List<Object> values = new ArrayList<>(2);
        // Both queries share these bounds and count rows whose start time is at or after
        // getMidNightTime(7) and before getMidNightTime(0).
        values.add(DataPushUtil.getMidNightTime(7));
        values.add(DataPushUtil.getMidNightTime(0));
        List<Integer> types = new ArrayList<>(2);
        types.add(Types.TIMESTAMP);
        types.add(Types.TIMESTAMP);

        String sql = "SELECT COUNT(*) AS TASKNUM ,SUM(FTABLE_COUNT) AS FTABLE_COUNT ,\n" +
                "       SUM(FBYTES_COUNT) AS FBYTES_COUNT,SUM(FELAPSED_TIME) AS TOTAL_TIME \n" +
                "FROM  T_DBC_DATABASE_COMP where fstart_time>=? and fstart_time <?";
        Map<String, Object> compInfo = getInfo(sql, values, types);

        sql = "SELECT COUNT(*) AS TASKNUM ,SUM(FTABLE_COUNT) AS FTABLE_COUNT ,\n" +
                "       SUM(FBYTES_COUNT) AS FBYTES_COUNT,SUM(FELAPSED_TIME) AS TOTAL_TIME \n" +
                "FROM  T_DBC_DATABASE_COPY where fstart_time>=? and fstart_time <?";
        Map<String, Object> copyInfo = getInfo(sql, values, types);

        return sumOfInfo(compInfo, copyInfo);

    }

    private Map<String, Object> sumOfInfo(Map<String, Object> compInfo, Map<String, Object> copyInfo) {
        Map<String, Object> info = new HashMap<>(4);
        // Only keys returned by the copy query are summed, so if that query failed the result
        // holds no counts, whatever the comparison query returned.
        for (Map.Entry<String, Object> entry : copyInfo.entrySet()) {
            info.put(entry.getKey(), D.l(entry.getValue()) + D.l(compInfo.get(entry.getKey())));
        }
        setCurrentAccountInfo(info);
        setDayInfo(info);
        return info;
    }

    private Map<String, Object> getInfo(String sql, List<Object> values, List<Integer> types) {
        // The connection is closed in finally on every path, including when the query throws.
        Connection cn = getConnection();
        try {
            DataRow dataRow = DbUtil.executeRow(cn, sql, values, types);

            if (dataRow != null) {
                return dataRow.toMap();
            }
        } catch (Exception e) {
            logger.warn("PushDbcInfoOfWeek:组装数据库复制报表信息失败：" + StringUtil.getCascadeMessage(e), e);
        } finally {
            DbUtil.close(cn);
        }
        // A failed query or a missing row yields an empty immutable map rather than null.
        return Collections.emptyMap();
    }
}
