/*
 * After a save, scans the "inputs" entry rows of the first saved entity for input_field values
 * containing a space. If any are found, it shows a warning listing them on the operation result.
 * Any exception during the check is only logged, so this plugin never fails the save.
 */
package kd.isc.iscb.opplugin.common;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.misc.StringUtil;

public class CheckSpaceAfterSaveOp extends AbstractOperationServicePlugIn {
    private static final Log LOG = LogFactory.getLog(CheckSpaceAfterSaveOp.class);

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs args) {
		try {
			List<String> fields = getFieldsContainsSpace(args);
			setMessage(fields);
			
		} catch (Exception e) {
			LOG.warn("检查参数是否包含空格失败, 原因：" + StringUtil.getCascadeMessage(e), e);
		}
	}

	private void setMessage(List<String> fields) {
		if (!fields.isEmpty()) {
			StringBuilder sb = new StringBuilder();
			sb.append("以下字段包含空格，可能影响API结果。");
			// Joins the names with commas, e.g. ["a b","c d"] gives "a b,c d" before the closing
			// full stop.
			for (int i = 0; i < fields.size(); i++) {
				if (i > 0) {
					sb.append(',');
				}
				sb.append(fields.get(i));
			}
			sb.append('。');
			this.operationResult.setShowMessage(true);
			this.operationResult.setMessage(sb.toString());
		}
	}

	private List<String> getFieldsContainsSpace(AfterOperationArgs args) {
		List<String> fields = new ArrayList<>();
		DynamicObject[] dataEntities = args.getDataEntities();
		// Only entity index 0 is read; an empty entity array or a null input_field throws here,
		// and the caller catches and logs it.
		DynamicObjectCollection inputs = dataEntities[0].getDynamicObjectCollection("inputs");
		for (DynamicObject input : inputs) {
			String input_field = input.getString("input_field");
			if (input_field.contains(" ")) {
				fields.add(input_field);
			}
		}
		return fields;
	}

}
