package kd.isc.iscb.platform.core.dc.mq.rabbit.internal;

import com.rabbitmq.client.ConnectionFactory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.rabbit.RabbitMQ;
import kd.isc.iscb.util.except.IscBizException;

/**
 * Message server of the platform's own RabbitMQ, whose address (an amqp URI) is the host's setting
 * mq.rabbitmq.uri.
 */
public class InternalRabbitServer extends RabbitMQ {

    public InternalRabbitServer(DynamicObject cfg) {
        super(hostFactory(), cfg);
    }

    private static ConnectionFactory hostFactory() {
        ConnectionFactory factory = new ConnectionFactory();
        try {
            factory.setUri(System.getProperty("mq.rabbitmq.uri", "amqp://guest:guest@localhost:5672"));
        } catch (Exception e) {
            throw new IscBizException("平台RabbitMQ的地址无效：" + e.getMessage(), e);
        }
        return factory;
    }
}
