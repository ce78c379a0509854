/*
 * Backs a selector page that lists the variables a data copy trigger can use: a tree on the left
 * and a grid of selectable variable rows in "entry_entity". When data is bound, the custom
 * parameters go into the page cache, the trigger's source and target schema ids are cached under
 * "src" and "tar", and then the tree and the root grid are built. Clicking a node refills the
 * grid. Expanding a schema node loads its property nodes on demand by walking the schema metadata
 * along the dot-separated node id. On "btnok" the selected rows, merged with the page cache, are
 * returned to the parent view.
 */
package kd.isc.iscb.formplugin.msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.isc.iscb.formplugin.sf.VariableType;
import kd.isc.iscb.platform.core.connector.apic.doc.JsonSampleUtil;
import kd.isc.iscb.platform.core.util.DynamicObjectUtil;
import kd.isc.iscb.util.dt.D;

public class DataCopyVarSelectorFormPlugin extends AbstractListPlugin implements TreeNodeClickListener, TreeNodeQueryListener {

	/**
	 * Property data types that point to a nested schema. Tree nodes of these types are given an
	 * empty child list, and clicking one lists the nested schema's properties instead of adding a
	 * single row.
	 */
	private static final Set<String> EXPANDED_TYPES = new HashSet<>(Arrays.asList("REF", "STRUCT", "ENTRIES"));

	/**
	 * Registers this plugin on "key_tree" both for clicks, which fill the grid, and for child
	 * queries, which expand nodes lazily.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TreeView treeView = this.getControl("key_tree");
		treeView.addTreeNodeClickListener(this);
		treeView.addTreeNodeQueryListener(this);
	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		String nodeId = D.s(evt.getNodeId());
		this.getModel().deleteEntryData("entry_entity");
		if ("ROOT".equals(nodeId)) {
			initRootEntry(queryDynamicObject());
		}else if("isc_data_copy@node".equals(nodeId)){
			this.getModel().deleteEntryData("entry_entity");
			this.addDataCopyEntry();
			this.getView().updateView("entry_entity");
		}else if ("isc_data_copy_trigger@node".equals(nodeId)){
			this.getModel().deleteEntryData("entry_entity");
			this.addDataCopyTriggerEntry();
			this.getView().updateView("entry_entity");
		}else if ("isc_data_copy_execution@node".equals(nodeId)){
			this.getModel().deleteEntryData("entry_entity");
			this.addExecutionEntry();
			this.getView().updateView("entry_entity");
		}else if ("$error@node".equals(nodeId)){
			this.getModel().deleteEntryData("entry_entity");
			this.addErrorEntry();
			this.getView().updateView("entry_entity");
		}else if ("$error_tag@node".equals(nodeId)){
			this.getModel().deleteEntryData("entry_entity");
			this.addErrorTagEntry();
			this.getView().updateView("entry_entity");
		} else {
			this.initChildrenEntry(nodeId);
		}
	}
	
	private DynamicObject getParentMeta(String nodeId) {
		int index = nodeId.lastIndexOf('.');
		DynamicObject root = this.findRootMeta(nodeId);
		if (index < 0) {
			return root;
		}
		String fullName = nodeId.substring(0, index);
		return this.innerFindParent(root, fullName);
	}

	/**
	 * Node ids have the form key@type@id[.prop...], so index 1 is the type and index 0 is the
	 * variable key ("src" or "tar"). A dotless id is a schema root, and a dotted id is a property
	 * below it.
	 */
	private void initChildrenEntry(String nodeId) {
		String dataType = nodeId.split("@")[1];
		String varName = nodeId.split("@")[0];
		
		if (!nodeId.contains(".")) {
			this.initDCVariableEntry(nodeId,dataType,varName);
		}else {
			this.initDCVariableChildrenEntry(nodeId,dataType,varName);
		}
	}
	
	/**
	 * The dataset branch returns before updateView, so the grid is left as emptied by
	 * treeNodeClick.
	 */
	private void initDCVariableChildrenEntry(String nodeId, String dataType, String varName) {
		VariableType variableType = VariableType.valueOf(dataType);
		if (variableType == VariableType.isc_type_simple_value) {
			this.showSimpleValueDetails(varName, varName, varName, dataType, varName);
		} else if (variableType == VariableType.isc_metadata_schema) {
			this.showMetaDetails(nodeId);
		} else if (variableType == VariableType.isc_dataset_schema) {
			this.getView().showTipNotification("暂不支持数据集的属性选择.");
			return;
		}
		this.getView().updateView("entry_entity");
	}
	
	private void showMetaDetails(String nodeId) {
		String fullNumber = nodeId.split("@")[0]+"."+nodeId.substring(nodeId.indexOf('.')+1);
		String name = nodeId.substring(nodeId.lastIndexOf('.')+1);
		DynamicObject parentMeta = this.getParentMeta(nodeId);
		DynamicObjectCollection properties = parentMeta.getDynamicObjectCollection("prop_entryentity");
		// Looks for the clicked property in its parent schema. A nested type lists the child
		// schema's properties, while any other type adds one row for the property itself.
		for (DynamicObject property : properties) {
			String propName = property.getString("prop_name");
			if (propName.equals(name)) {
				if(EXPANDED_TYPES.contains(property.getString("data_type"))) {
					this.setEntries(fullNumber, parentMeta, property.getString("data_schema"));
				}else {
					this.showSimpleValueDetails(name, fullNumber, property.getString("prop_label"),
							property.getString("data_type"), property.getString("data_schema"));
				}
				break;
			}
		}
	}
	
	/**
	 * Resolves the nested schema from its data_schema code. A primary key of 0 means the
	 * referenced integration object is not synchronized, so the user is told to sync it and
	 * nothing is listed.
	 */
	private void setEntries(String fullNumber, DynamicObject parentMeta, String dataSchema) {
		DynamicObject meta = JsonSampleUtil.findMetaByDataSchema(parentMeta, dataSchema);
        if (D.l(meta.getPkValue()) == 0) {
            this.getView().showTipNotification("请先同步编码为（"+dataSchema+"）的集成对象");
            return;
        }
		this.setEntries(fullNumber, meta);
	}
	
	/**
	 * For a schema root, the schema id after the last '@' is loaded and all of its top-level
	 * properties are listed with the variable key as prefix.
	 */
	private void initDCVariableEntry(String nodeId,  String dataType, String varName) {
		VariableType variableType = VariableType.valueOf(dataType);
		if (variableType == VariableType.isc_type_simple_value) {
			this.showSimpleValueDetails(varName, varName, varName, dataType, varName);
		} else if (variableType == VariableType.isc_metadata_schema) {
			Object id = nodeId.substring(nodeId.lastIndexOf('@') + 1);
			DynamicObject meta = BusinessDataServiceHelper.loadSingle(id, "isc_metadata_schema");
			this.setEntries(varName, meta);
		} else if (variableType == VariableType.isc_dataset_schema) {
			this.getView().showTipNotification("暂不支持数据集的属性选择.");
			return;
		}
		this.getView().updateView("entry_entity");
	}

	/**
	 * Appends one grid row per property of meta but does not refresh the view, so callers call
	 * updateView afterwards.
	 */
	private void setEntries(String parentNumber, DynamicObject meta) {
		DynamicObjectCollection collection = meta.getDynamicObjectCollection("prop_entryentity");
		DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entry_entity");

		for (DynamicObject property : collection) {
			DynamicObject row = entry.addNew();
			String propName = property.getString("prop_name");
			// For example, prefix "src" and property "cust" give "src.cust". When D.s yields null
			// for the prefix, the bare property name is used.
			String fullNumber = D.s(parentNumber) == null ? propName : parentNumber + "." + propName;
			row.set("number", propName);
			row.set("full_number", fullNumber);
			row.set("name", property.getString("prop_label"));
			row.set("data_type", property.getString("data_type"));
			row.set("data_schema", property.getString("data_schema"));
		}
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {
		String nodeId = D.s(evt.getNodeId());
		// 节点ID形如 src@isc_metadata_schema@id
		if (nodeId == null || nodeId.indexOf('@') < 0) {
			return;
		}

		String[] split = nodeId.split("@");
		// 当前节点后需要展开的子节点
		TreeView treeView = this.getView().getControl("key_tree");

		this.expandChildNodes(nodeId, treeView, split[0]);
	}

	private void expandChildNodes(String nodeId, TreeView treeView, String type) {
		if ("tar".equals(type) || "src".equals(type)) {
			this.appendMetaPropertyNodes(treeView, nodeId);
		} else {
			this.getView().showTipNotification("不支持的类型展开：" + type);
		}
	}

	private void appendMetaPropertyNodes(TreeView treeView, String nodeId) {
		DynamicObject root = this.findRootMeta(nodeId);
		DynamicObject meta = this.innerFindParent(root, nodeId);

		if (D.l(meta.getPkValue()) != 0L) {
			this.innerAppendMetaNodes(treeView, nodeId, meta);
		} else {
			this.getView().showTipNotification("当前节点的元数据模型未同步。");
		}
	}

	/**
	 * Child ids append ".propName" to the parent id, so the clicked id alone carries the path that
	 * getParentMeta and innerFindParent later walk back.
	 */
	private void innerAppendMetaNodes(TreeView treeView, String parentId, DynamicObject meta) {
		DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
		List<TreeNode> children = new ArrayList<>(properties.size());

		for (DynamicObject prop : properties) {

			String propName = prop.getString("prop_name");
			String propLabel = prop.getString("prop_label");
			String dataType = prop.getString("data_type");

			TreeNode node = new TreeNode(parentId, parentId + "." + propName, propLabel);
			if (EXPANDED_TYPES.contains(dataType)) {
				node.setChildren(new ArrayList<>());
			}
			children.add(node);
		}
		treeView.addNodes(children);
	}

	/**
	 * Returns the schema referenced by the named property. If no property has that name, the given
	 * meta is returned unchanged, which lets the leading "key@type@id" segment of a node id pass
	 * through as a no-op.
	 */
	private DynamicObject getChildMeta(DynamicObject meta, String property) {
		DynamicObjectCollection properties = meta.getDynamicObjectCollection("prop_entryentity");
		for (DynamicObject prop : properties) {
			if (property.equals(prop.getString("prop_name"))) {
				meta = JsonSampleUtil.findMetaByDataSchema(meta, prop.getString("data_schema"));
				break;
			}
		}
		return meta;
	}

	/**
	 * Walks fullName one dot-separated segment at a time, replacing meta by each segment's
	 * referenced schema. The last segment is resolved too, so the result is the schema of the
	 * final property.
	 */
	private DynamicObject innerFindParent(DynamicObject meta, String fullName) {
		int index = fullName.indexOf('.');
		if (index < 0) {
			return this.getChildMeta(meta, fullName);
		}
		String property = fullName.substring(0, index);
		meta = getChildMeta(meta, property);
		return this.innerFindParent(meta, fullName.substring(index + 1));
	}

	private DynamicObject findRootMeta(String nodeId) {
		String rootId = null;
		int atIndex = nodeId.lastIndexOf('@');
		int dotIndex = nodeId.indexOf('.');
		if (dotIndex > 0) {
			rootId = nodeId.substring(atIndex + 1, dotIndex);
		} else {
			rootId = nodeId.substring(atIndex + 1);
		}
		return BusinessDataServiceHelper.loadSingle(rootId, "isc_metadata_schema");
	}

	/**
	 * Only null, String and Number values are kept, converted with D.s, and any other parameter
	 * type is dropped from the cache. These entries are merged later into the returned data.
	 */
	private void saveParamsToPageCache(Map<String, Object> params) {
		Map<String, String> cache = new HashMap<>(params.size());
		for (Map.Entry<String, Object> entry : params.entrySet()) {
			Object value = entry.getValue();
			if (value == null || value instanceof String || value instanceof Number) {
				cache.put(entry.getKey(), D.s(value));
			}
		}
		this.getPageCache().put(cache);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
		this.saveParamsToPageCache(params);
		long triggerId = D.l(params.get("trigger"));
		if(triggerId == 0){
			this.getView().showTipNotification("启动方案ID不能为空");
		}else {
			this.pushVarToCache(triggerId);
			this.initTree();
		}
	}

	/**
	 * Clears the tree and adds a single-select, visible, expanded and focused "ROOT" node under
	 * which all other nodes hang.
	 */
	private TreeNode prepareRoot() {
		TreeView treeView = this.getView().getControl("key_tree");
		treeView.deleteAllNodes();
		treeView.setMulti(false);

		TreeNode root = new TreeNode("", "ROOT", "全部");
		root.setExpend(true);
		root.setChildren(new ArrayList<>());
		treeView.addNode(root);
		treeView.setRootVisible(true);
		treeView.focusNode(root);
		treeView.expand("ROOT");
		return root;
	}

	/**
	 * Relies on pushVarToCache having stored "src" and "tar" in the page cache, because
	 * queryDynamicObject reads those ids.
	 */
	private void initTree() {
		TreeNode root = this.prepareRoot();
		Map<String, DynamicObject> dynamicObjects = this.queryDynamicObject();
		List<TreeNode> nodeList = this.initMetaSchema(dynamicObjects);
		this.initOtherNode(nodeList);
		// The same node list is attached to the root and also added to the tree control.
		root.addChildren(nodeList);
		TreeView treeView = (TreeView) this.getView().getControl("key_tree");
		treeView.addNodes(nodeList);
		this.initRootEntry(dynamicObjects);

	}

	private void initOtherNode(List<TreeNode> nodeList) {
		TreeNode node = new TreeNode("ROOT", "isc_data_copy@node", "集成方案");
		nodeList.add(node);
		node = new TreeNode("ROOT", "isc_data_copy_trigger@node", "启动方案");
		nodeList.add(node);
		node = new TreeNode("ROOT", "isc_data_copy_execution@node", "执行结果");
		nodeList.add(node);
		node = new TreeNode("ROOT", "$error@node", "错误内容摘要");
		nodeList.add(node);
		node = new TreeNode("ROOT", "$error_tag@node", "错误堆栈");
		nodeList.add(node);
	}

	private List<TreeNode> initMetaSchema(Map<String, DynamicObject> dynamicObjects) {
		List<TreeNode> nodeList = new ArrayList<>(dynamicObjects.size());

		for (Map.Entry<String, DynamicObject> entry : dynamicObjects.entrySet()) {
			DynamicObject object = entry.getValue();

			// Ids take the form "src@isc_metadata_schema@<pk>", the format that findRootMeta and
			// initChildrenEntry parse.
			TreeNode node = new TreeNode("ROOT", entry.getKey() + "@isc_metadata_schema" + "@" + object.getPkValue(),
					castDesc(entry.getKey()));

			// The empty child list lets the node be expanded, at which point queryTreeNodeChildren
			// supplies its properties.
			node.setChildren(new ArrayList<>());
			node.setData(object.getPkValue());
			nodeList.add(node);
		}

		return nodeList;
	}

	private String castDesc(String key) {

		if ("src".equals(key)) {
			return "源对象";
		} else if ("tar".equals(key)) {
			return "目标对象";
		}
		return key;

	}

	/**
	 * A missing data copy, or one with primary key 0, shows a tip and caches nothing, so the tree
	 * then holds only the fixed nodes.
	 */
	private void pushVarToCache(long triggerId) {

		DynamicObject trigger = BusinessDataServiceHelper.loadSingle(triggerId, "isc_data_copy_trigger");
		DynamicObject dataCopy = (DynamicObject) trigger.get("data_copy");
		if (dataCopy == null || D.l(dataCopy.getPkValue()) == 0L) {
			this.getView().showTipNotification("集成方案ID为空。");
		} else {
			// Reloads the data copy with just its source and target schema fields, whose primary
			// keys are cached as strings.
			dataCopy = BusinessDataServiceHelper.loadSingle("isc_data_copy", "source_schema,target_schema",
					new QFilter[] { new QFilter("id", "=", dataCopy.getPkValue()) });
			DynamicObject srcObj = (DynamicObject) dataCopy.get("source_schema");
			DynamicObject tarObj = (DynamicObject) dataCopy.get("target_schema");
			this.getView().getPageCache().put("src", D.s(srcObj.getPkValue()));
			this.getView().getPageCache().put("tar", D.s(tarObj.getPkValue()));
		}

	}

	/**
	 * Each schema is added only if it loads, so the map holds zero, one or two entries. HashMap
	 * does not fix their order in the tree or grid.
	 */
	private Map<String, DynamicObject> queryDynamicObject() {

		Map<String, DynamicObject> objects = new HashMap<>(2);

		long tarId = D.l(this.getView().getPageCache().get("tar"));
		DynamicObject tarObj = BusinessDataServiceHelper.loadSingle(tarId, "isc_metadata_schema",
				"full_name,number,remark,name");
		if (tarObj != null) {
			objects.put("tar", tarObj);
		}

		long srcId = D.l(this.getView().getPageCache().get("src"));
		DynamicObject srcObj = BusinessDataServiceHelper.loadSingle(srcId, "isc_metadata_schema",
				"full_name,number,remark,name");
		if (srcObj != null) {
			objects.put("src", srcObj);
		}

		return objects;
	}

	/**
	 * Lists the schema variables first and then the five fixed groups, followed by one view
	 * refresh.
	 */
	private void initRootEntry(Map<String, DynamicObject> dynamicObjects) {
		this.getModel().deleteEntryData("entry_entity");
		this.addMetaSchemaEntry(dynamicObjects);
		this
				.addDataCopyEntry();
		this.addDataCopyTriggerEntry();
		this.addExecutionEntry();
		this.addErrorEntry();
		this.addErrorTagEntry();
		this.getView().updateView("entry_entity");
	}

	private void addDataCopyEntry() {
		showSimpleValueDetails("schema_id", "schema_id", "集成方案id", "long", "");
		showSimpleValueDetails("schema_number", "schema_number", "集成方案编码", "string", "");
		showSimpleValueDetails("schema_name", "schema_name", "集成方案名称", "ml_string", "");
	}

	private void addErrorEntry() {
		showSimpleValueDetails("$error", "$error", "错误内容摘要", "string", "");
	}

	private void addErrorTagEntry() {
		showSimpleValueDetails("$error_tag", "$error_tag", "错误堆栈", "string", "");
	}
	private void addDataCopyTriggerEntry() {
		showSimpleValueDetails("trigger_id", "trigger_id", "启动方案id", "long", "");
		showSimpleValueDetails("trigger_number", "trigger_number", "启动方案编码", "string", "");
		showSimpleValueDetails("trigger_name", "trigger_name", "启动方案名称", "ml_string", "");
	}

	private void addExecutionEntry() {
		showSimpleValueDetails("task_id", "task_id", "执行结果id", "long", "");
		showSimpleValueDetails("task_number", "task_number", "执行结果编码", "string", "");
		showSimpleValueDetails("task_name", "task_name", "执行结果名称", "ml_string", "");
		showSimpleValueDetails("data_execute_status", "data_execute_status", "当前单条数据执行状态", "string",
				"");
	}

	/**
	 * Adds one row per cached schema, keyed "src" or "tar", with the schema's name, a fixed data
	 * type label and the schema number as data_schema.
	 */
	private void addMetaSchemaEntry(Map<String, DynamicObject> dynamicObjects) {
		for (Map.Entry<String, DynamicObject> entry : dynamicObjects.entrySet()) {
			DynamicObject object = entry.getValue();
			String number = D.s(entry.getKey());
			String dataType = "集成对象";
			String dataSchema = D.s(object.get("number"));
			String name = D.s(object.get("name"));
			showSimpleValueDetails(number, number, name, dataType, dataSchema);
		}
	}

	/**
	 * Appends exactly one row without refreshing the view. Every caller except the dataset
	 * branches refreshes afterwards.
	 */
	private void showSimpleValueDetails(String number, String full_number, String name, String dataType,
			String dataSchema) {
		DynamicObjectCollection entry = this.getModel().getDataEntity(true).getDynamicObjectCollection("entry_entity");
		DynamicObject row = entry.addNew();
		row.set("number", number);
		row.set("full_number", full_number);
		row.set("name", name);
		row.set("data_type", dataType);
		row.set("data_schema", dataSchema);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs evt) {
		if ("btnok".equals(evt.getOperateKey())) {
			EntryGrid entry = this.getControl("entry_entity");
			int[] rows = entry.getSelectRows();
			if (rows.length == 0) {
				this.getView().showTipNotification("请至少选择一行。", 1000);
			}  else if (rows.length > 1) {
				List<Map<String, Object>> list = new ArrayList<>(rows.length);
				for (int r : rows) {
					DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_entity", r);
					Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
					// putAll runs after the row fields are copied, so page cache entries such as
					// "src", "tar" and the custom parameters overwrite any same-named row field.
					map.put("cache_key", this.getPageCache().get("cache_key"));
					map.putAll(this.getPageCache().getAll());
					list.add(map);
				}
				this.getView().returnDataToParent(list);
				this.getView().close();
			} else {
				DynamicObject rowEntity = this.getModel().getEntryRowEntity("entry_entity", rows[0]);
				Map<String, Object> map = DynamicObjectUtil.object2Map(rowEntity);
				map.put("cache_key", this.getPageCache().get("cache_key"));
				map.putAll(this.getPageCache().getAll());
				this.getView().returnDataToParent(map);
				this.getView().close();
			}

		}
	}
}
