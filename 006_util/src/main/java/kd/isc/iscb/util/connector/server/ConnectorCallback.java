/*
 * Keeps two process-wide caches in concurrent maps: login settings per data center, and access
 * tokens keyed by the login fields that identify an account on a server. registerLoginInfo stores
 * the login map with the server URL and permission mode added. getNewAccessToken calls the token
 * address with the login map and caches the token it gets back. removeAccessToken drops a cached
 * token.
 */
package kd.isc.iscb.util.connector.server;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;

/**
 * 连接器回调远程ERP所需的登录信息（按数据中心）与访问令牌。
 */
public class ConnectorCallback {

	private static final Map<String, Map<String, String>> loginInfos = new ConcurrentHashMap<String, Map<String, String>>();
	/** 远程ERP按登录信息签发访问令牌的地址（相对 ierp_server_url）。 */
	public static final String TOKEN_URL = "/auth/accessToken.do";
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();

	public static void registerLoginInfo(String dataCenter, Map<String, String> loginInfo, String ierpServerUrl, String permissionMode) {
		// A new map receives the two added entries, so the caller's map is left unchanged.
		Map<String, String> info = new HashMap<String, String>(loginInfo);
		info.put("ierp_server_url", ierpServerUrl);
		info.put("permission_mode", permissionMode);
		loginInfos.put(dataCenter, info);
	}

	public static void removeAccessToken(Map<String, String> loginInfo) {
		tokens.remove(key(loginInfo));
	}

	public static String getNewAccessToken(Map<String, String> loginInfo) {
		String text = NetUtil.asyncHttpInvoke(loginInfo.get("ierp_server_url") + TOKEN_URL, loginInfo).join();
		Map<?, ?> answer = (Map<?, ?>) Json.toObject(text);
		String token = D.s(answer.get("access_token"));
		// A missing access_token fails the call and leaves the cache unchanged; the answer's error
		// field goes into the message.
		if (token == null)
			throw new IscBizException("获取远程ERP访问令牌失败：" + answer.get("error"));
		tokens.put(key(loginInfo), token);
		return token;
	}

	private static String key(Map<String, String> info) {
		// The key is the printed list of five fields, e.g. [u1, a1, t1, app1, url1], so logins
		// that differ in any one field get separate tokens; absent fields print as null.
		return Arrays.asList(info.get("user"), info.get("accountId"), info.get("tenantid"), info.get("appId"), info.get("ierp_server_url")).toString();
	}
}
