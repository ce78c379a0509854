package kd.isc.iscb.platform.core.dc.mq;

import static kd.isc.iscb.platform.core.CoreTests.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.security.auth.login.LoginException;

import org.apache.kafka.clients.admin.AdminClient;
import org.apache.kafka.common.KafkaException;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.CoreTests;
import kd.isc.iscb.platform.core.dc.DataCopies;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaUtil;

class MessageQueueServerTest {
    private final AutoCloseable[] stop = new AutoCloseable[1];

    private static Object link(String factory, Object... kv) {
        Object type = DataCopies.save("isc_connection_type", "factory_class", "kd.isc.iscb.platform.core.dc.mq.factory." + factory).getPkValue();
        Object[] all = Arrays.copyOf(kv, kv.length + 2);
        all[kv.length] = "dum_link";
        all[kv.length + 1] = type;
        return DataCopies.save("isc_database_link", all).getPkValue();
    }

    private static MessageQueueServer server(String factory, Object... kv) {
        return SubscriberReceiver.createServer(BusinessDataServiceHelper.loadSingle(link(factory, kv), "isc_database_link"));
    }

    /** Publishes (first creating the topic) until the listener, which may join late, gets a message. */
    private static void roundTrip(MessageQueueServer server, String topic) throws Exception {
        LinkedBlockingQueue<byte[]> got = new LinkedBlockingQueue<>();
        byte[] received = null;
        PublishedMessage msg = null;
        for (int i = 0; i < 90 && received == null; i++) {
            server.publish(topic, msg = new PublishedMessage(i, topic.getBytes()));
            if (i == 0) {
                server.attachListener(topic, got::add);
            }
            received = got.poll(1, TimeUnit.SECONDS);
        }
        assertEquals(topic, new String(received));
        await(msg::isSuccess);
        server.detachListeners();
    }

    @Test
    void kafkaAndMqsCarryMessagesThatStartMatchingDataCopies() throws Exception {
        String servers = Brokers.kafka(stop);
        try {
            roundTrip(server("ExternalKafkaFactory", "bootstrap_servers", servers), "t_kafka");
            roundTrip(server("ExternalMqsFactory", "bootstrap_servers", servers), "t_mqs");
            Object sub = DataCopies.save("isc_mq_subscriber", "enable", true, "topic", "t_j22",
                    "mq_server", link("ExternalKafkaFactory", "bootstrap_servers", servers)).getPkValue();
            Object copy = DataCopies.dataCopy("dc_j22");
            Object a = DataCopies.trigger("dc_j22_a", copy, "event", true, sub, "A").getPkValue();
            Object b = DataCopies.trigger("dc_j22_b", copy, "event", true, sub, "B").getPkValue();
            Object off = DataCopies.trigger("dc_j22_off", copy, "event", false, sub, "A").getPkValue();
            SubscriberReceiver.start();
            MessageQueueServer publisher = server("ExternalKafkaFactory", "bootstrap_servers", servers);
            String sql = "SELECT COUNT(*) n FROM t_isc_data_copy_execution WHERE fstate='COMPLETE' AND ftrigger IN (?,?)";
            for (int i = 0; i < 60 && CoreTests.row(sql, a, a).get("n").equals(0L); i++) {
                publisher.publish("t_j22", new PublishedMessage(i, ("{code:'J22-" + i + "',name:'戊',grade:'A'}").getBytes()));
                Thread.sleep(1000);
            }
            assertEquals("戊", CoreTests.row("SELECT fname FROM t_bos_user WHERE fnumber LIKE 'J22-%'").get("fname"));
            assertEquals(0L, CoreTests.row(sql, b, off).get("n"));
            SubscriberReceiver.stop();
        } finally {
            stop[0].close();
        }
    }

    @Test
    void rabbitServersCarryMessagesAndRecordFailedPublish() throws Exception {
        int port = Brokers.amqp(stop);
        MessageQueueServer rabbit = server("ExternalRabbitFactory", "server_ip", "127.0.0.1", "server_port", port, "user", "guest", "password", "guest", "vhost", "default");
        try {
            roundTrip(rabbit, "q_rabbit");
            System.setProperty("mq.rabbitmq.uri", "amqp://guest:guest@127.0.0.1:" + port + "/default");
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
    void kafkaWithoutABrokerLeavesNoClientAndKerberosReachesItsLogin() throws Exception {
        long before = adminThreads();
        RuntimeException e = assertThrows(RuntimeException.class, () -> server("ExternalKafkaFactory",
                "bootstrap_servers", "127.0.0.1:" + Brokers.freePort(), "name", "卡夫卡", "number", "k_down"));
        assertTrue(e.getMessage().startsWith("连接Kafka服务器【卡夫卡（k_down）】失败"), e.getMessage());
        assertTrue(adminThreads() <= before);

        DynamicObject cfg = BusinessDataServiceHelper.newDynamicObject("isc_database_link");
        cfg.set("user", "kafka/broker@DEMO.LOCAL");
        cfg.set("password", "none.keytab");
        cfg.set("mechanism_protocol", "GSSAPI");
        Map<String, Object> conf = new HashMap<String, Object>(Collections.singletonMap("bootstrap.servers", "127.0.0.1:1"));
        KafkaUtil.checkSaslJaas(conf, cfg);
        Throwable cause = assertThrows(KafkaException.class, () -> AdminClient.create(conf));
        while (cause.getCause() != null) {
            cause = cause.getCause();
        }
        assertTrue(cause instanceof LoginException, cause.toString());
    }

    private static long adminThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("kafka-admin-client-thread")).count();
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
