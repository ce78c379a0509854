/*
 * Connects this ERP to the connector server. init returns one data-flow service and four
 * IscHubCommand executors that share the same cfg map. parseURL gives every request a new
 * IerpContext whose data center is IerpUtil.getAccountKey(), whatever the URL, query string or
 * params hold. The commands then run on the connection that context opens.
 */
package kd.isc.iscb.connector.ierp;

import java.sql.Connection;
import java.util.Arrays;
import java.util.Map;

import kd.bos.db.tx.TX;
import kd.isc.iscb.connector.ierp.svc.CreateDataFlowService;
import kd.isc.iscb.connector.ierp.svc.IscHubCommand;
import kd.isc.iscb.platform.core.connector.ierp.IerpUtil;
import kd.isc.iscb.util.connector.server.CommandExecutor;
import kd.isc.iscb.util.connector.server.ConnectorContext;
import kd.isc.iscb.util.connector.server.ContextFactory;

/**
 * 远程ERP一侧的连接器（connector.ini 的 CONTEXT_FACTORY）：命令在本ERP的数据库上执行，数据中心取自请求的账套。
 * connector.ini 的 APP_ID、APP_SALT、APP_KEY 是集成云所用开放应用的ID、密码的盐与加盐摘要。
 */
public class IerpContextFactory implements ContextFactory {

    @Override
    public Iterable<? extends CommandExecutor> init(Map<String, String> cfg) {
        // Each IscHubCommand gets the command name it answers to plus cfg, from which it reads
        // APP_ID, APP_SALT and APP_KEY.
        return Arrays.asList(new CreateDataFlowService(), new IscHubCommand("get_something", cfg),
                new IscHubCommand("remote_deploy", cfg), new IscHubCommand("push_permission", cfg),
                new IscHubCommand("remote_undeploy", cfg));
    }

    @Override
    public IerpContext parseURL(String url, String queryString, Map<String, Object> params) {
        return new IerpContext(IerpUtil.getAccountKey());
    }

    public static class IerpContext extends ConnectorContext {

        private final String dataCenter;

        IerpContext(String dataCenter) {
            this.dataCenter = dataCenter;
        }

        /** 账套ID,租户ID，与集成云推送权限时标记的数据中心同式。 */
        public String getDataCenter() {
            return dataCenter;
        }

        @Override
        public Connection getConnection() {
            // Each call opens a new connection through TX for iscb; IscHubCommand hands it back
            // with ctx.dispose in a finally block.
            return TX.getConnection("iscb", false);
        }
    }
}
