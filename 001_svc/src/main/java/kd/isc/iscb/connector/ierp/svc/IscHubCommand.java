/*
 * Runs the hub's commands on this ERP's database. get_something answers from cfg alone. Every
 * other command opens the context's connection, makes sure the hub tables exist, dispatches to
 * deploy, push or undeploy, and disposes the connection in finally. Deploy and undeploy
 * authenticate with APP_KEY and a hashed, time-stamped check_content. Push decrypts its payload
 * with the access key that deploy stored, so it fails until a deploy has run. Each of the three
 * ends by calling removePermissions for the data center.
 */
package kd.isc.iscb.connector.ierp.svc;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import kd.isc.iscb.connector.ierp.IerpContextFactory.IerpContext;
import kd.isc.iscb.util.connector.IscHubConfigUtil;
import kd.isc.iscb.util.connector.PermissionMode;
import kd.isc.iscb.util.connector.server.AbstractCommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorCallback;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.except.IscBizException;
import kd.isc.iscb.util.misc.Cipher;
import kd.isc.iscb.util.misc.Hash;
import kd.isc.iscb.util.misc.Json;

/**
 * 集成云部署到本ERP的命令：get_something（开放应用密码的盐）、remote_deploy、push_permission、remote_undeploy。
 */
public class IscHubCommand extends AbstractCommandExecutor {

    /**
     * 600000 ms; check accepts a timestamp up to this far behind or ahead of the local clock.
     */
    private static final long CHECK_EXPIRE = 10 * 60 * 1000L;

    private final String command;
    private final Map<String, String> cfg;

    public IscHubCommand(String command, Map<String, String> cfg) {
        this.command = command;
        this.cfg = cfg;
    }

    @Override
    public String getCommand() {
        return command;
    }

    @Override
    protected Object exec(ConnectorContext ctx, Map<String, Object> params) {
        if ("get_something".equals(command)) {
            // Only the configured APP_ID gets the salt; any other appId gets null rather than an
            // error, and no connection is opened.
            return isApp(params) ? cfg.get("APP_SALT") : null;
        }
        String dataCenter = ((IerpContext) ctx).getDataCenter();
        Connection cn = ctx.getConnection();
        try {
            // Runs before every command, so a first deploy on a fresh database finds its tables.
            createTables(cn);
            if ("remote_deploy".equals(command)) {
                return deploy(cn, dataCenter, params);
            }
            return "push_permission".equals(command) ? push(cn, dataCenter, params) : undeploy(cn, dataCenter, params);
        } catch (SQLException e) {
            throw D.e(e);
        } finally {
            ctx.dispose(cn);
        }
    }

    private Object deploy(Connection cn, String dataCenter, Map<String, Object> params) {
        String key = getAppKey(params);
        String url = D.s(params.get("ierp_server_url"));
        String accessKey = decrypt(D.s(params.get("access_key")), key, "开放应用密码错误");
        // The hash covers the url and the decrypted access key that are saved next, so an altered
        // request fails before any write.
        check(params, key, url, accessKey);
        IscHubConfigUtil.saveIscHubServerInfo(cn, url, accessKey, PermissionMode.valueOf(D.s(params.get("permission_mode"))));
        IscHubConfigUtil.removePermissions(dataCenter);
        return IscHubConfigUtil.loadIscHubServerInfo(cn, dataCenter) != null;
    }

    private Object push(Connection cn, String dataCenter, Map<String, Object> params) {
        if (IscHubConfigUtil.loadIscHubServerInfo(cn, dataCenter) == null) {
            throw new IscBizException("数据中心（" + dataCenter + "）未部署集成云连接，拒绝执行" + command + "。");
        }
        // The payload key is the fisc_access_key column that deploy stored, not a request field.
        String key = D.s(IscHubConfigUtil.getDeployInfo(cn).get("fisc_access_key"));
        Map<?, ?> permits = (Map<?, ?>) Json.toObject(decrypt(D.s(params.get("data")), key, "访问键不符"));
        // Clearing first makes each push replace the whole permit set; an empty map leaves no
        // permits and returns 0.
        IscHubConfigUtil.clearIscHubPermissions(cn);
        for (Map.Entry<?, ?> e : permits.entrySet()) {
            IscHubConfigUtil.saveIscHubPermit(cn, D.s(e.getKey()), D.s(e.getValue()));
        }
        IscHubConfigUtil.removePermissions(dataCenter);
        return permits.size();
    }

    @SuppressWarnings("unchecked")
    private Object undeploy(Connection cn, String dataCenter, Map<String, Object> params) {
        String key = getAppKey(params);
        Map<String, Object> row = IscHubConfigUtil.getDeployInfo(cn);
        if (row == null) {
            throw new IscBizException("数据中心（" + dataCenter + "）未部署集成云连接，拒绝执行" + command + "。");
        }
        // The stored key is decrypted with Cipher's one-argument form, unlike the request fields,
        // and must parse as a JSON map of strings.
        Map<String, String> info = (Map<String, String>) Json.toObject(Cipher.decrypt(D.s(row.get("fisc_access_key"))));
        if (!D.s(info.get("isc_hub")).equals(D.s(params.get("isc_hub")))) {
            throw new IscBizException("集成云（" + params.get("isc_hub") + "）不是部署本连接的集成云，拒绝执行" + command + "。");
        }
        // check receives the stored url and an access key rebuilt from this map without
        // CURRENT_DATA_CENTER, so the caller's hash must be computed over that form.
        info.remove(IscHubConfigUtil.CURRENT_DATA_CENTER);
        check(params, key, D.s(row.get("fierp_server_url")), Cipher.encrypt(Json.toString(info)));
        DbUtil.executeUpdate(cn, "delete from " + IscHubConfigUtil.T_ISC_HUB_SERVER);
        IscHubConfigUtil.clearIscHubPermissions(cn);
        IscHubConfigUtil.removePermissions(dataCenter);
        ConnectorCallback.removeAccessToken(info);
        return Boolean.TRUE;
    }

    private boolean isApp(Map<String, Object> params) {
        return D.s(params.get("appId")) != null && D.s(params.get("appId")).equals(cfg.get("APP_ID"));
    }

    private String getAppKey(Map<String, Object> params) {
        if (!isApp(params)) {
            throw new IscBizException("开放应用（" + params.get("appId") + "）不存在，拒绝执行" + command + "。");
        }
        return cfg.get("APP_KEY");
    }

    private void check(Map<String, Object> params, String key, String url, String accessKey) {
        Map<?, ?> m = (Map<?, ?>) Json.toObject(decrypt(D.s(params.get("check_content")), key, "开放应用密码错误"));
        // Example: a t that is 601000 ms older than now exceeds 600000 and is refused, and so is
        // one 601000 ms ahead; the md5 of url plus accessKey must also equal h.
        if (!Hash.md5(url + accessKey).equals(m.get("h")) || Math.abs(System.currentTimeMillis() - D.l(m.get("t"))) > CHECK_EXPIRE) {
            throw new IscBizException("校验内容不符或已过期，拒绝执行" + command + "。");
        }
    }

    private String decrypt(String data, String key, String error) {
        try {
            // Any RuntimeException, such as one from a wrong key, becomes an IscBizException
            // carrying the given message.
            return Cipher.decrypt(data, key);
        } catch (RuntimeException e) {
            throw new IscBizException(error + "，拒绝执行" + command + "。", e);
        }
    }

    private static void createTables(Connection cn) throws SQLException {
        // Returns as soon as any table matches the server table name, ignoring case, so the permit
        // table is only created together with the server table.
        try (ResultSet rs = cn.getMetaData().getTables(null, null, null, new String[] { "TABLE" })) {
            while (rs.next()) {
                if (IscHubConfigUtil.T_ISC_HUB_SERVER.equalsIgnoreCase(rs.getString("TABLE_NAME"))) {
                    return;
                }
            }
        }
        IscHubConfigUtil.createIscHubServerTable(cn, "text");
        IscHubConfigUtil.createIscHubPermitTable(cn, "text");
    }
}
