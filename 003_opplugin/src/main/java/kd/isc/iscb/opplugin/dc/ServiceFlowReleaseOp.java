/*
 * After the operation, releases each service flow by its primary key converted to long. A failure
 * for one flow becomes an error entry naming that flow's number and does not stop the others.
 */
package kd.isc.iscb.opplugin.dc;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.isc.iscb.platform.core.ShowStackTraceUtil;
import kd.isc.iscb.platform.core.cache.CacheableObjectManager;
import kd.isc.iscb.platform.core.sf.ServiceFlowReleaser;
import kd.isc.iscb.util.dt.D;

public class ServiceFlowReleaseOp extends AbstractOperationServicePlugIn {
	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		DynamicObject[] entities = args.getDataEntities();
		for (DynamicObject object : entities) {
			Object pkValue = object.getPkValue();
			try {
				ServiceFlowReleaser.releaseDefine(D.l(pkValue));
			} catch (Exception e) {
				OperateErrorInfo info = new OperateErrorInfo("", ErrorLevel.Error, pkValue);
				info.setMessage("编码为（" + object.get("number")
						+ "）的流程发布失败,请打开流程图界面重新发布查看详细失败原因。原因：" + ShowStackTraceUtil.getErrorMsg(e));
				this.operationResult.addErrorInfo(info);
			}
		}
		// Runs once after the loop, whether or not any release failed.
		CacheableObjectManager.clearCache();
    }
}
