/*
 * Runs one Kafka consumer on a pool thread, subscribing to a single topic and polling in a loop.
 * Each record value is handed to a MessageReceiver, and offsets are committed synchronously after
 * each batch. The consumer configuration is built once in the constructor, including SASL settings
 * from the connector record. The KafkaConsumer itself is created, used and closed entirely inside
 * run, so only the running thread touches it. Another thread stops the loop by calling pause.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;

public class KafkaConsumerTask implements Runnable {

    private static Log logger = LogFactory.getLog(KafkaConsumerTask.class);

    private final MessageReceiver receiver;
    private final String bootstrapServers;
    private final String groupId;
    private final String topic;
    private final Map<String, Object> configs;
    private final DynamicObject cfg;
    /**
     * Volatile so that a pause from another thread is seen by the polling loop; nothing resets it
     * to false.
     */
    private volatile boolean pauseFlag = false;

    public KafkaConsumerTask(String bootstrapServers, String groupId, String topic, MessageReceiver receiver, DynamicObject cfg) {
        this.configs = new HashMap<>();
        this.bootstrapServers = bootstrapServers;
        this.groupId = groupId;
        this.topic = topic;
        this.receiver = receiver;
        this.cfg = cfg;
        initConsumerConfig();
    }

    private void initConsumerConfig() {
        configs.put("bootstrap.servers", this.bootstrapServers);
        //消费者分组名，多个消费组获取该主题消息时相互不干扰
        configs.put(ConsumerConfig.GROUP_ID_CONFIG, this.groupId);
        // Auto commit is off, and offsets are committed by the explicit commitSync in run after
        // each polled batch. The interval below only applies when auto commit is turned on.
        configs.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, false);
        // 自动提交间隔，单位ms
        configs.put(ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, "1000");
        //控制每次 poll 方法最多返回多少条消息记录
        configs.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, "10");
        // The heartbeat of 3 s stays well inside the 10 s session timeout. A batch of at most 10
        // records must be handled within 300 s, or the consumer is treated as gone and the group
        // rebalances.
        configs.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, "10000");
        configs.put(ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG, "3000");
        configs.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, "300000");

        // Keys are read as strings and values as raw bytes, which is what handleMessage receives.
        configs.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.StringDeserializer");
        configs.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, "org.apache.kafka.common.serialization.ByteArrayDeserializer");
        KafkaUtil.checkSaslJaas(configs, cfg);
    }


    @Override
    public void run() {
        KafkaConsumer<String, byte[]> consumer = new KafkaConsumer<>(this.configs);
        try {
            consumer.subscribe(Collections.singletonList(topic));
            // The flag is checked once per loop. After pause, the loop ends once the current poll
            // (up to 1 s) and its batch have finished.
            while (!pauseFlag) {
                ConsumerRecords<String, byte[]> records = consumer.poll(Duration.ofMillis(1000));
                for (ConsumerRecord<String, byte[]> record : records) {
                    try {
                        logger.info("receive success." + record);
                        receiver.handleMessage(record.value());
                    } catch (Exception e) {
                        logger.warn("failed to handle message." + record, e);
                    }
                }
                try {
                    // sync
                    consumer.commitSync();
                } catch (Exception e) {
                    logger.warn("failed to commitSync offset.", e);
                }
            }
        } finally {
            // Closing in finally releases the consumer's group membership and connections whether
            // the loop ended through pause or through an exception.
            try {
                consumer.close();
            } catch (Exception e) {
                logger.warn("failed to close consumer." + this.toString(), e);
            }
        }
    }

    public void pause() {
        pauseFlag = true;
    }

    @Override
    public String toString() {
        return "KafkaConsumerTask{" +
                "bootstrapServers='" + bootstrapServers + '\'' +
                ", groupId='" + groupId + '\'' +
                ", topic='" + topic + '\'' +
                '}';
    }

}
