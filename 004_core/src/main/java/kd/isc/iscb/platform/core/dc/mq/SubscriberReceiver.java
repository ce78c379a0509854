package kd.isc.iscb.platform.core.dc.mq;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.context.RequestContextCreator;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.dc.DataCopyTask;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Receives the messages of one subscriber (isc_mq_subscriber) and starts the data copy of each
 * trigger that TriggerRouter finds for the message.
 */
public class SubscriberReceiver implements MessageReceiver {
	private static final Log logger = LogFactory.getLog(SubscriberReceiver.class);
	private static final Map<Long, MessageQueueServer> servers = new ConcurrentHashMap<>();

	private final long subscriber;
	private final RequestContext ctx;

	private SubscriberReceiver(long subscriber) {
		this.subscriber = subscriber;
		this.ctx = RequestContext.get().copy();
	}

	/**
	 * The server of an MQ connection (isc_database_link), created by its connection type's factory.
	 */
	public static MessageQueueServer createServer(DynamicObject cfg) {
		return DatabaseType.createFactory(cfg.getDynamicObject("dum_link"), MessageQueueServerFactory.class).create(cfg);
	}

	/**
	 * Sets every enabled subscriber listening on its topic, one server per connection.
	 */
	public static void start() {
		for (DynamicObject s : BusinessDataServiceHelper.load("isc_mq_subscriber", "", new QFilter[] { new QFilter("enable", "=", true) })) {
			try {
				DynamicObject cfg = BusinessDataServiceHelper.loadSingle(s.getDynamicObject("mq_server").getPkValue(), "isc_database_link");
				MessageQueueServer server = servers.computeIfAbsent(D.l(cfg.getPkValue()), id -> createServer(cfg));
				server.attachListener(s.getString("topic"), new SubscriberReceiver(D.l(s.getPkValue())));
				logger.info("消息订阅（" + s.getString("number") + "）开始监听主题：" + s.getString("topic"));
			} catch (RuntimeException e) {
				logger.warn("消息订阅（" + s.getString("number") + "）监听失败：" + StringUtil.getMessage(e), e);
			}
		}
	}

	public static void stop() {
		for (MessageQueueServer server : servers.values()) {
			server.detachListeners();
		}
		servers.clear();
	}

	@Override
	public void handleMessage(byte[] data) {
		RequestContextCreator.restoreForMQ(ctx);
		Map<String, Object> msg = JSON.parseObject(new String(data, StandardCharsets.UTF_8));
		for (Long trigger : TriggerRouter.findTrigger(subscriber, msg)) {
			Map<String, Object> params = new HashMap<>();
			params.put(DataCopyTask.MQ_DATA, msg);
			DataCopyTask.start(DataCopyTask.create(trigger, params, DataCopyTask.InitType.MQ));
		}
	}
}
