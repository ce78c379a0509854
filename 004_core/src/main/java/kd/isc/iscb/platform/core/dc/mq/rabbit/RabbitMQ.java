package kd.isc.iscb.platform.core.dc.mq.rabbit;

import java.util.ArrayList;
import java.util.List;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.DefaultConsumer;
import com.rabbitmq.client.Envelope;
import com.rabbitmq.client.MessageProperties;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Message server of an external RabbitMQ, reached through the given connection factory. A topic is
 * a durable queue of the default exchange.
 */
public class RabbitMQ implements MessageQueueServer {
    private static final Log logger = LogFactory.getLog(RabbitMQ.class);
    private final ConnectionFactory factory;
    private final DynamicObject cfg;
    private final List<Channel> consumers = new ArrayList<>();
    private Connection connection;

    public RabbitMQ(ConnectionFactory factory, DynamicObject cfg) {
        this.factory = factory;
        this.cfg = cfg;
    }

    @Override
    public DynamicObject getConfig() {
        return cfg;
    }

    @Override
    public long getId() {
        return D.l(cfg.getPkValue());
    }

    private synchronized Channel createChannel(String topic) throws Exception {
        if (connection == null || !connection.isOpen()) {
            connection = factory.newConnection();
        }
        Channel channel = connection.createChannel();
        channel.queueDeclare(topic, true, false, false, null);
        return channel;
    }

    @Override
    public synchronized void attachListener(String topic, MessageReceiver receiver) {
        try {
            Channel channel = createChannel(topic);
            channel.basicConsume(topic, true, new DefaultConsumer(channel) {
                @Override
                public void handleDelivery(String tag, Envelope envelope, AMQP.BasicProperties properties, byte[] body) {
                    try {
                        receiver.handleMessage(body);
                    } catch (Exception e) {
                        logger.warn("failed to handle message. queue=" + topic, e);
                    }
                }
            });
            consumers.add(channel);
        } catch (Exception e) {
            throw new IscBizException("订阅RabbitMQ队列（" + topic + "）失败：" + StringUtil.getMessage(e), e);
        }
    }

    @Override
    public synchronized void detachListeners() {
        for (Channel channel : consumers) {
            try {
                channel.close();
            } catch (Exception e) {
                logger.warn("failed to close channel. " + channel, e);
            }
        }
        consumers.clear();
    }

    @Override
    public void publish(String topic, PublishedMessage msg) {
        try {
            Channel channel = createChannel(topic);
            try {
                channel.confirmSelect();
                channel.basicPublish("", topic, MessageProperties.PERSISTENT_BASIC, msg.getData());
                channel.waitForConfirmsOrDie(10000);
            } finally {
                channel.close();
            }
            msg.setSuccess();
        } catch (Exception e) {
            logger.warn("publish failed. id=" + msg.getId(), e);
            msg.setFailed(e);
        }
    }
}
