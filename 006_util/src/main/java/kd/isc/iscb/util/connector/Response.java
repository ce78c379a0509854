package kd.isc.iscb.util.connector;

/**
 * Outcome of a data action on a connection: how the data was saved and what came back.
 */
public class Response {
}
