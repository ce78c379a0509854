package kd.isc.iscb.platform.core.dc.mq;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * A message server reached through one connection config: it publishes messages to topics and
 * hands received ones to the attached receivers.
 */
public interface MessageQueueServer {
	DynamicObject getConfig();

	long getId();

	/**
	 * detachListeners takes no topic, so it cannot remove one topic's receivers alone.
	 */
	void attachListener(String topic, MessageReceiver receiver);

	void detachListeners();

	void publish(String topic, PublishedMessage msg);
}
