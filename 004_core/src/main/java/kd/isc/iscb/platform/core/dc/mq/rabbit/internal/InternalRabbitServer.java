package kd.isc.iscb.platform.core.dc.mq.rabbit.internal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageReceiver;
import kd.isc.iscb.platform.core.dc.mq.PublishedMessage;
import kd.isc.iscb.util.dt.D;

/**
 * Message server of the platform's own RabbitMQ.
 */
public class InternalRabbitServer implements MessageQueueServer {
    private final DynamicObject cfg;

    public InternalRabbitServer(DynamicObject cfg) {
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
