package kd.isc.iscb.platform.core.task;

import java.sql.Connection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.db.tx.TX;
import kd.isc.iscb.util.dt.D;

/**
 * Builds the request a data push sends: a body of model records, each wrapping a message with
 * the figures of one table.
 */
public abstract class AbstractDataPush implements DataPushHandler {

    protected Connection getConnection() {
        return TX.getConnection("ISCB", true);
    }

    protected Map<String, Object> getMessage(String type, String table, Map<String, Object> info) {
        // LinkedHashMap keeps insertion order, so the message always serializes as type, table,
        // info.
        Map<String, Object> message = new LinkedHashMap<>(4);
        message.put("type", type);
        message.put("table", table);
        message.put("info", info);
        return message;
    }

    protected Map<String, Object> getData(String model, Map<String, Object> message) {
        Map<String, Object> data = new LinkedHashMap<>(4);
        data.put("model", model);
        // Local time to the second, taken when the record is built rather than when it is sent.
        data.put("time", D.format(new Date(), "yyyy-MM-dd HH:mm:ss"));
        data.put("message", message);
        return data;
    }

    protected Map<String, Object> getBody(String model, List<Object> dataList) {
        Map<String, Object> body = new LinkedHashMap<>(4);
        body.put("model", model);
        // size is the record count at build time; it is not updated if dataList changes later.
        body.put("size", dataList.size());
        body.put("data", dataList);
        return body;
    }

    /**
     * Adds the current account and tenant to the figures.
     */
    protected void setCurrentAccountInfo(Map<String, Object> info) {
        info.put("account_id", RequestContext.get().getAccountId());
        info.put("tenant_id", RequestContext.get().getTenantId());
    }

    /**
     * Adds the day the figures were taken to them.
     */
    protected void setDayInfo(Map<String, Object> info) {
        // Date only, so figures taken twice on the same day carry the same day value.
        info.put("day", D.format(new Date(), "yyyy-MM-dd"));
    }
}
