package kd.isc.iscb.platform.core.dc.mq.rocketmq;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.rocketmq.client.consumer.DefaultMQPushConsumer;
import org.apache.rocketmq.client.consumer.listener.ConsumeConcurrentlyStatus;
import org.apache.rocketmq.client.consumer.listener.MessageListenerConcurrently;
import org.apache.rocketmq.client.producer.DefaultMQProducer;
import org.apache.rocketmq.client.producer.SendResult;
import org.apache.rocketmq.client.producer.SendStatus;
import org.apache.rocketmq.common.message.Message;
import org.apache.rocketmq.common.message.MessageExt;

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
 * Message server of a RocketMQ connection (name servers in bootstrap_servers). As with Kafka, the
 * topic is the consumer group.
 */
public class RocketMqServer implements MessageQueueServer {
    private static final Log logger = LogFactory.getLog(RocketMqServer.class);
    private final DynamicObject cfg;
    private final Map<String, DefaultMQPushConsumer> consumers = new HashMap<>();
    private DefaultMQProducer producer;

    public RocketMqServer(DynamicObject cfg) {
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

    private String getNamesrvAddr() {
        return D.s(cfg.get("bootstrap_servers")).replace(" ", "").replace(',', ';');
    }

    @Override
    public synchronized void attachListener(String topic, MessageReceiver receiver) {
        if (consumers.containsKey(topic)) {
            throw new UnsupportedOperationException("RocketMQ主题（" + topic + "）已订阅！");
        }
        DefaultMQPushConsumer consumer = new DefaultMQPushConsumer(topic);
        consumer.setNamesrvAddr(getNamesrvAddr());
        try {
            consumer.subscribe(topic, "*");
            consumer.registerMessageListener((MessageListenerConcurrently) (msgs, context) -> {
                for (MessageExt msg : msgs) {
                    try {
                        receiver.handleMessage(msg.getBody());
                    } catch (Exception e) {
                        logger.warn("failed to handle message." + msg, e);
                    }
                }
                return ConsumeConcurrentlyStatus.CONSUME_SUCCESS;
            });
            consumer.start();
        } catch (Exception e) {
            throw new IscBizException("订阅RocketMQ主题（" + topic + "）失败：" + StringUtil.getMessage(e), e);
        }
        consumers.put(topic, consumer);
    }

    @Override
    public synchronized void detachListeners() {
        for (Iterator<DefaultMQPushConsumer> it = consumers.values().iterator(); it.hasNext(); ) {
            it.next().shutdown();
            it.remove();
        }
    }

    private synchronized DefaultMQProducer getProducer() throws Exception {
        if (producer == null) {
            DefaultMQProducer p = new DefaultMQProducer("isc_producer_" + getId());
            p.setNamesrvAddr(getNamesrvAddr());
            p.start();
            producer = p;
        }
        return producer;
    }

    @Override
    public void publish(String topic, PublishedMessage msg) {
        try {
            SendResult result = getProducer().send(new Message(topic, msg.getData()));
            if (result.getSendStatus() == SendStatus.SEND_OK) {
                msg.setSuccess();
            } else {
                msg.setFailed(new IscBizException("RocketMQ消息发送状态：" + result.getSendStatus()));
            }
        } catch (Exception e) {
            logger.warn("publish failed. id=" + msg.getId(), e);
            msg.setFailed(e);
        }
    }
}
