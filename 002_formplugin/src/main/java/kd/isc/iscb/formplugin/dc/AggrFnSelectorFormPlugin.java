/*
 * Shows a pick list of aggregation functions with descriptions, previews the chosen function's
 * help text and lets the user return it, possibly edited, to the caller. Rows are filled from a
 * fixed ordered map after binding. A row click puts the matching markdown help, taken from a
 * class-wide JSON resource, and the function text into the editors. Either the OK button or a
 * double-click writes aggr_fn into the show parameters and closes the view. beforeClosed then
 * returns those parameters to the parent.
 */
package kd.isc.iscb.formplugin.dc;

import java.io.IOException;
import java.io.InputStream;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.ext.form.control.Markdown;
import kd.bos.form.control.CodeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;

public class AggrFnSelectorFormPlugin extends AbstractListPlugin implements RowClickEventListener {

	public static final String ENTRYENTITY = "entryentity";

	public static final String AGGR_FN = "aggr_fn";

	public static final String CODEEDITAP = "codeeditap";

	private static Log logger = LogFactory.getLog(AggrFnSelectorFormPlugin.class);

	private static Map<String, String> aggrExp;

	/**
	 * 从 /aggr/aggr_tips.json 加载各聚合函数的说明
	 */
	static {
		// The map is set empty first, so a failed load leaves lookups returning null instead of
		// failing on a null map; only IOException is caught.
		aggrExp = new HashMap<>();
		try (InputStream in = AggrFnSelectorFormPlugin.class.getResourceAsStream("/aggr/aggr_tips.json")) {
			String jsonStr = NetUtil.readText(in);
			aggrExp = (Map<String, String>) Script.parseJson(jsonStr);
		} catch (IOException e) {
			logger.warn("聚合函数弹窗解析失败，原因是：", e);
		}
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Row clicks on the grid reach entryRowClick through this listener, and the btnok button
		// reaches click.
		EntryGrid entryentity = (EntryGrid) this.getView().getControl(ENTRYENTITY);
		entryentity.addRowClickListener(this);
		this.addClickListeners("btnok");
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// A LinkedHashMap keeps the rows in the order they are put here. The keys must match those
		// in the tips JSON for the help text to appear.
		Map<String, String> map = new LinkedHashMap<>();
		map.put("to_eas_id(BOSTYPE)", "将字符串转换为EAS/BOS的合法单据ID");
		map.put("avg", "平均值，对源单分录属性值求平均值");
		map.put("sum", "求和，对源单分录属性值求和");
		map.put("count", "计数，对源单分录属性值中的非空值计数");
		map.put("[n]", "多数据行定位取第n行的值");
		map.put("[-n]", "多数据行定位取倒数第n行的值");
		map.put("level(+)", "增加分录层级");
		map.put("level(-)", "减少分录层级");
		map.put("split(s)", "分拆字符串");
		map.put("join(s)", "合并字符串");
		map.put("rtrim(s)", "字符串右切除");

		DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
		for (Map.Entry<String, String> entry : map.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			DynamicObject item = entryentity.addNew();
			item.set(AGGR_FN, key);
			item.set("desc", value);
		}
		this.getView().updateView(ENTRYENTITY);
	}

	@Override
	public void entryRowClick(RowClickEvent evt) {
		DynamicObject row = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(evt.getRow());
		Markdown mk = (Markdown) this.getView().getControl("markdownap");
		String aggrFn = row.getString(AGGR_FN);
		// A function with no entry in the tips map sets null as the markdown text.
		mk.setText(aggrExp.get(aggrFn));

		CodeEdit codeeditap = (CodeEdit) this.getView().getControl(CODEEDITAP);
		codeeditap.setText(aggrFn);

		this.getView().updateView("markdownap, codeeditap");
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control srcControl = (Control) evt.getSource();
		// The editor text is returned rather than the row value, so any edits made in the code
		// editor are what the caller receives.
		if ("btnok".equals(srcControl.getKey())) {
			Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
			CodeEdit codeeditap = (CodeEdit) this.getView().getControl(CODEEDITAP);
			String expression = D.s(codeeditap.getText());
			params.put(AGGR_FN, expression);
			this.getView().close();
		}
	}

	/**
	 * 双击选中的数据行
	 */
	@Override
	public void entryRowDoubleClick(RowClickEvent evt) {
		int row = evt.getRow();
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		DynamicObject rowEntity = this.getModel().getEntryRowEntity(ENTRYENTITY, row);
		// A double-click returns the row's function exactly as listed, skipping the editor.
		params.put(AGGR_FN, D.s(rowEntity.get(AGGR_FN)));
		this.getView().close();
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		// This runs on every close, so the parent gets the show parameters even when no function
		// was chosen.
		this.getView().returnDataToParent(params);
	}

}
