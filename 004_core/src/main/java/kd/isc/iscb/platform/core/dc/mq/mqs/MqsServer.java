package kd.isc.iscb.platform.core.dc.mq.mqs;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.kafka.KafkaServer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Message server of an MQS connection (address in bootstrap_servers); MQS speaks Kafka's protocol.
 */
public class MqsServer extends KafkaServer {

    public MqsServer(DynamicObject cfg) {
        this(cfg, D.s(cfg.get("bootstrap_servers")).replace(" ", ""));
    }

    private MqsServer(DynamicObject cfg, String bootstrapServers) {
        super(null, cfg, bootstrapServers, StringUtil.count(bootstrapServers, ",") + 1);
    }
}
