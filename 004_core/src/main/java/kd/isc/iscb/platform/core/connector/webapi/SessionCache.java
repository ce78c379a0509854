/*
 * Caches the result of a connection's login script for each account and connection id, and keeps
 * it current with a background task that reschedules itself. getLoginInfo returns the cached
 * value, or runs the login script through eval and createContext, stores the entry and schedules a
 * SessionRefresher. The refresher runs the connection factory's refresh script with the current
 * login info as $session, stores the result and resubmits itself. It stops once its entry is gone
 * or replaced, and on failure it evicts the entry so the next getLoginInfo logs in again.
 */
package kd.isc.iscb.platform.core.connector.webapi;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.ConnectionManager;
import kd.isc.iscb.platform.core.connector.ConnectionWrapper;
import kd.isc.iscb.platform.core.connector.self.MicroServiceInvoker2;
import kd.isc.iscb.platform.core.task.LightTask;
import kd.isc.iscb.platform.core.task.ScheduleManager;
import kd.isc.iscb.platform.core.task.TaskWorker;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.trace.TraceItem;
import kd.isc.iscb.util.trace.TraceManager;

public class SessionCache {

	/**
	 * Clears only the current account's map; pending refreshers then find their entry missing and
	 * stop.
	 */
	public static void clearCache() {
		getCache().clear();
	}

	public static Object getLoginInfo(DynamicObject config, Script loginScript, Map<String, Object> extensions) {
		Map<Long, Item> cache = getCache();
		long id = D.l(config.get("id"));
		Item item = cache.get(id);
		// A cache hit performs no expiry check, so freshness depends entirely on the refresher.
		if (item != null) {
			return item.loginInfo;
		}
		TraceItem current = TraceManager.current();
		// While a trace is active it is switched off around the login script and switched back on
		// in a finally block, even if the script throws.
		if (current == null || current.isDisableTrace()) {
			item = createSession(cache, id, config, loginScript, extensions);
		} else {
			item = createSessionWithoutTrace(config, loginScript, extensions, cache, id, current);
		}
		return item.loginInfo;
	}

	private static Item createSessionWithoutTrace(DynamicObject config, Script loginScript, Map<String, Object> extensions,
			Map<Long, Item> cache, long id, TraceItem current) {
		current.disableTrace();
		try {
			return createSession(cache, id, config, loginScript, extensions);
		} finally {
			current.enableTrace();
		}
	}

	private static Item createSession(Map<Long, Item> cache, long id, DynamicObject config, Script loginScript,
			Map<String, Object> extensions) {
		Item item = new Item();
		item.connectionId = id;
		try {
			item.loginInfo = eval(config, loginScript, extensions);
		} catch (Exception e) {
			String linkName = D.s(config.get("name"));
			String linkNumber = D.s(config.get("number"));
			throw new IscBizException("连接配置【" + linkName + "（" + linkNumber + "）】的连接类型登录脚本执行异常，",e);
		}
		item.extensions = extensions;
		// The entry is stored before the refresher is scheduled, because the refresher only runs
		// while this exact item is still in the cache.
		cache.put(id, item);
		createRefreshTask(item);
		return item;
	}

	private static void createRefreshTask(Item item) {
		LightTask task = new SessionRefresher(item);
		int delay = getDelayTime(item);
		ScheduleManager.submit(task, delay);
	}

	private static int getDelayTime(Item item) {
		// 未给出刷新时间时默认15分钟后刷新
		int delay = 15 * 60;
		if (item.loginInfo instanceof Map) {
			long refreshTime = D.l(((Map<String, Object>)item.loginInfo).get("$refreshTime"));
			if (refreshTime > 0) {
				// For example, a $refreshTime 120000 ms ahead gives a delay of 120 s, while a time
				// already past gives a negative value that is raised to 5 s.
				long diff = (refreshTime - System.currentTimeMillis()) / 1000;
				delay = Math.max(5, (int)diff);
			}
		}
		return delay;
	}

	static Object eval(DynamicObject config, Script script, Map<String, Object> extensions) {
		Map<String, Object> ctx = createContext(config, null, extensions);
		return script.eval(ctx);
	}

	static Map<String, Object> createContext(DynamicObject config, Object session, Map<String, Object> extensions) {
		// The custom page marker in attr5 selects a smaller context that leaves out the
		// extensions.
		if ("@#is_custom_page".equals(D.s(config.get("attr5")))) {
			// 自定义页面
			return getCustomContext(config, session);
		}
		return getContext(config, session,extensions);
	}

	private static Map<String, Object> getContext(DynamicObject config, Object session, Map<String, Object> extensions) {
		Map<String, Object> ctx = new HashMap<>();
		// Extensions are copied first so that the fixed $ keys below override any entry with the
		// same name; extensions must not be null here.
		ctx.putAll(extensions);
		ctx.put("$protocal", config.get("http_protocal"));
		ctx.put("$ip", config.get("server_ip"));
		ctx.put("$port", config.get("server_port"));
		ctx.put("$user", config.get("user"));
		ctx.put("$password", config.get("password"));
		ctx.put("$lang", config.get("icid"));
		ctx.put("$data_center", config.get("data_center"));
		ctx.put("$session", session);
		ctx.put("$web_app", config.get("web_app"));
		ctx.put("$tenant_id",config.get("tenant"));
		ctx.put("$account_id",config.get("account"));
		ctx.put("$app_id",config.get("appid"));
		ctx.put("$app_securet",config.get("appsecret"));

		ctx.put("invokeMicroService2", new MicroServiceInvoker2());
		ctx.put("this", new DynamicObjectContext(config));
		return ctx;
	}

	/**
	 * 自定义页面的脚本上下文，附加参数合并到this中
	 */
	private static Map<String, Object> getCustomContext(DynamicObject config, Object session) {
		Map<String, Object> ctx = new HashMap<>();
		ctx.put("$protocal", config.get("http_protocal"));
		ctx.put("$ip", config.get("server_ip"));
		ctx.put("$port", config.get("server_port"));
		ctx.put("$session", session);
		ctx.put("invokeMicroService2", new MicroServiceInvoker2());

		Map<String, Object> map = new HashMap<>();
		map.put("http_protocal", config.get("http_protocal"));
		map.put("server_ip", config.get("server_ip"));
		map.put("server_port", config.get("server_port"));
		String json = D.s(config.get("attr_e1"));// 附加参数
		// The additional parameters in attr_e1 are parsed as a JSON object, and its keys override
		// the three connection fields in this map.
		if (json != null) {
			Map<String, Object> params = (Map<String, Object>)Json.toObject(json);
			map.putAll(params);
		}
		ctx.put("this", map);
		return ctx;
	}

	private static final class SessionRefresher implements LightTask {

		private final Item item;
		private String id = UUID.randomUUID().toString();

		private SessionRefresher(Item item) {
			this.item = item;
		}

		@Override
		public void run() {
			// This identity check ends an old refresh chain after the cache is cleared or the
			// entry is replaced by a newer login.
			if (getCache().get(item.connectionId) != item) {
				return;
			}
			try {
				TraceManager.disableTrace();
				Object loginInfo = evalRefreshScript(item);
				refreshLoginInfo(item, loginInfo);
				int delay = getDelayTime(item);
				// The same task instance is resubmitted, so its id stays the same across the
				// chain.
				ScheduleManager.submit(this, delay);
			} catch (Throwable e) {
				Map<Long, Item> cache = getCache();
				// Evicting the entry and skipping the resubmit ends the chain, and the next
				// getLoginInfo runs the login script again.
				cache.remove(item.connectionId);
				log.warn("刷新会话(" + item.connectionId + ")失败！", e);
			}
		}

		private void refreshLoginInfo(Item item, Object loginInfo) {
			item.loginInfo = loginInfo;
		}

		private Object evalRefreshScript(Item item) {
			ConnectionWrapper cn = ConnectionManager.getConnection(item.connectionId);
			WebApiConnectionFactory factory = (WebApiConnectionFactory)cn.getFactory();
			// The current login info is passed as $session so that the refresh script can build on
			// the existing session.
			Map<String, Object> ctx = SessionCache.createContext(cn.getConfig(), item.loginInfo, item.extensions);
			return factory.getRefreshScript().eval(ctx);
		}

		@Override
		public String getId() {
			return id;
		}

	}

	private static class Item {

		private long connectionId;
		/**
		 * This field is volatile because the refresher thread writes it while request threads read
		 * it in getLoginInfo.
		 */
		private volatile Object loginInfo;
		private Map<String, Object> extensions;// 脚本的扩展上下文参数
	}

	/**
	 * The outer key is the request's account id and the inner key is the connection id.
	 */
	private static final ReadLockFreeMap<String, ReadLockFreeMap<Long, Item>> caches = new ReadLockFreeMap<>();

	private static final Log log = LogFactory.getLog(TaskWorker.class);

	/**
	 * 获取当前账套的会话缓存
	 */
	private static ReadLockFreeMap<Long, Item> getCache() {
		String account = RequestContext.get().getAccountId();
		ReadLockFreeMap<Long, Item> cache = caches.get(account);
		// On first use for an account an empty map is created, then read back from the outer map.
		if (cache == null) {
			caches.put(account, new ReadLockFreeMap<>());
			cache = caches.get(account);
		}
		return cache;
	}
}
