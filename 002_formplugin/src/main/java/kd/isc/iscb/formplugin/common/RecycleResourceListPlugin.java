/*
 * Restores a deleted resource from the recycle list. The restore operation reads the selected
 * isc_res_recycle record and skips any resource whose entity and id still exist. Otherwise it
 * re-imports the saved JSON content through ImportDynamicObject.
 */
package kd.isc.iscb.formplugin.common;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.dts.ImportDynamicObject;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.Json;

public class RecycleResourceListPlugin extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if ("restore".equals(operateKey)) {
			Object pkId = FormOpener.getSelectedId(this, args);
			// A selected id that converts to a non-positive long is ignored.
			if (D.l(pkId) > 0) {
				this.restoreResource(pkId);
			}
		}
	}

	private void restoreResource(Object pkId) {
		DynamicObject recycleRecord = QueryServiceHelper.queryOne("isc_res_recycle", "res_type,resid,res_content_tag", new QFilter[] { new QFilter("id", "=", pkId) });
		String resType = recycleRecord.getString("res_type");
		// res_type doubles as the entity name, so existence is checked in that entity using the
		// stored resid.
		boolean resourceExists = QueryServiceHelper.exists(resType, recycleRecord.get("resid"));
		if (resourceExists) {
			this.getView().showTipNotification("资源已存在，当前已删除资源不会还原。");
			return;
		}
		try {
			restore(resType, recycleRecord.getString("res_content_tag"));
			this.getView().showSuccessNotification("还原成功。");
		} catch (Exception e) {
			FormOpener.showErrorMessage(this.getView(), e);
		}
	}

	public static void restore(String resType, String content) {
		// The content must parse to a JSON object. The entity name and $isref=false are added
		// before import, and any import error propagates to the caller.
		Map<String, Object> dtMap = (Map<String, Object>) Json.toObject(content);
		dtMap.put("$entityname", resType);
		dtMap.put("$isref", false);
		ImportDynamicObject.executeImport(dtMap);
	}
}
