package kd.isc.iscb.platform.core.task;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import kd.bos.db.tx.TX;

/**
 * Builds the request a data push sends: a body of model records, each wrapping a message with
 * the figures of one table.
 */
public abstract class AbstractDataPush implements DataPushHandler {

    protected Connection getConnection() {
        return TX.getConnection("ISCB", true);
    }

    protected Map<String, Object> getMessage(String type, String table, Map<String, Object> info) {
        throw new UnsupportedOperationException("[tasks]");
    }

    protected Map<String, Object> getData(String model, Map<String, Object> message) {
        throw new UnsupportedOperationException("[tasks]");
    }

    protected Map<String, Object> getBody(String model, List<Object> dataList) {
        throw new UnsupportedOperationException("[tasks]");
    }

    /**
     * Adds the current account and tenant to the figures.
     */
    protected void setCurrentAccountInfo(Map<String, Object> info) {
        throw new UnsupportedOperationException("[tasks]");
    }

    /**
     * Adds the day the figures were taken to them.
     */
    protected void setDayInfo(Map<String, Object> info) {
        throw new UnsupportedOperationException("[tasks]");
    }
}
