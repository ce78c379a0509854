package kd.isc.iscb.platform.core.task;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.Map;

import kd.isc.iscb.util.misc.NetUtil;

public class DataPushUtil {
    public static final String MODEL = "isc";
    public static final String DATABASE = "database";
    public static final String DBC_WEEK_INFO_TABLE = "dbc_week_info";

    /**
     * Posts the body to the data push endpoint (system property isc.data.push.url).
     */
    public static void pushData2DataOne(Map<String, Object> body) {
        // The path is appended to the configured base, so the property must not end with a slash.
        String url = System.getProperty("isc.data.push.url", "https://dataone.example") + "/api/data/push";
        // join blocks until the asynchronous call finishes, so the caller waits for the push.
        NetUtil.asyncHttpInvoke(url, body).join();
    }

    /**
     * Midnight (local time) of the day that lies the given number of days before today.
     */
    public static Timestamp getMidNightTime(int daysAgo) {
        // Uses the default time zone: 0 gives today 00:00 and 1 gives yesterday 00:00.
        return Timestamp.valueOf(LocalDate.now().minusDays(daysAgo).atStartOfDay());
    }
}
