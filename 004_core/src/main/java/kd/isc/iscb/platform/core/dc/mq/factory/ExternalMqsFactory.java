/*
 * Creates an MQS-type message queue server from a connector config. It only checks that the
 * bootstrap address field is non-empty, then passes the whole record to MqsServer without opening
 * any connection itself.
 */
package kd.isc.iscb.platform.core.dc.mq.factory;

import kd.bos.dataentity.entity.DynamicObject;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServer;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.dc.mq.mqs.MqsServer;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.StringUtil;

public class ExternalMqsFactory implements MessageQueueServerFactory {

    @Override
    public MessageQueueServer create(DynamicObject cfg) {
        String bootstrapServers = D.s(cfg.get("bootstrap_servers"));
        if (StringUtil.isEmpty(bootstrapServers)) throw new IscBizException("连接地址不能为空。");
        return new MqsServer(cfg);
    }

}
