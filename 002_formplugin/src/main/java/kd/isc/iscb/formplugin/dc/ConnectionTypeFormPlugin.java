/*
 * Backs the edit form for a connection type record. Four buttons open a shared script editor, and
 * closedCallBack writes each returned remark and script back into the matching pair of fields.
 * Save is blocked for preset types, and it runs the factory class, script and extension checks.
 * Custom types are tied to the common link form, and their parameter rows are checked before save.
 * afterBindData builds the logo URL and, for a new record that is not a copy, seeds three locked
 * preset parameter rows. It reads the copy flag that afterCopyData puts in the page cache.
 */
package kd.isc.iscb.formplugin.dc;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.InitBindDataUtil;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.connector.ConnectionFactory;
import kd.isc.iscb.platform.core.connector.DatabaseType;
import kd.isc.iscb.platform.core.connector.ExtensibleConnectionFactory;
import kd.isc.iscb.platform.core.dc.mq.MessageQueueServerFactory;
import kd.isc.iscb.platform.core.factory.FactoryManager;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * Holds no instance fields; all shared state lives in the model, the view and the page cache.
 */
public class ConnectionTypeFormPlugin extends AbstractFormPlugin  {

	private static final String SCRIPT_EXTENSION = "script_extension";
	private static final String CONFIG_FORM = "config_form";
	private static final String FACTORY_CLASS = "factory_class";
	/**
	 * GET_* values are the callback action ids that closedCallBack matches; each *_TAG field holds
	 * the script text and the plain field of the same name holds its remark.
	 */
	private static final String GET_REFRESH_SCRIPT = "get_refresh_script";
	private static final String REFRESH_SCRIPT_TAG = "refresh_script_tag";
	private static final String REFRESH_SCRIPT = "refresh_script";
	private static final String GET_TEST_SCRIPT = "get_test_script";
	private static final String TEST_SCRIPT_TAG = "test_script_tag";
	private static final String TEST_SCRIPT = "test_script";
	private static final String GET_INVOKE_SCRIPT = "get_invoke_script";
	private static final String INVOKE_SCRIPT_TAG = "invoke_script_tag";
	private static final String INVOKE_SCRIPT = "invoke_script";
	private static final String GET_LOGIN_SCRIPT = "get_login_script";
	private static final String LOGIN_SCRIPT_TAG = "login_script_tag";
	private static final String LOGIN_SCRIPT = "login_script";
	private static final String FIELD = "field";
	private static final String SCRIPT = "script";
	private static final String REMARK = "remark";
	/**
	 * Button keys for the four script editors; they are also registered as click targets.
	 */
	private static final String REFRESH_SCRIPT_EDITOR = "refresh_script_editor";
	private static final String TEST_SCRIPT_EDITOR = "test_script_editor";
	private static final String INVOKE_SCRIPT_EDITOR = "invoke_script_editor";
	private static final String LOGIN_SCRIPT_EDITOR = "login_script_editor";
	/**
	 * Used both as a clickable key and as an operation key; click has no branch for it, so its
	 * effect comes only from afterDoOperation.
	 */
	private static final String REFRESH_ENV = "refresh_env";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);

		addClickListeners(REFRESH_ENV);
		addClickListeners(LOGIN_SCRIPT_EDITOR, INVOKE_SCRIPT_EDITOR, TEST_SCRIPT_EDITOR, REFRESH_SCRIPT_EDITOR,
				CONFIG_FORM);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Object src = evt.getSource();
		if (src instanceof Button) {
			Button button = (Button) src;
			// One map per click carries the remark, the script, the target field key, the bill
			// status, the script environment and the variable names the editor may offer.
			HashMap<String, Object> params = new HashMap<String, Object>();
			String key = button.getKey();
			if (LOGIN_SCRIPT_EDITOR.equals(key)) {
				params.put(REMARK, getModel().getValue(LOGIN_SCRIPT));
				params.put(SCRIPT, getModel().getValue(LOGIN_SCRIPT_TAG));
				params.put(FIELD, LOGIN_SCRIPT);
				setBillStatus(params);
				params.put("env", "connector_type_login");
				// Login and test scripts get the base variable list, while invoke and refresh
				// scripts also get $session.
				params.put("context_variables", getInnerVariables());
				FormOpener.showForm(this, ScriptCommonUtil.getEditor(), "会话登录脚本编辑", params, GET_LOGIN_SCRIPT);
			} else if (INVOKE_SCRIPT_EDITOR.equals(key)) {
				params.put(REMARK, getModel().getValue(INVOKE_SCRIPT));
				params.put(SCRIPT, getModel().getValue(INVOKE_SCRIPT_TAG));
				params.put(FIELD, INVOKE_SCRIPT);
				setBillStatus(params);
				params.put("env", "connector_type_invoke");
				params.put("context_variables", getInnerVariablesHaveSession());
				FormOpener.showForm(this, ScriptCommonUtil.getEditor(), "调用脚本编辑", params, GET_INVOKE_SCRIPT);
			} else if (TEST_SCRIPT_EDITOR.equals(key)) {
				params.put(REMARK, getModel().getValue(TEST_SCRIPT));
				params.put(SCRIPT, getModel().getValue(TEST_SCRIPT_TAG));
				params.put(FIELD, TEST_SCRIPT);
				setBillStatus(params);
				params.put("env", "connector_type_state_check");
				params.put("context_variables", getInnerVariables());
				FormOpener.showForm(this, ScriptCommonUtil.getEditor(), "测试脚本编辑", params, GET_TEST_SCRIPT);
			} else if (REFRESH_SCRIPT_EDITOR.equals(key)) {
				params.put(REMARK, getModel().getValue(REFRESH_SCRIPT));
				params.put(SCRIPT, getModel().getValue(REFRESH_SCRIPT_TAG));
				params.put(FIELD, REFRESH_SCRIPT);
				setBillStatus(params);
				params.put("env", "connector_type_session_refresh");
				params.put("context_variables", getInnerVariablesHaveSession());
				FormOpener.showForm(this, ScriptCommonUtil.getEditor(), "会话刷新脚本编辑", params, GET_REFRESH_SCRIPT);
			}
		} else if (src instanceof TextEdit) {
			TextEdit edit = (TextEdit) src;
			String key = edit.getKey();
			// The F7 lists form metadata whose parent is isc_database_link; the picked row comes
			// back through closedCallBack under the action id getFormNumber.
			if (CONFIG_FORM.equals(key)) {
				QFilter[] filters = new QFilter[] { new QFilter("parentid.number", "=", "isc_database_link") };
				FormOpener.showF7(this, "bos_formmeta", filters, "getFormNumber", false);
			}
		}
	}

	private void setBillStatus(HashMap<String, Object> params) {
		// The cast assumes the form was opened with a BillShowParameter; any other show parameter
		// throws ClassCastException here.
		BillShowParameter billShowParameter = (BillShowParameter) getView().getFormShowParameter();
		// 传递单据状态参数
		params.put("billStatus", billShowParameter.getBillStatus());
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// A Save that an earlier handler already cancelled is skipped; any other operation only
		// matters if its key is modify.
		AbstractOperate source = (AbstractOperate) args.getSource();
		if (!args.isCancel() && source instanceof Save) {

			if (isPreset(args)) {
				return;
			}

			// A failed class or script check cancels the save but does not return, so the later
			// checks still run and all their notifications are shown in one pass.
			if (!checkConnectorFactoryClassValid(D.s(this.getModel().getValue(FACTORY_CLASS)))) {
				args.setCancel(true);
			}

			if (!checkScript()) {
				args.setCancel(true);
			}
			// Runs even when an earlier check has cancelled, so the user sees every failure at
			// once.
			checkExtensionScript(this.getView(), args, D.s(this.getModel().getValue("number")),
					D.s(this.getModel().getValue(FACTORY_CLASS)), D.s(this.getModel().getValue(CONFIG_FORM)),
					D.s(this.getModel().getValue(SCRIPT_EXTENSION)));

			// 赋值保存logo
			setLogoField();

			// Logo and custom-page settings are applied even if the save is already cancelled;
			// only their own checks can cancel further.
			doCustomPageSetting(args);
		} else if ("modify".equals(source.getOperateKey())) {
			
			if (isPreset(args)) {
				return;
			}

			// An enabled type cannot enter modify; the confirm dialog routes to confirmCallBack
			// with id disable, and this modify is cancelled either way.
			if (D.l(this.getModel().getValue("enable")) == 1) {
				this.getView().showConfirm("连接类型禁用后才能保存，是否禁用？", MessageBoxOptions.YesNo,
						new ConfirmCallBackListener("disable", this));
				args.setCancel(true);
			}
		}
	}

	private void doCustomPageSetting(BeforeDoOperationEventArgs args) {
		// 保存前设置
		if (D.x(this.getModel().getValue("iscustom"))) {
			// A custom type always saves with the common link form, overwriting any form chosen by
			// hand.
			this.getModel().setValue(CONFIG_FORM, "isc_database_link_common");
			if (!isMatch()) {
				args.setCancel(true);
				return;
			}
			
			//保存前校验密码类型的参数修改为非密码类型的情况
			String id = D.s(this.getModel().getValue("id"));
			// An unsaved record has no stored copy, so the password and removed-parameter checks
			// are skipped.
			if(id == null) {
				return;
			}
			// The stored record is the baseline that the page's parameter rows are compared
			// against.
			DynamicObject dbObj = BusinessDataServiceHelper.loadSingle(id, "isc_connection_type");
			if(hasChangePassWordParam(dbObj)) {
				args.setCancel(true);
				return;
			}
			
			// Only warns; the save goes on even when parameters were removed.
			checkParamNumberIsChange(dbObj);
		} else {
			// Non-custom types keep no parameter rows, so the entry is emptied before save and the
			// grid is refreshed.
			this.getModel().deleteEntryData("entryentity");
			this.getView().updateView("entryentity");
		}
	}

	/**
	 * Warns when a stored parameter code is missing from the page and at least one
	 * isc_database_link refers to this type through dum_link. Example: stored {server_ip, token}
	 * and page {server_ip, api_key} leaves token missing, so the message shows.
	 */
	private void checkParamNumberIsChange(DynamicObject dbObj) {
		if (!QueryServiceHelper.exists("isc_database_link", new QFilter[] { new QFilter("dum_link.id", "=", dbObj.get("id"))})) {
			return;
		}
		
		DynamicObjectCollection dbCollection = dbObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection pageCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		Map<String, Object> dbMap = getParamsNumberMap(dbCollection);
		Map<String, Object> pageMap = getParamsNumberMap(pageCollection);
		List<String> numbers = new ArrayList<String>();
		for(Map.Entry<String, Object> entry : dbMap.entrySet()) {
			if(!pageMap.containsKey(entry.getKey())) {
				numbers.add(entry.getKey());
			}
		}
		if(!numbers.isEmpty()) {
			FormOpener.showMessage(this, "存在使用中的连接配置，请同步进行修改鉴权信息。", "");
		}
	}
	
	/**
	 * Used as a set of parameter codes; duplicate codes collapse into one key, and a null code
	 * becomes a null key.
	 */
	private Map<String, Object> getParamsNumberMap(DynamicObjectCollection collection) {
		Map<String, Object> map = new HashMap<String, Object>(collection.size());
		for (DynamicObject object : collection) {
			String number = D.s(object.get("params_number"));
			map.put(number, number);
		}
		return map;
	}
	
	/**
	 * For each stored password parameter, looks for the page row with the same code and stops at
	 * the first whose type is no longer password. A password row deleted from the page has no
	 * match and is not flagged here.
	 */
	private boolean hasChangePassWordParam(DynamicObject dbObj) {		
		DynamicObjectCollection dbCollection = dbObj.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection pageCollection = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		for (DynamicObject dbObject : dbCollection) {
			String type = D.s(dbObject.get("params_type"));
			if ("password".equals(type)) {				
				for (DynamicObject pageObject : pageCollection) {
					if (D.s(dbObject.get("params_number")).equals(D.s(pageObject.get("params_number")))) {
						if (!"password".equals(D.s(pageObject.get("params_type")))) {
							this.getView().showTipNotification("参数分录[" + D.s(dbObject.get("params_number")) + "]的参数类型不能由密码类型修改为其他类型。");
							return true;
						}
					}
				}					
			}
		}
		return false;
	}
	
	/**
	 * The whole code must be letters or underscores, so digits fail. Example: server_ip passes,
	 * server1 fails. Null codes are skipped, and only the first bad code is reported.
	 */
	private boolean isMatch() {

		Pattern expression = Pattern.compile("[a-zA-Z_]+");

		DynamicObjectCollection collection = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		for (DynamicObject object : collection) {
			String number = D.s(object.get("params_number"));
			if (number != null) {
				Matcher matcher = expression.matcher(number);
				if (!matcher.matches()) {
					this.getView().showTipNotification("鉴权参数分录的编码只能由字母或下划线组成。非法编码：" + number);
					return false;
				}
			}
		}

		return true;
	}

	@Override
	public void beforeClosed(BeforeClosedEvent e) {
		e.setSkipNoField(true);
		super.beforeClosed(e);
	}

	/**
	 * Keeps only the text after the last slash, so a full URL ending in
	 * /connection_type_logo/a.png stores a.png; with no slash, lastIndexOf gives -1 and the whole
	 * string is kept.
	 */
	private void setLogoField() {
		String logoTemp = D.s(getModel().getValue("logotemp"));
		int index = logoTemp.lastIndexOf('/');
		getModel().setValue("logo", logoTemp.substring(index + 1));
	}

	/**
	 * Returns true after cancelling, so both the save and the modify branches stop further checks
	 * for preset types.
	 */
	private boolean isPreset(BeforeDoOperationEventArgs args) {
		if (D.x(this.getModel().getValue("preset"))) {
			this.getView().showTipNotification("预置的连接类型不允许修改！如需修改预置连接类型，请复制创建新的连接类型进行修改。");
			args.setCancel(true);
			return true;
		}
		return false;
	}

	private void checkExtensionScript(IFormView view, BeforeDoOperationEventArgs args, String number,
			String factoryClass, String configForm, String scriptExtension) {
		// getFactory hands back an Exception object instead of a factory when it fails, which is
		// why the result is tested with instanceof.
		FactoryManager.Item item = new FactoryManager.Item(number, factoryClass, configForm, scriptExtension);
		Object factory = item.getFactory();
		if (factory instanceof Exception) {
			view.showTipNotification("类型为：" + number + "的连接类型保存失败，原因：" + D.s(factory));
			args.setCancel(true);
		}
	}

	/**
	 * Applies only to ExtensibleConnectionFactory subclasses. The test script is always required,
	 * and the invoke script is required unless the type is custom. Example: a non-custom type with
	 * both empty shows both messages joined by a comma. A class that cannot be loaded also returns
	 * false.
	 */
	private boolean checkScript() {
		try {
			Class<?> clazz = ReflectionUtil.getClass(D.s(getModel().getValue(FACTORY_CLASS)));
			if (!ExtensibleConnectionFactory.class.isAssignableFrom(clazz)) {
				return true;
			}
			StringBuilder msg = new StringBuilder();
			if (StringUtil.isEmpty(D.s(getModel().getValue(INVOKE_SCRIPT_TAG))) && !D.x(getModel().getValue("iscustom"))) {
				msg.append("API调用脚本为空");
			}
			if (StringUtil.isEmpty(D.s(getModel().getValue(TEST_SCRIPT_TAG)))) {
				if (msg.length() > 0) {
					msg.append(", ");
				}
				msg.append("服务器状态测试脚本为空");
			}
			if (msg.length() > 0) {
				msg.append('。');
				getView().showMessage(msg.toString());
				return false;
			}
			return true;
		} catch (Exception e) {
			getView().showErrorNotification("根据连接器工厂类路径未找到该类，错误信息：" + e.getMessage());
			return false;
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		String operateKey = args.getOperateKey();
		if (REFRESH_ENV.equals(operateKey)) {
			// Both refresh_env and enable reset the DatabaseType environment so the change takes
			// effect; only refresh_env shows a message.
			DatabaseType.resetEnvironment();
			getView().showSuccessNotification("刷新环境成功。");
		} else if ("save".equals(operateKey) || "modify".equals(operateKey)) {
			// Keeps the view in EDIT status after save or modify.
			getView().setStatus(OperationStatus.EDIT);
		} else if ("enable".equals(operateKey)) {
			DatabaseType.resetEnvironment();
		} else if ("chosepic".equals(operateKey)) {
			// The logo picker reports back under getLogoPath, and closedCallBack stores its result
			// in logotemp.
			FormOpener.showForm(this, "isc_connection_logo", "连接类型Logo", null, "getLogoPath");
		} else if ("preview".equals(operateKey)) {
			preDataLinkView();
		}
	}

	/**
	 * Opens the common link form modally in add-new mode, passing this type's number and its id as
	 * dum_link; an unsaved record has no id, so only a tip is shown.
	 */
	private void preDataLinkView() {
		String id = D.s(this.getModel().getValue("id"));
		if (id != null) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("number", this.getModel().getValue("number"));
			params.put("dum_link", id);
			BillShowParameter param = new BillShowParameter();
			param.setFormId("isc_database_link_common");
			param.getOpenStyle().setShowType(ShowType.Modal);
			param.setStatus(OperationStatus.ADDNEW);
			param.setCustomParams(params);
			this.getView().showForm(param);
		} else {
			this.getView().showTipNotification("请先保存数据。");
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		super.closedCallBack(e);
		String actionId = e.getActionId();
		// The F7 result is a ListSelectedRowCollection, not a map, so it is handled before the
		// cast below.
		if ("getFormNumber".equals(actionId)) {
			setConfigForm(e);
			return;
		}

		Map<String, Object> params = (Map<String, Object>) e.getReturnData();
		// A null or empty map means the editor closed without returning data, and the fields stay
		// untouched.
		if (params == null || params.isEmpty()) {
			return;
		}
		if (GET_LOGIN_SCRIPT.equals(actionId)) {
			this.getModel().setValue(LOGIN_SCRIPT, params.get(REMARK));
			this.getModel().setValue(LOGIN_SCRIPT_TAG, params.get(SCRIPT));
		} else if (GET_INVOKE_SCRIPT.equals(actionId)) {
			this.getModel().setValue(INVOKE_SCRIPT, params.get(REMARK));
			this.getModel().setValue(INVOKE_SCRIPT_TAG, params.get(SCRIPT));
		} else if (GET_TEST_SCRIPT.equals(actionId)) {
			this.getModel().setValue(TEST_SCRIPT, params.get(REMARK));
			this.getModel().setValue(TEST_SCRIPT_TAG, params.get(SCRIPT));
		} else if (GET_REFRESH_SCRIPT.equals(actionId)) {
			this.getModel().setValue(REFRESH_SCRIPT, params.get(REMARK));
			this.getModel().setValue(REFRESH_SCRIPT_TAG, params.get(SCRIPT));
		} else if ("getLogoPath".equals(actionId)) {
			this.getModel().setValue("logotemp", params.get("logo"));
		}
	}

	private void setConfigForm(ClosedCallBackEvent e) {
		// Only exactly one selected row is accepted; no rows or several rows leave config_form as
		// it is.
		ListSelectedRowCollection list = (ListSelectedRowCollection) e.getReturnData();
		if (list == null || list.size() != 1) {
			return;
		}
		ListSelectedRow row = list.get(0);
		getModel().setValue(CONFIG_FORM, row.getNumber());
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// factory_class is re-validated against the new value from the first change-set entry,
		// which mainly toggles the extension panel. Turning iscustom on seeds the parameters;
		// turning it off does nothing here, and the rows are dropped at save time.
		String name = e.getProperty().getName();
		if (FACTORY_CLASS.equals(name)) {
			checkConnectorFactoryClassValid(D.s(e.getChangeSet()[0].getNewValue()));
		} else if (CONFIG_FORM.equals(name)) {
			checkConfigFormValid();
		} else if ("iscustom".equals(name)) {
			if (D.x(this.getModel().getValue("iscustom"))) {
				initParamsEntry();
			}
		}
	}

	private void checkConfigFormValid() {
		// The generic isc_database_link form is rejected as a config form: the field is cleared
		// and the user is told to use a dedicated form.
		if ("isc_database_link".equals(D.s(getModel().getValue(CONFIG_FORM)))) {
			getModel().setValue(CONFIG_FORM, "");
			getView().showMessage("自定义连接器必须使用其专属的连接配置界面，类似“云之家”的“isc_database_link_yzj”！");
		}
	}

	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		// The data-changed flag is cleared before binding.
		getModel().setDataChanged(false);
	}

	@Override
	public void afterBindData(EventObject e) {
		// Called for panel visibility and notifications; its result is ignored here.
		checkConnectorFactoryClassValid(D.s(getModel().getValue(FACTORY_CLASS)));
		String logopath = D.s(this.getModel().getValue("logo"));
		// The logo base URL is the domain context URL with localhost replaced by the local
		// address; a record with no stored logo gets default_logo.png.
		String url = UrlService.getDomainContextUrl().replace("localhost", NetUtil.getLocalAddress())
				+ "/kingdee/isc/connection_type_logo/";
		this.getModel().setValue("logotemp", logopath == null ? url + "default_logo.png" : url + logopath);
		String domain = D.s(this.getModel().getValue("domain"));
		// A record with no domain gets ConnectionTypeChooseFormPlugin.Domain.L.
		this.getModel().setValue("domain", domain == null ? ConnectionTypeChooseFormPlugin.Domain.L : domain);
		// 新建时：如果是复制则不再设置默认值
		if (D.s(this.getModel().getValue("id")) == null
				&& !"true".equals(D.s(this.getView().getPageCache().get("form_copy_type")))) {
			// A record with no id that was not produced by a copy becomes custom and gets the
			// default parameters; a copy keeps its copied values.
			this.getModel().setValue("iscustom", true);
			initParamsEntry();
		}
		
		// 锁定预置的鉴权参数
		if (D.x(getModel().getValue("iscustom"))) {
			// Re-applies row locks on every bind, because locks set on the grid are not stored
			// with the data.
			lockParamsEntry();
		}
	}

	/**
	 * Locks the rows flagged params_preset. Example: preset rows at 0, 1 and 2 plus a user row at
	 * 3 gives lock indexes {0, 1, 2}.
	 */
	private void lockParamsEntry() {
		DynamicObjectCollection collection = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
		if(collection.isEmpty()) {
			return;
		}
		List<Integer> rows = new ArrayList<Integer>();
		for (int i = 0; i < collection.size(); i++) {
			if (D.x(collection.get(i).get("params_preset"))) {
				rows.add(i);
			}
		}
		int[] lockRow = new int[rows.size()];
		for(int i = 0; i < rows.size(); i++) {
			lockRow[i] = rows.get(i);
		}
		EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
		entryGrid.setRowLock(true, lockRow);
	}
	
	private void initParamsEntry() {		
		// The config form and factory class are always reset to the web API defaults, even when
		// parameter rows already exist.
		this.getModel().setValue(CONFIG_FORM, "isc_database_link_common");
		this.getModel().setValue(FACTORY_CLASS, "kd.isc.iscb.platform.core.connector.webapi.WebApiConnectionFactory");
		DynamicObjectCollection collection = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		// Existing rows, such as those from a copy, are kept; the three defaults are only added to
		// an empty entry.
		if (!collection.isEmpty()) {
			return;
		}

		collection.clear();

		DynamicObject ipObj = collection.addNew();
		ipObj.set("params_number", "server_ip");
		ipObj.set("params_name", "服务器IP或域名");
		ipObj.set("params_type", "string");
		ipObj.set("params_preset", true);

		DynamicObject portObj = collection.addNew();
		portObj.set("params_number", "server_port");
		portObj.set("params_name", "端口");
		portObj.set("params_type", "long");
		portObj.set("params_preset", true);

		DynamicObject httpObj = collection.addNew();
		httpObj.set("params_number", "http_protocal");
		httpObj.set("params_name", "HTTP协议");
		httpObj.set("params_type", "string");
		httpObj.set("params_preset", true);

		this.getView().updateView("entryentity");

		// 锁定预置的鉴权参数
		EntryGrid entryGrid = (EntryGrid) getView().getControl("entryentity");
		// The indexes 0, 1 and 2 match the three rows just added to the empty entry.
		entryGrid.setRowLock(true, new int[] { 0, 1, 2 });
	}

	/**
	 * An empty class name hides flexpanelap and fails. The class must implement ConnectionFactory
	 * or MessageQueueServerFactory. A message queue factory also fails if the number clashes with
	 * a default queue. The panel is shown only for ExtensibleConnectionFactory types, and a load
	 * error fails with a notification.
	 */
	private boolean checkConnectorFactoryClassValid(String className) {
		if (StringUtil.isEmpty(className)) {
			this.getView().setVisible(Boolean.FALSE, "flexpanelap");
			return false;
		}
		try {
			Class<?> factoryClazz = ReflectionUtil.getClass(className);
			Class<ConnectionFactory> connectionFactoryType = ConnectionFactory.class;
			Class<MessageQueueServerFactory> mqServerFactoryType = MessageQueueServerFactory.class;
			if (connectionFactoryType.isAssignableFrom(factoryClazz) || mqServerFactoryType.isAssignableFrom(factoryClazz)) {
				if (mqServerFactoryType.isAssignableFrom(factoryClazz)) {
					String number = D.s(getModel().getValue("number"));
					if (existMqNumber(number)) {
						getView().showErrorNotification(number + ": “编码”已存在，请修改。");
						return false;
					}
				}
				this.getView().setVisible(ExtensibleConnectionFactory.class.isAssignableFrom(factoryClazz),
						"flexpanelap");
				return true;
			} else {
				String text = "连接器工厂类必须实现业务系统接口（" + connectionFactoryType.getName() + "）或消息服务器接口（" + mqServerFactoryType.getName() + "）";
				getView().showErrorNotification(text);
				return false;
			}
		} catch (Exception e1) {
			getView().showErrorNotification("根据连接器工厂类路径未找到该类，错误信息：" + e1.getMessage());
			return false;
		}
	}

	/**
	 * Linear scan of the default message queue combo items, comparing each value with the record
	 * number.
	 */
	private boolean existMqNumber(String number) {
		List<ComboItem> mqList = InitBindDataUtil.getDefaultMq();
		for (ComboItem comboItem : mqList) {
			if (comboItem.getValue().equals(number)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * getInnerVariables builds a new list on each call, so adding $session here does not change
	 * the list given to other editors.
	 */
	private List<String> getInnerVariablesHaveSession() {
		List<String> variables = getInnerVariables();
		variables.add("$session");
		return variables;
	}

	private List<String> getInnerVariables() {
		List<String> variables = new ArrayList<String>();
		variables.add("$protocal");
		variables.add("this");
		variables.add("$ip");
		variables.add("$port");
		variables.add("$user");
		variables.add("$password");
		variables.add("$lang");
		variables.add("$data_center");
		variables.add("$web_app");

		variables.add("$tenant_id");
		variables.add("$account_id");
		variables.add("$app_id");
		variables.add("$app_securet");
		return variables;
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if ("disable".equals(evt.getCallBackId())) {
			if (evt.getResult() == MessageBoxResult.Yes) {
				// Disables first, so the re-invoked modify no longer finds the type enabled;
				// choosing No leaves the record unchanged.
				getView().invokeOperation("disable");
				getView().invokeOperation("modify");
			}
		}
	}

	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		int[] row = e.getRowIndexs();
		DynamicObjectCollection collection = this.getModel().getDataEntity(true)
				.getDynamicObjectCollection("entryentity");
		// Any preset row among the selected rows cancels the whole delete.
		for (int i = 0; i < row.length && !e.isCancel(); i++) {
			// Each selected index is read directly from the entry collection, so the indexes must
			// match the current row order.
			DynamicObject object = collection.get(row[i]);
			if (D.x(object.get("params_preset"))) {
				getView().showTipNotification("预置的鉴权参数不允许删除。");
				e.setCancel(true);
			}
		}
	}

	@Override
	public void afterCopyData(EventObject e) {
		super.afterCopyData(e);
		// 设置是否拷贝标记
		this.getView().getPageCache().put("form_copy_type", "true");
	}
}
