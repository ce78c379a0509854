/*
 * Kafka implementation of MessageQueueServer that holds a probed AdminClient and the connector
 * config. It starts one consumer task per subscribed topic and keeps one producer per published
 * topic. Subscriptions are tracked in a map guarded by the object lock, with each topic used as
 * its own consumer group id. Detaching pauses every task, so its loop exits and closes its
 * consumer. Publishing looks up a Publisher without locking and creates one under the lock only
 * when it is missing. Each message is then sent and flushed at once, with the result reported
 * through KafkaCallback.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaServer implements MessageQueueServer {

    private static Log logger = LogFactory.getLog(KafkaServer.class);

    /**
     * Read without locking in getProducer; writes happen only inside the synchronized
     * createPublisher.
     */
    private Map<String, Publisher> publishers = new ReadLockFreeMap<String, Publisher>();
    /**
     * A plain HashMap, so every access goes through the synchronized attach and detach methods.
     */
    private Map<String, KafkaConsumerTask> consumers = new HashMap<String, KafkaConsumerTask>();
    private AdminClient adminClient;
    private DynamicObject cfg;
    private String bootstrapServers;
    private int numPartitions = 1;
    private int numReplication = 1;


    public KafkaServer(AdminClient adminClient, DynamicObject cfg, String bootstrapServers, final int brokerNum) {
        this.adminClient = adminClient;
        this.cfg = cfg;
        this.bootstrapServers = bootstrapServers;
        // brokerNum comes from the comma count of the address list. With two or more brokers both
        // counts equal it; otherwise both stay 1.
        if (brokerNum > 1) {
            numPartitions = brokerNum;
            numReplication = brokerNum;
        }
    }

    @Override
    public DynamicObject getConfig() {
        return cfg;
    }

    @Override
    public long getId() {
        // The server's id is the primary key of its config record.
        return D.l(cfg.getPkValue());
    }

    @Override
    public synchronized void attachListener(String topic, MessageReceiver receiver) {
        // A topic can have only one listener per server. A second attach fails until
        // detachListeners clears the map.
        if (consumers.containsKey(topic)) {
            throw new UnsupportedOperationException("Kafka主题（" + topic + "）已订阅！");
        }
        // The whole method holds the lock, so two callers cannot both pass the check above for the
        // same topic.
        KafkaConsumerTask consumer = new KafkaConsumerTask(bootstrapServers, topic, topic, receiver, cfg);
        KafkaThreadPool.execute(consumer);
        consumers.put(topic, consumer);
        logger.info("Kafka主题（" + topic + "）消费者创建成功");
    }

    @Override
    public synchronized void detachListeners() {
        for (Iterator<Map.Entry<String, KafkaConsumerTask>> it = consumers.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, KafkaConsumerTask> e = it.next();
            // Removing before pausing empties the map even if a pause fails, so the same topic can
            // be attached again later.
            it.remove();
            KafkaConsumerTask consumer = e.getValue();
            try {
                consumer.pause();
            } catch (Exception err) {
                logger.warn("failed to close KafkaConsumerTask. KafkaConsumerTask = " + consumer, err);
            }
        }
    }

    @Override
    public void publish(String topic, PublishedMessage msg) {
        Publisher producer = getProducer(topic);
        producer.send(msg);
    }

    private Publisher getProducer(String topic) {
        Publisher p = publishers.get(topic);
        if (p != null) return p;
        // Double-checked: the synchronized method looks again, so two threads missing the same
        // topic build only one Publisher.
        return createPublisher(topic); //防止并发
    }

    private synchronized Publisher createPublisher(String topic) {
        Publisher p = publishers.get(topic);
        if (p == null) {
            p = new Publisher(topic, bootstrapServers, cfg);
            publishers.put(topic, p);
        }
        return p;
    }

    private static class Publisher {
        private KafkaProducer<String, byte[]> producer;
        private String topic;
        private String bootstrapServers;
        private DynamicObject cfg;

        private Publisher(String topic, String bootstrapServers, DynamicObject cfg) {
            this.topic = topic;
            this.bootstrapServers = bootstrapServers;
            this.cfg = cfg;
            this.producer = createProducer();
        }

        private KafkaProducer<String, byte[]> createProducer() {
            return innerCreateProducer();
        }

        private KafkaProducer<String, byte[]> innerCreateProducer() {
            Map<String, Object> configs = new HashMap<>(4);
            configs.put("bootstrap.servers", bootstrapServers);
            // acks=all means a send counts as done only once every in-sync replica has it, which
            // is when KafkaCallback fires.
            configs.put(ProducerConfig.ACKS_CONFIG, "all");//消息确认机制
            configs.put(ProducerConfig.LINGER_MS_CONFIG, "1000"); //毫秒
            configs.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
            configs.put("value.serializer", "org.apache.kafka.common.serialization.ByteArraySerializer");
            KafkaUtil.checkSaslJaas(configs, cfg);
            return new KafkaProducer<>(configs);
        }

        private void send(PublishedMessage msg) {
            if (producer == null) {
                producer = createProducer();
                logger.info("Kafka主题（" + topic + "）生产者创建成功");
            }
            publish(msg);
        }

        private void publish(PublishedMessage msg) {//指定topic
            // Value-only record with no key. The send is asynchronous, and KafkaCallback updates
            // the message when the broker answers.
            producer.send(new ProducerRecord<>(topic, msg.getData()), new KafkaCallback(msg));
            // Flushing right after each send pushes the record out without waiting for the 1 s
            // linger, and blocks until the request completes.
            producer.flush();
            logger.info("Kafka主题（" + topic + "）发送消息成功");
        }
    }
}
