package kd.isc.iscb.util.connector;

/**
 * Outcome of a data action on a connection: how the data was saved and what came back.
 */
public class Response {
    private final SaveDataType type;
    private final Object data;

    public Response(SaveDataType type, Object data) {
        this.type = type;
        this.data = data;
    }

    public SaveDataType getType() {
        return type;
    }

    public Object getData() {
        return data;
    }
}
