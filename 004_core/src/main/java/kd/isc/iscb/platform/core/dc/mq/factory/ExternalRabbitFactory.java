/*
 * Turns a connector config into a RabbitMQ ConnectionFactory with host, port, account and optional
 * virtual host, then wraps it with the config in a RabbitMQ server; no connection is opened here.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import com.rabbitmq.client.ConnectionFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.rabbit.RabbitMQ;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class ExternalRabbitFactory implements MessageQueueServerFactory {
	@Override
	public MessageQueueServer create(DynamicObject cfg) {
		ConnectionFactory factory = new ConnectionFactory();
		factory.setHost(D.s(cfg.get("server_ip")));
		// The host is read back from the factory, so a null or empty IP is rejected before port
		// and account are set.
		if(StringUtil.isEmpty(factory.getHost()))throw new IscBizException("服务器IP不能为空。");
		factory.setPort(D.i(cfg.get("server_port")));
		//账户
		factory.setUsername(D.s(cfg.get("user")));
		factory.setPassword(D.s(cfg.get("password")));
        String virtualHost = D.s(cfg.get("vhost"));
        // Without a vhost value the factory keeps its own default virtual host.
        if (virtualHost != null) {
            factory.setVirtualHost(virtualHost);
        }
		return new RabbitMQ(factory, cfg);
	}

}
