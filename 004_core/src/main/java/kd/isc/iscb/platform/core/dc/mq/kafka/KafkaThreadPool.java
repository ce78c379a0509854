/*
 * A shared cached pool that runs every Kafka consumer task; each task keeps its thread for as long
 * as its poll loop lasts.
 */
package kd.isc.iscb.platform.core.dc.mq.kafka;

import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

public class KafkaThreadPool {

    private static ThreadPool kafkaConsumerThreadPool = ThreadPools.newCachedThreadPool("kafkaConsumerThreadPool");

    public static void execute(Runnable runnable) {
        kafkaConsumerThreadPool.execute(runnable);
    }

}
