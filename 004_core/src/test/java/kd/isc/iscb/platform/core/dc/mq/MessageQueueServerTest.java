package kd.isc.iscb.platform.core.dc.mq;

import static kd.isc.iscb.platform.core.CoreTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.platform.core.dc.DataCopies;

class MessageQueueServerTest {
    private final AutoCloseable[] stop = new AutoCloseable[1];

    private static Object link(String factory, Object... values) {
        Object type = DataCopies.save("isc_connection_type", "number", factory, "factory_class",
                "kd.isc.iscb.platform.core.dc.mq.factory." + factory).getPkValue();
        Object[] kv = Arrays.copyOf(values, values.length + 4);
        System.arraycopy(new Object[] { "number", factory + type, "dum_link", type }, 0, kv, values.length, 4);
        return DataCopies.save("isc_database_link", kv).getPkValue();
    }

    private static MessageQueueServer server(String factory, Object... values) {
        return SubscriberReceiver.createServer(BusinessDataServiceHelper.loadSingle(link(factory, values), "isc_database_link"));
    }

    /** Publishes until the listener gets a message, since a listener may join its topic late. */
    private static void roundTrip(MessageQueueServer server, String topic) throws Exception {
        BlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        server.attachListener(topic, got::add);
        byte[] received = null;
        PublishedMessage msg = null;
        for (int i = 0; i < 90 && received == null; i++) {
            msg = new PublishedMessage(i, topic.getBytes());
            server.publish(topic, msg);
            received = got.poll(1, TimeUnit.SECONDS);
        }
        assertEquals(topic, new String(received));
        await(msg::isSuccess);
        server.detachListeners();
    }

    @Test
    void kafkaAndMqsCarryMessagesAndStartMatchingDataCopies() throws Exception {
        String servers = Brokers.kafka(stop);
        try {
            roundTrip(server("ExternalKafkaFactory", "bootstrap_servers", servers), "t_kafka");
            roundTrip(server("ExternalMqsFactory", "bootstrap_servers", servers), "t_mqs");

            Object kafka = link("ExternalKafkaFactory", "bootstrap_servers", servers);
            Object sub = DataCopies.save("isc_mq_subscriber", "number", "sub_j22", "enable", true, "mq_server", kafka, "topic", "t_j22").getPkValue();
            Object copy = DataCopies.dataCopy("dc_j22");
            Object a = DataCopies.trigger("dc_j22_a", copy, "event", true, sub, "grade", "A").getPkValue();
            Object b = DataCopies.trigger("dc_j22_b", copy, "event", true, sub, "grade", "B").getPkValue();
            Object off = DataCopies.trigger("dc_j22_off", copy, "event", false, sub, "grade", "A").getPkValue();
            SubscriberReceiver.start();
            MessageQueueServer publisher = server("ExternalKafkaFactory", "bootstrap_servers", servers);
            String sql = "SELECT COUNT(*) n FROM t_isc_data_copy_execution WHERE ftrigger=? AND fstate='COMPLETE'";
            for (int i = 0; i < 60 && ((Number) CoreTests.row(sql, a).get("n")).intValue() == 0; i++) {
                publisher.publish("t_j22", new PublishedMessage(i, ("{code:'J22-" + i + "',name:'戊',grade:'A'}").getBytes()));
                Thread.sleep(1000);
            }
            assertEquals("戊", CoreTests.row("SELECT fname FROM t_bos_user WHERE fnumber LIKE 'J22-%'").get("fname"));
            assertEquals(0, ((Number) CoreTests.row("SELECT COUNT(*) n FROM t_isc_data_copy_execution WHERE ftrigger IN (?,?)", b, off).get("n")).intValue());
            SubscriberReceiver.stop();
        } finally {
            stop[0].close();
        }
    }

    @Test
    void rabbitServersCarryMessagesAndRecordFailedPublish() throws Exception {
        int port = Brokers.amqp(stop);
        MessageQueueServer rabbit;
        try {
            rabbit = server("ExternalRabbitFactory", "server_ip", "127.0.0.1", "server_port", port, "user", "guest", "password", "guest");
            roundTrip(rabbit, "q_rabbit");
            System.setProperty("mq.rabbitmq.uri", "amqp://guest:guest@127.0.0.1:" + port);
            roundTrip(server("InternalRabbitFactory"), "q_internal");
        } finally {
            stop[0].close();
        }
        PublishedMessage msg = new PublishedMessage(1, new byte[1]);
        rabbit.publish("q_rabbit", msg);
        assertFalse(msg.isSuccess());
        assertNotNull(msg.getError());
    }

    @Test
    void rocketMqCarriesMessages() throws Exception {
        String namesrv = Brokers.rocketMq(stop);
        try {
            roundTrip(server("ExternalRocketFactory", "bootstrap_servers", namesrv), "t_rocket");
        } finally {
            stop[0].close();
        }
    }
}
