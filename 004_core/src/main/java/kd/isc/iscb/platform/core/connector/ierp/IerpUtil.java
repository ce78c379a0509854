/*
 * Builds the credentials, URLs and encrypted payloads used to reach a remote ierp server described
 * by a connection config object. Access tokens go through getThirdLoginInfo, then getKey, then a
 * distributed cache, and ConnectorCallback supplies a new token on a cache miss. generateURI
 * places that token in the service dispatcher URL, and generateURL adds a key parameter holding
 * encrypted credentials. deploy, undeploy and pushPermission send commands to the remote URL of an
 * IerpProxyContext. deploy and undeploy sign a check value with a key from generateEncodeKey,
 * which depends on a salt the remote side returns.
 */
package kd.isc.iscb.platform.core.connector.ierp;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.instance.Instance;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.EncryptUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.isc.iscb.platform.core.connector.ConnectorUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.StringUtil;

public class IerpUtil {

    private static final String FIELD_WEB_APP = "web_app";
    private static final String FIELD_SERVER_PORT = "server_port";
    private static final String FIELD_SERVER_IP = "server_ip";
    private static final String FIELD_TENANT="tenant";
    private static final String FIELD_USER="user";
    private static final String FIELD_SECRET="password";
    private static final String FIELD_ACCOUNT ="account";
    private static final String PARAM_COMMAND="command";
    private static final String FIELD_APP_ID="appId";

    /**
     * Sends the request asynchronously, so failures on the remote side are not reported to the
     * caller. Both the access key and the check content are encrypted with the same derived key.
     */
    public static void deploy(DynamicObject cfg, String ierpServerURL, String password, PermissionMode mode) {
        IerpProxyContext ctx = new IerpProxyContext(cfg);
        String url = ctx.getRemoteURL();
        String accessKey = getIerpAccessKey(cfg);
        String key = generateEncodeKey(ctx, cfg.getString(FIELD_APP_ID), password);
        Map<String, Object> m = new HashMap<String, Object>();
        // The check content holds an MD5 of the server URL joined to the access key, plus the
        // current time in milliseconds.
        m.put("h", Hash.md5(ierpServerURL + accessKey));
        m.put("t", System.currentTimeMillis());
        String checkContent = Cipher.encrypt(Json.toString(m), key);
        
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAM_COMMAND, "remote_deploy");
        params.put("ierp_server_url", ierpServerURL);
        params.put("access_key", Cipher.encrypt(accessKey, key));
        params.put("permission_mode", mode.toString());
        params.put(FIELD_APP_ID, cfg.getString(FIELD_APP_ID));
        params.put("check_content", checkContent);
        NetUtil.asyncHttpInvoke(url, params);
    }

	private static final Log logger = LogFactory.getLog(IerpUtil.class);

    /**
     * An empty password is rejected before any remote call is made. The fallback value pwd is
     * computed up front so that it can be returned both when the remote side gives no salt and
     * when salted encryption throws.
     */
    public static String generateEncodeKey(IerpProxyContext ctx, String appId, String password) {
    	if (StringUtil.isEmpty(password)) {
    		throw new IscBizException("开放应用密码不允许为空");
    	}
		String pwd = EncryptUtils.encryptPSW(password);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(FIELD_APP_ID, appId);
		params.put(PARAM_COMMAND, "get_something");
	    // The remote answer to this command is used as the salt. A null answer selects the plain
	    // encrypted password.
	    String salt = D.s(ctx.invoke(params));
	    try {
		    return salt != null ? PasswordEncryptUtil.getEncryptedPassword(password, salt) : pwd;
	    } catch (Exception e) {
	    	logger.warn("加密失败，原因：" + e.getMessage(), e);
	    	return pwd;
	    }
	}
	

    // 生成为ierp能访问的URL地址
	// http://127.0.0.1:8090/ierp/kapi/app/iscb/IscServiceDispatcher?access_token=xxxxx
    public static String generateURL(DynamicObject cfg) {
        // generateURI already ends in "?access_token=…", which is why the key is appended with
        // '&'.
        StringBuilder url = generateURI(cfg);
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("u", cfg.get(FIELD_USER));
        map.put("p", cfg.get(FIELD_SECRET));
        map.put("account", cfg.get(FIELD_ACCOUNT));
        map.put("tenant", cfg.get(FIELD_TENANT));
        map.put("t", System.currentTimeMillis());
        String json = Json.toString(map);
        DynamicObject user = getProxyUser(cfg);
        // The JSON credentials are encrypted with the key from generateIerpKey, which also
        // includes the proxy user's primary key.
        String key = generateIerpKey(cfg, user);
        url.append("&key=").append(Cipher.encrypt(json, key));
        return url.toString();
    }

    //http://127.0.0.1:8090/ierp/kapi/app/iscb/IscServiceDispatcher?access_token=xxxxx
	public static StringBuilder generateURI(DynamicObject cfg) {
        StringBuilder uri = getConnectorContextUrl(cfg);
        try {
            // The token is fetched before anything is appended, so inside the catch uri still
            // holds only the context URL, and that is what getAccountName receives.
            String token = getThirdAccessToken(cfg);
            uri.append("/kapi")
                    .append("/app/iscb/IscServiceDispatcher").append("?access_token=").append(token);
        } catch (Exception e) {
            String message = StringUtil.getMessage(e);
            // Only a login failure whose message contains this text is turned into a message with
            // the account id and its name looked up remotely. All other failures are wrapped
            // unchanged.
            if (message.contains("用户名或密码错误")) {
            	String accountId = D.s(cfg.get(FIELD_ACCOUNT));
            	String accountName = getAccountName(uri.toString(), accountId);
            	throw new IscBizException("账套：" + accountId + '（' + accountName + "）登录失败，请检查集成云“连接配置”上登记的代理用户或密码是否正确。", e);
            } else {
                throw new IscBizException(e);
            }
        }
        return uri;
    }

	/**
	 * Removes at most one trailing slash before the datacenter path is appended. Any failure is
	 * logged and yields "unknown", so the lookup never hides the original login error.
	 */
	public static String getAccountName(String ierp_server_url, String accountId) {
        try {
            if (ierp_server_url.endsWith("/")) {
                ierp_server_url = ierp_server_url.substring(0, ierp_server_url.length() - 1);
            }
            String fullUrl = ierp_server_url + "/auth/getAllDatacenters.do";
            return getAccountNameFromRemote(accountId, fullUrl);
        } catch (Exception e) {
        	logger.warn("找不到账套ID：" + accountId + "对应的账套名称。", e);
        	return "unknown";
        }
	}

    // 获取所有账套，按账套ID查找账套名称
	private static String getAccountNameFromRemote(String accountId, String fullUrl) throws IOException {
		Reader reader = NetUtil.httpGet(fullUrl, "utf-8");
		try {
		    @SuppressWarnings("unchecked")
			List<Map<String, Object>> dataCenters = (List<Map<String, Object>>) Json.toObject(reader);
		    for (Map<String, Object> dataCenter : dataCenters) {
		    	// The config's account id is compared with equals, so a remote value that is not
		    	// an equal String never matches. When no entry matches, "unknown" is returned.
		    	if (accountId.equals(dataCenter.get("accountId"))) {
		    		return D.s(dataCenter.get("accountName"));
		    	}
		    }
			return "unknown";
		} finally {
			// The reader is closed in finally so that it is released even when parsing fails.
			DbUtil.close(reader);
		}
	}

	// http(s)://127.0.0.1:8090/ierp
	private static StringBuilder getConnectorContextUrl(DynamicObject cfg) {
		StringBuilder uri = new StringBuilder();
        // The protocol defaults to http. For example, with protocol unset, port 8090 and web app
        // "/ierp", the result is http, then "://", the host, ":8090" and "/ierp". A port of 0
        // leaves out the ":port" part. The web app value is appended as is, so it must carry its
        // own leading slash.
        String protocol = D.s(cfg.getString("http_protocal"));
        if (protocol == null) {
            protocol = "http";
        }
        uri.append(protocol);
        uri.append("://").append(cfg.get(FIELD_SERVER_IP));
        int port = D.i(cfg.get(FIELD_SERVER_PORT));
        if (port != 0) {
            uri.append(':').append(port);
        }
    	String web = D.s(cfg.get(FIELD_WEB_APP));
    	if (web != null) {
    		uri.append(web);
    	}
		return uri;
	}

	/**
	 * Requires a proxy user id above zero but does not check that the user exists. The login info
	 * comes from ConnectorUtil, not from getThirdLoginInfo in this class, and gets the
	 * generateIerpKey value added under "key" before the whole map is encrypted as JSON.
	 */
	public static String getIerpAccessKey(DynamicObject cfg) {
        long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
        if (proxy_user_id <= 0) {
            throw new IscBizException("必须指定“苍穹代理用户”才能生成访问键！");
        }
        DynamicObject user = BusinessDataServiceHelper.loadSingle(proxy_user_id, "bos_user");
    	Map<String, String> info = ConnectorUtil.getThirdLoginInfo(cfg, user);
    	info.put("key", generateIerpKey(cfg, user));
		return Cipher.encrypt(Json.toString(info));
	}

	/**
	 * The key is the uppercase MD5 of the config's ip, port, user, account, tenant, web app and
	 * primary key, then the current request's tenant and account ids, each followed by '/'. With a
	 * user, "/" plus the user's primary key is appended, so the value changes with the proxy user
	 * and with the calling context.
	 */
	public static String generateIerpKey(DynamicObject cfg, DynamicObject user) {
        StringBuilder sb = new StringBuilder();
    	sb.append(cfg.get(FIELD_SERVER_IP)).append('/');
    	sb.append(cfg.get(FIELD_SERVER_PORT)).append('/');
    	sb.append(cfg.get(FIELD_USER)).append('/');
    	sb.append(cfg.get(FIELD_ACCOUNT)).append('/');
    	sb.append(cfg.get(FIELD_TENANT)).append('/');
    	sb.append(cfg.get(FIELD_WEB_APP)).append('/');
    	sb.append(cfg.getPkValue()).append('/');
        RequestContext ctx = RequestContext.get();
        sb.append(ctx.getTenantId()).append('/');
        sb.append(ctx.getAccountId()).append('/');
        if (user != null) {
        	sb.append('/').append(user.getPkValue());
        }
        return Hash.md5(sb.toString()).toUpperCase();
	}

    @SuppressWarnings("unchecked")
    public static void pushPermission(DynamicObject cfg, Map<Object, Object> permission, String adminPassword) {
    	String accessKey = IerpUtil.getIerpAccessKey(cfg);
    	// Decrypts the access key, adds "current_data_center" as "account,tenant" from the config,
    	// and re-encrypts it. The resulting string then serves as the encryption key for the
    	// permission JSON.
    	Map<String, String> info = (Map<String, String>) Json.toObject(Cipher.decrypt(accessKey));
    	info.put("current_data_center", cfg.getString(FIELD_ACCOUNT) + ',' + cfg.getString(FIELD_TENANT));
    	accessKey = Cipher.encrypt(Json.toString(info));
		String data = Cipher.encrypt(Json.toString(permission), accessKey);
    	String url = new IerpProxyContext(cfg).getRemoteURL();
		Map<String, String> param = new HashMap<String, String>();
		param.put(PARAM_COMMAND, "push_permission");
		param.put("data", data);
    	NetUtil.asyncHttpInvoke(url, param);
	}

    /**
     * Shared across nodes under the name "ierp.connector". It maps a hash of the login fields to
     * an access token.
     */
    private static final DistributeSessionlessCache cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("ierp.connector");

	public static String getThirdAccessToken(DynamicObject cfg) {
        DynamicObject proxyUser = getProxyUser(cfg);
		Map<String, String> info = getThirdLoginInfo(cfg, proxyUser);
        String key = getKey(info);
		// On a cache miss a new token is requested and stored with a timeout argument of 1800, so
		// later calls with identical login fields reuse it.
		String access_token = (String) cache.get(key);
        if (access_token != null) {
        	return access_token;
        }
        access_token = ConnectorCallback.getNewAccessToken(info);
        cache.put(key, access_token, 1800);
        return access_token;
	}

	/**
	 * Hashes the login fields that identify a session. The map keys must match the names put in
	 * getThirdLoginInfo, including "appSecuret". "password" is absent unless passwordRequired
	 * holds, so it then hashes as null.
	 */
	private static String getKey(Map<String, String> info) {
		return Hash.mur2digital32(new Object[] { 
				info.get("user"),
				info.get("accountId"),
				info.get("tenantid"),
				info.get("appId"),
				info.get("appSecuret"),
				info.get("ierp_server_url"),
				info.get("password") });
	}

	/**
	 * Uses the same key derivation as getThirdAccessToken, so it clears exactly the cached token
	 * that would be reused, and it also drops the token held by ConnectorCallback.
	 */
	public static void removeThirdAccessToken(DynamicObject cfg) {
		DynamicObject proxyUser = getProxyUser(cfg);
		Map<String, String> info = getThirdLoginInfo(cfg, proxyUser);
		ConnectorCallback.removeAccessToken(info);
		String key = getKey(info);
		cache.remove(key);
	}

	public static Map<String, String> getThirdLoginInfo(DynamicObject cfg, DynamicObject proxyUser) {
		Map<String, String> info = new HashMap<String, String>();
        String appId = cfg.getString("appid");
        String appSecret = cfg.getString("appsecret");
		info.put(FIELD_APP_ID, appId);	// 应用ID，在集成云注册的第三方平台应用的ID
		info.put("appSecuret", appSecret);	//应用密钥，在集成云第三方平台应用的密钥
		info.put("accountId", cfg.getString(FIELD_ACCOUNT));	// 账套ID
		info.put("tenantid", cfg.getString(FIELD_TENANT)); // 租户ID
		info.put("language", cfg.getString("icid")); // 语言ID
		info.put("clusterName",  Instance.getClusterName()); // 实例名称
		String user = cfg.getString(FIELD_USER);
		info.put(FIELD_USER, user);
        // The login type follows from the user text. A value D.isLong accepts, such as "12345",
        // gives Mobile. Otherwise a value containing '@', such as "a@b", gives Email, and anything
        // else gives UserName.
        info.put("usertype", D.isLong(user) ? "Mobile" : user.contains("@") ? "Email" : "UserName"); //登录方式
        info.put("connection_id", cfg.getPkValue().toString());
        info.put("connection_number", cfg.getString("number"));
        info.put("isc_hub", ConnectorUtil.getIscHub(cfg));
        info.put("isc_local_ip", NetUtil.getLocalAddress()); // 异步消息地址
        info.put("ierp_server_url", getConnectorContextUrl(cfg).toString());
        info.put("proxyUser", D.s(proxyUser.getPkValue()));
        // The password and login type 2 are added only when ConnectorUtil requires a password.
        if (ConnectorUtil.passwordRequired()) {
        	info.put("password", cfg.getString("newpwd")); // 用户登录密码
            info.put("logintype", "2");
        }
		return info;
	}

	public static DynamicObject getProxyUser(DynamicObject cfg) {
        long proxy_user_id = cfg.getLong("ierp_proxy_user_id");
        // Fails fast with IllegalArgumentException when the id is not above zero or no bos_user
        // row with that id exists.
        if (proxy_user_id > 0 && QueryServiceHelper.exists("bos_user", proxy_user_id)) {
        	return BusinessDataServiceHelper.loadSingle(proxy_user_id, "bos_user");
        } else {
        	throw new IllegalArgumentException("未指定当前苍穹代理用户或用户不存在！");
        }
	}

	public static String getAccountKey() {
        // Yields "accountId,tenantId" for the current request.
        return RequestContext.get().getAccountId() + ',' + RequestContext.get().getTenantId(); // 集成云使用的账套
	}

	
	/**
	 * Unlike deploy, this sends the command synchronously through ctx.invoke, so remote failures
	 * surface to the caller.
	 */
	public static void undeploy(DynamicObject cfg, IerpProxyContext ctx, 
			String iscHub, String ierpServerURL, String adminPassword) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put(PARAM_COMMAND, "remote_undeploy");
		params.put(FIELD_APP_ID, cfg.getString(FIELD_APP_ID));
		params.put("isc_hub", iscHub);
		params.put("check_content", getCheckContent(cfg, ctx, ierpServerURL, adminPassword));
		ctx.invoke(params);
	}

	/**
	 * Uses the same construction as deploy's check content: an MD5 of the server URL plus the
	 * access key and a timestamp, encrypted with the salted key from generateEncodeKey.
	 */
	private static String getCheckContent(DynamicObject cfg, IerpProxyContext ctx, String ierpServerURL,
			String password) {
		String accessKey = getIerpAccessKey(cfg);
        String key = generateEncodeKey(ctx, cfg.getString(FIELD_APP_ID), password);
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("h", Hash.md5(ierpServerURL + accessKey));
        m.put("t", System.currentTimeMillis());
        return Cipher.encrypt(Json.toString(m), key);
	}

}
