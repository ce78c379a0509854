package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Named in a connection type's config and created by reflection; builds the server of one
 * connection.
 */
public interface MessageQueueServerFactory {
	/**
	 * cfg is the connection's config, and one call builds one server.
	 */
	MessageQueueServer create(DynamicObject cfg);
}
