/*
 * Builds a Kafka-backed message queue server from a connector config record. It requires a
 * non-empty bootstrap address list and strips spaces from it. It then adds any SASL settings
 * through KafkaUtil, opens an AdminClient and lists topics to prove the brokers are reachable.
 * Finally it hands the client, the config, the address list and the broker count to KafkaServer.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.connector.ConnectorError;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaServer;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

import org.apache.kafka.clients.admin.AdminClient;

public class ExternalKafkaFactory implements MessageQueueServerFactory {

    @Override
    public MessageQueueServer create(DynamicObject cfg) {
        Map<String, Object> conf = new HashMap<>();
        String bootstrapServers = D.s(cfg.get("bootstrap_servers"));
        // A null or empty address list is rejected before any client is built.
        if (StringUtil.isEmpty(bootstrapServers)) throw new IscBizException("连接地址不能为空。");
        // For example "h1:9092, h2:9092" becomes "h1:9092,h2:9092", the form that is later counted
        // by comma.
        bootstrapServers = bootstrapServers.replace(" ", "");//（地址之间的空格去除）
        conf.put("bootstrap.servers", bootstrapServers);

        KafkaUtil.checkSaslJaas(conf, cfg);

        // On success this client is passed on to KafkaServer; it is closed here only when the
        // probe below fails.
        AdminClient adminClient = AdminClient.create(conf);
        try {
            // Listing topic names serves as a connectivity probe and waits at most 20 seconds;
            // every failure closes the client and is rethrown with the config name and number.
            adminClient.listTopics().names().get(20, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            adminClient.close();
            String name = cfg.getString("name");
            String number = cfg.getString("number");
            throw ConnectorError.KAFKA_CONNECT_ERROR.create(e, name, number, StringUtil.getMessage(e));
        } catch (ExecutionException e) {
            adminClient.close();
            String name = cfg.getString("name");
            String number = cfg.getString("number");
            throw ConnectorError.KAFKA_CONNECT_ERROR.create(e, name, number, StringUtil.getMessage(e));
        } catch (TimeoutException e) {
            adminClient.close();
            String name = cfg.getString("name");
            String number = cfg.getString("number");
            throw ConnectorError.KAFKA_CONNECT_ERROR.create(e, name, number, StringUtil.getMessage(e));
        }
        // The broker count is the number of commas plus one, so "h1:9092,h2:9092" gives 2 and a
        // single address gives 1.
        return new KafkaServer(adminClient, cfg, bootstrapServers, StringUtil.count(bootstrapServers, ",") + 1);
    }

}
