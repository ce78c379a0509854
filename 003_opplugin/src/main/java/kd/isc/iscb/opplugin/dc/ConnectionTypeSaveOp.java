/*
 * After a save, refreshes the connection types held by DatabaseType. A failure is only logged as a
 * warning and does not fail the save.
 */
package kd.isc.iscb.opplugin.dc;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;

public class ConnectionTypeSaveOp extends AbstractOperationServicePlugIn {

		private static final Log log = LogFactory.getLog(ConnectionTypeSaveOp.class);

		@Override
		public void afterExecuteOperationTransaction(AfterOperationArgs e) {
			super.afterExecuteOperationTransaction(e);
			try {
				DatabaseType.resetEnvironment(); // 刷新连接类型
			} catch (Exception exception) {
				log.warn("刷新连接类型失败：", exception);
			}
		}
}
