/*
 * Keeps integration-platform application parameters as FID/FVALUE rows in T_ISC_APP_PARAMS, with a
 * local memory cache for the current request's account in front of them. Reads go through
 * getLocalCache and keep the whole parameter map under the single key APPID, loading the full
 * table when that entry is missing. Writes go to the database through updateRecord on one
 * connection. After each write the account's cache is cleared, so the next read reloads every
 * parameter. The static initializer runs one full load when the class is first used.
 */
package kd.isc.iscb.platform.core.app;

import java.sql.Connection;
import java.sql.Types;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.entity.param.AppParam;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.Assert;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;

/**
 * 集成平台应用配置管理接口，通过缓存提高访问性能。
 */

public class AppParameterServiceHelper {

	private static final String T_ISC_APP_PARAMS = "T_ISC_APP_PARAMS";

	/**
	 * Serves both as the only key under which the parameter map is cached and as the app id set by
	 * getAppParam.
	 */
	private static final String APPID = "TV3/VDJ86RC";
	private static Log logger = LogFactory.getLog(AppParameterServiceHelper.class);

	static {
		// A failed load here is only logged, so the class still initializes, and later reads load
		// the table lazily on a cache miss.
		try {
			getAllParameters();
		} catch (Exception e) {
			logger.warn("unable to load config from T_ISC_APP_PARAMS.", e);
		}
	}

	/**
	 * Always queries the database and returns that fresh map, while also merging its entries into
	 * the map held in the cache.
	 */
	public static Map<String, Object> getAllParameters() {
		Map<String, Object> result = loadFromDB();
		putAppParametersToCache(result);
		return result;
	}

	/**
	 * Values are read with getString, so every value in the result is a String or null; if an FID
	 * repeats, the last row read wins.
	 */
	private static Map<String, Object> loadFromDB() {
		return DB.query(DBRoute.of("ISCB"),
				"SELECT FID, FVALUE FROM T_ISC_APP_PARAMS", null,
				rs -> {
					Map<String, Object> params = new HashMap<String, Object>(16);
					while (rs.next()) {
						params.put(rs.getString(1), rs.getString(2));
					}
					return params;
				});
	}

	/**
	 * All entries are written on one connection. If updateRecord fails on a null key or value, the
	 * finally block still closes the connection, but the cache is not cleared, because clearCache
	 * only runs after the loop ends normally.
	 */
	public static void putAppParameters(Map<String, Object> params) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				updateRecord(cn, entry.getKey(), entry.getValue());
			}
		} finally {
			DbUtil.close(cn, true);
		}
		clearCache();
	}

	public static void putAppParameter(String key, String value) {
		Connection cn = TX.getConnection("ISCB", false);
		try {
			updateRecord(cn, key, value);
		} finally {
			DbUtil.close(cn, true);
		}
		clearCache();
	}

	/**
	 * Drops everything cached for the current account, not just one key, so the next get reloads
	 * the whole table.
	 */
	private static void clearCache() {
		LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
		cache.clear();
	}

	public static void removeAppParameter(String key) {
		DB.execute(DBRoute.of("ISCB"), "DELETE FROM T_ISC_APP_PARAMS WHERE FID = ?", new String[]{key});
		clearCache();
	}

	/**
	 * Upserts one row by counting rows with this FID. Zero inserts a row with the current user as
	 * modifier and the current time. Any other count updates the value, modifier and time. For
	 * example, the first putAppParameter("enable_control", "yes") inserts a row, and a second one
	 * updates it.
	 */
	private static void updateRecord(Connection cn, String id, Object value) {
		Assert.isTrue(id != null && value != null, "配置字段和值不能为空。");
		Object count = DbUtil.executeScalar(cn, "SELECT count(*) FROM T_ISC_APP_PARAMS WHERE FID = ?",
				Collections.singletonList(id),
				Collections.singletonList(Types.VARCHAR));
		if (D.l(count) == 0) {
			List<Object> values = Arrays.asList(id,
					D.s(value), D.l(RequestContext.get().getUserId()),
					D.t(System.currentTimeMillis()));
			List<Integer> types = Arrays.asList(Types.VARCHAR, Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP);
			DbUtil.executeUpdate(cn, "INSERT INTO T_ISC_APP_PARAMS (FID, FVALUE, FMODIFIER, FMODIFIED_TIME) VALUES(?,?,?,?)",
					values, types);
		} else {
			List<Object> values = Arrays.asList(D.s(value), D.l(RequestContext.get().getUserId()),
					D.t(System.currentTimeMillis()), id);
			List<Integer> types = Arrays.asList(Types.VARCHAR, Types.BIGINT, Types.TIMESTAMP, Types.VARCHAR);
			DbUtil.executeUpdate(cn,
					"UPDATE T_ISC_APP_PARAMS SET FVALUE = ?, FMODIFIER =?, FMODIFIED_TIME = ? where FID = ?",
					values, types);
		}
	}

	/**
	 * On a miss, the full table is loaded and cached before the key is looked up. A cached value
	 * that is not a Map yields null.
	 */
	public static Object getParameterFromCache(String key) {
		LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
		Object data = cache.get(APPID);
		if (data == null) {
			Map<String, Object> params = loadFromDB();
			cache.put(APPID, params);
			return params.get(key);
		} else if (data instanceof Map) {
			return ((Map<String, Object>) data).get(key);
		} else {
			return null;
		}
	}

	/**
	 * Returns the map cached for the current account, loading and caching it first when absent.
	 */
	public static Map<String, Object> getAllParametersFromCache() {
		LocalMemoryCache cache = getLocalCache(RequestContext.get().getAccountId());
		Map<String, Object> data = (Map<String, Object>) cache.get(APPID);
		if (data == null) {
			data = loadFromDB();
			cache.put(APPID, data);
		}
		return data;
	}

	/**
	 * Entries from params overwrite same-named keys in the map returned by
	 * getAllParametersFromCache.
	 */
	private static void putAppParametersToCache(Map<String, Object> params) {
		Map<String, Object> data = getAllParametersFromCache();
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			data.put(entry.getKey(), entry.getValue());
		}
	}

	/**
	 * Only the exact string "yes" enables control. A missing key, any other value, or an exception
	 * while reading, which is logged, gives false.
	 */
	public static boolean isEnableControl() {
		try {
			return "yes".equals(getParameterFromCache("enable_control"));
		} catch (Exception e) {
			logger.warn("get enable_control param value failed", e);
		}
		return false;
	}

	/**
	 * Builds a new config on every call: timeout 12 * 60 * 60 = 43200 and max memory size 10000.
	 * The cache itself is fetched or created per account id under the name ISC_APP_PARAMETER.
	 */
	private static LocalMemoryCache getLocalCache(String acctId) {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(12 * 60 * 60);
		info.setMaxMemSize(10000);
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(acctId, "ISC_APP_PARAMETER", info);
	}

	public static AppParam getAppParam() {
		AppParam apm = new AppParam();
		apm.setAppId(APPID);
		apm.setOrgId(OrgUnitServiceHelper.getRootOrgId());
		return apm;
	}

}
