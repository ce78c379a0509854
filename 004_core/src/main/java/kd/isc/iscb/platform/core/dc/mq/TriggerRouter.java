/*
 * Finds which MQ data-copy triggers a message for a given subscriber should fire by testing each
 * trigger's filter against the message data. Filters are loaded from the database the first time a
 * subscriber is seen. They are kept per account in a local memory cache, inside a ReadLockFreeMap
 * keyed by subscriber id. clearCache drops the whole account's map, so the next lookup reloads
 * every subscriber.
 */
package kd.isc.iscb.platform.core.dc.mq;

import java.sql.Connection;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.platform.core.dc.e.DataCopyParam;
import kd.isc.iscb.platform.core.dc.e.Filter;
import kd.isc.iscb.util.data.ReadLockFreeMap;
import kd.isc.iscb.util.db.DataRow;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

public class TriggerRouter {
	private static final LocalMemoryCache cache;

	static {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(360000);
		info.setMaxMemSize(512);
		CacheFactory commonCacheFactory = CacheFactory.getCommonCacheFactory();
		cache = commonCacheFactory.$getOrCreateLocalMemoryCache("ISC_MQ_TR", "bd", info);
	}

	public static List<Long> findTrigger(long subscriber, Map<String, Object> data) {
		Map<Long, Map<Long, Filter>> routerMap = getRouterMap();
		Map<Long, Filter> triggerMap = routerMap.get(subscriber);
		// A subscriber with no enabled triggers is stored as an empty map, so it is not queried
		// again until the account's entry is cleared.
		if (triggerMap == null) {
			triggerMap = loadRouterMap(subscriber);
			routerMap.put(subscriber, triggerMap);
		}
		List<Long> triggers = new ArrayList<>(triggerMap.size());
		Iterator<Entry<Long, Filter>> it = triggerMap.entrySet().iterator();
		while (it.hasNext()) {
			Entry<Long, Filter> e = it.next();
			// Result order follows HashMap iteration, so the trigger ids come back in no fixed
			// order.
			if (e.getValue().matches(data)) {
				triggers.add(e.getKey());
			}
		}
		return triggers;
	}

	public static void clearCache() {
		String accountId = RequestContext.get().getAccountId();
		cache.remove(accountId);
	}

	@SuppressWarnings("unchecked")
	private static Map<Long, Map<Long, Filter>> getRouterMap() {
		String accountId = RequestContext.get().getAccountId();
		Map<Long, Map<Long, Filter>> routerMap = (Map<Long, Map<Long, Filter>>) cache.get(accountId);
		// When the account has no entry, whether it was never built or was removed from the cache,
		// a new empty map is stored and filters reload lazily per subscriber.
		if (routerMap == null) {
			routerMap = new ReadLockFreeMap<Long, Map<Long, Filter>>();
			cache.put(accountId, routerMap);
		}
		return routerMap;
	}

	private static Map<Long, Filter> loadRouterMap(long subscriber) {
		// Selects only triggers whose source protocol is MQ, that are enabled, and whose
		// subscriber queue is this subscriber.
		String sql = "SELECT A.fid FROM t_isc_data_copy_trigger A INNER JOIN t_iscb_mq_subscriber B ON A.fsubscriber_queue = B.fid WHERE A.fsource_protocal = 'MQ' and A.fenable = '1' and B.fid=?";
		Connection cn = TX.getConnection("ISCB", true);
		try {
			// BIGINT matches the long bind value for the subscriber id.
			List<DataRow> list = DbUtil.executeList(cn, sql, Collections.singletonList(subscriber), Collections.singletonList(Types.BIGINT));
			Map<Long, Filter> triggerMap = new HashMap<>(0);
			for (DataRow row : list) {
				Long trigger = D.l(row.get("fid"));
				// Each trigger is loaded in full and its filter items are built through
				// DataCopyParam, so a load costs one entity read per trigger.
				DynamicObject t = BusinessDataServiceHelper.loadSingle(trigger, "isc_data_copy_trigger");
				DataCopyParam param = new DataCopyParam(t);
				List<Map<String, Object>> items = param.prepareFilter();
				Filter filter = new Filter(items);
				triggerMap.put(trigger, filter);
			}
			return triggerMap;
		} finally {
			DbUtil.close(cn);
		}
	}
}
