/*
 * The metadata kinds GetMetaList can list; its type parameter is matched against these names.
 */
package kd.isc.iscb.util.connector.server;

public enum MetaType {
	TABLE, VIEW, PROCEDURE
}
