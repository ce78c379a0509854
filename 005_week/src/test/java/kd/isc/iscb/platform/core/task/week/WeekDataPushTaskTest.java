package kd.isc.iscb.platform.core.task.week;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.stub.StandInServer;

class WeekDataPushTaskTest {

    private static void insert(String table, long id, int daysAgo, int tables, long bytes, long elapsed) {
        // The start time is daysAgo whole days before now: 86400000 ms each.
        Timestamp start = new Timestamp(System.currentTimeMillis() - daysAgo * 86400000L);
        DB.execute(DBRoute.of("ISCB"), "INSERT INTO " + table + " VALUES (?,?,?,?,?)", new Object[] { id, start, tables, bytes, elapsed });
    }

    private static List<Map<String, Object>> push() throws Exception {
        // A new server for each push, so each call sees only the requests of its own run. The URL
        // property is cleared afterwards.
        StandInServer server = StandInServer.start(new HashMap<>());
        System.setProperty("isc.data.push.url", server.getUrl());
        try {
            new WeekDataPushTask().execute(RequestContext.get(), new HashMap<>());
            return server.getReceived();
        } finally {
            System.clearProperty("isc.data.push.url");
            server.stop();
        }
    }

    @Test
    void pushesLastWeekFiguresOnlyWhenThereAreSome() throws Exception {
        // The only row started 9 days ago, so nothing is pushed.
        insert("T_DBC_DATABASE_COPY", 1, 9, 1, 1, 1);
        assertTrue(push().isEmpty());

        // Rows 2, 3 and 4, from 2, 3 and 6 days back, are counted, and both the compare and the
        // copy table are summed. Row 5, started today, is not counted. Totals: 3 tasks, 3+5+2 = 10
        // tables, 1000+8000+500 = 9500 bytes, 50+120+30 = 200 time.
        insert("T_DBC_DATABASE_COMP", 2, 2, 3, 1000, 50);
        insert("T_DBC_DATABASE_COPY", 3, 3, 5, 8000, 120);
        insert("T_DBC_DATABASE_COPY", 4, 6, 2, 500, 30);
        insert("T_DBC_DATABASE_COPY", 5, 0, 9, 9999, 99);
        List<Map<String, Object>> received = push();
        assertEquals(1, received.size());
        JSONObject info = JSON.parseObject((String) received.get(0).get("body")).getJSONArray("data").getJSONObject(0).getJSONObject("message").getJSONObject("info");
        assertEquals(3, info.getIntValue("tasknum"));
        assertEquals(10, info.getIntValue("ftable_count"));
        assertEquals(9500, info.getLongValue("fbytes_count"));
        assertEquals(200, info.getLongValue("total_time"));
    }
}
