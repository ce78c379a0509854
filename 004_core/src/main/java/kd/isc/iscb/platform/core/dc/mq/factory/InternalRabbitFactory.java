/*
 * Creates the built-in RabbitMQ server, passing the config on without any checks; all validation
 * is left to InternalRabbitServer.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rabbit.internal.InternalRabbitServer;

public class InternalRabbitFactory implements MessageQueueServerFactory {

	@Override
	public MessageQueueServer create(DynamicObject cfg) {		
		return new InternalRabbitServer(cfg);
	}

}
