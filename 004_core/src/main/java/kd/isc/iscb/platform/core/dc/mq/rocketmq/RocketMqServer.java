package kd.isc.iscb.platform.core.dc.mq.rocketmq;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.dt.D;

/**
 * Message server of a RocketMQ connection (name servers in bootstrap_servers).
 */
public class RocketMqServer implements MessageQueueServer {
    private final DynamicObject cfg;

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

    @Override
    public void attachListener(String topic, MessageReceiver receiver) {
        throw new UnsupportedOperationException("[copy+mq]");
    }

    @Override
    public void detachListeners() {
        throw new UnsupportedOperationException("[copy+mq]");
    }

    @Override
    public void publish(String topic, PublishedMessage msg) {
        throw new UnsupportedOperationException("[copy+mq]");
    }
}
