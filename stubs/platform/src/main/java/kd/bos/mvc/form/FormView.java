// Stand-in of the host platform's API: an open form or list as the host runs it (model, page cache, controls and plug-ins from the metadata), the events a person's actions fire, and a record of what it shows.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.Orm;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IListView, IDataModel, IPageCache {

    private final FormShowParameter param;
    private final FormView parent;
    private final DynamicObjectType type;
    private final JSONObject meta;
    private final Map<Object, String> log;
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    /**
     * The page cache here is a plain map held by this view object, so it lasts only as long as the
     * object, unlike the platform's page cache, which is kept on the server per page.
     */
    private final Map<String, String> cache = new HashMap<>();
    private final Map<String, Object[]> pending = new HashMap<>();
    private final List<DynamicObject> rows = new ArrayList<>();
    private final ListSelectedRowCollection selected = new ListSelectedRowCollection();
    private final DynamicObject data;
    private boolean dataChanged;
    private FormView child;
    private Object returnData;
    private boolean closed;

    /**
     * Opens a form as a person does from the menu: a list when its metadata says "list", else the bill (of the
     * record pk when given); fires initialize, registerListener, beforeBindData, afterBindData.
     */
    public static FormView open(String formId, Object pk, Map<String, Object> params) {
        FormShowParameter p;
        if (EntityMetadataCache.getDataEntityType(formId).getMetadata().getBooleanValue("list")) {
            ListShowParameter lp = new ListShowParameter();
            lp.setFormId("bos_list");
            lp.setBillFormId(formId);
            p = lp;
        } else {
            BillShowParameter bp = new BillShowParameter();
            bp.setFormId(formId);
            bp.setPkId(pk);
            bp.setStatus(pk == null ? OperationStatus.ADDNEW : OperationStatus.EDIT);
            p = bp;
        }
        if (params != null) {
            p.setCustomParams(params);
        }
        return new FormView(p, null).open();
    }

    private FormView(FormShowParameter p, FormView parent) {
        this.param = p;
        this.parent = parent;
        this.type = EntityMetadataCache.getDataEntityType(formId(p));
        this.meta = type.getMetadata();
        this.log = parent == null ? new LinkedHashMap<>() : parent.log;
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        this.data = pk == null ? new DynamicObject(type) : Orm.load(type, pk);
        if (data == null) {
            throw new KDBizException("数据不存在：" + type.getName() + "(" + pk + ")");
        }
        JSONObject cs = meta.getJSONObject("controls");
        if (cs != null) {
            cs.keySet().forEach(key -> controls.put(key, control(key, cs.getString(key))));
        }
        JSONArray classes = meta.getJSONArray("plugins");
        for (int i = 0; classes != null && i < classes.size(); i++) {
            try {
                AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(classes.getString(i)).getDeclaredConstructor().newInstance();
                plugin.setView(this);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new KDBizException("表单插件加载失败：" + classes.getString(i) + "，" + e);
            }
        }
    }

    private static String formId(FormShowParameter p) {
        return p instanceof ListShowParameter ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
    }

    private Control control(String key, String controlType) {
        for (String pkg : new String[] { "kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.ext.form.control." }) {
            try {
                Control c = (Control) Class.forName(pkg + controlType).getDeclaredConstructor().newInstance();
                c.setKey(key);
                c.setView(this);
                return c;
            } catch (ReflectiveOperationException e) {
                // another package
            }
        }
        throw new KDBizException("未知的控件类型：" + controlType);
    }

    private FormView open() {
        EventObject e = new EventObject(this);
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(e));
        plugins.forEach(p -> p.beforeBindData(e));
        if (param instanceof ListShowParameter) {
            listRows();
        }
        plugins.forEach(p -> p.afterBindData(e));
        return this;
    }

    private void listRows() {
        rows.clear();
        selected.clear();
        for (DynamicObject o : Orm.load(type, ((ListShowParameter) param).getListFilterParameter().getQFilters().toArray(new QFilter[0]), "id")) {
            rows.add(o);
        }
        StringBuilder sb = new StringBuilder("列表 " + type.getName() + "：" + rows.size() + " 行");
        for (int i = 0; i < rows.size(); i++) {
            Map<String, Object> values = new LinkedHashMap<>();
            for (IDataEntityProperty ip : type.getProperties()) {
                DynamicProperty p = (DynamicProperty) ip;
                Object v = rows.get(i).getDataStorage().get(p.getName());
                if (v != null && p.getItemType() == null && !"largetext".equals(p.getType()) && values.size() < 5) {
                    values.put(p.getName(), v);
                }
            }
            sb.append("\n    [").append(i).append("] ").append(JSON.toJSONStringWithDateFormat(values, "yyyy-MM-dd HH:mm:ss"));
        }
        record("list", sb.toString());
    }

    /** Records what the form shows; a key replaces what this form showed under it since the last take. */
    public void record(Object key, String text) {
        key = key == null ? new Object() : Arrays.asList(this, key);
        log.remove(key);
        log.put(key, text);
    }

    /** What the form and its children showed since the last call. */
    public List<String> takeLog() {
        List<String> list = new ArrayList<>(log.values());
        log.clear();
        return list;
    }

    /** The form a person now acts on: the open child of this form, if any, else this form. */
    public FormView current() {
        return child != null ? child.current() : this;
    }

    public boolean isClosed() {
        return closed;
    }

    public Object getReturnData() {
        return returnData;
    }

    public void click(String key) {
        Control c = controls.get(key);
        if (c == null) {
            throw new KDBizException("没有控件：" + key);
        }
        for (AbstractFormPlugin p : new ArrayList<>(c.getClickListeners())) {
            p.click(new EventObject(c));
        }
    }

    /** Chooses rows of an entry grid, or of the list when the key is no control of a list. */
    public void rowClick(String key, int[] rowIndexes) {
        if (param instanceof ListShowParameter && !controls.containsKey(key)) {
            selected.clear();
            for (int i : rowIndexes) {
                DynamicObject o = rows.get(i);
                selected.add(new ListSelectedRow(o.getPkValue(), type.getProperty("number") == null ? null : o.getString("number")));
            }
            record("selected", "选中 " + JSON.toJSONString(selected.getPrimaryKeyValues()));
        } else {
            ((EntryGrid) getControl(key)).selectRows(rowIndexes);
        }
    }

    public void treeClick(String nodeId) {
        trees().forEach(t -> t.click(nodeId));
    }

    public void treeExpand(String nodeId) {
        trees().forEach(t -> t.query(nodeId));
    }

    private List<TreeView> trees() {
        List<TreeView> list = new ArrayList<>();
        controls.values().stream().filter(c -> c instanceof TreeView).forEach(c -> list.add((TreeView) c));
        return list;
    }

    public void addRow(String entryKey, Map<String, Object> values) {
        DynamicObject row = getEntryEntity(entryKey).addNew();
        values.forEach(row::set);
        updateView(entryKey);
    }

    public void deleteRow(String entryKey, int... rows) {
        BeforeDeleteRowEventArgs e = new BeforeDeleteRowEventArgs(rows);
        plugins.forEach(p -> p.beforeDeleteRow(e));
        if (!e.isCancel()) {
            Arrays.stream(rows).boxed().sorted(Comparator.reverseOrder()).forEach(r -> getEntryEntity(entryKey).remove((int) r));
            updateView(entryKey);
        }
    }

    public void customEvent(String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(this, eventName, eventArgs);
        plugins.forEach(p -> p.customEvent(e));
    }

    public void confirm(String callBackId, MessageBoxResult result) {
        Object[] c = take("confirm:" + callBackId);
        ((ConfirmCallBackListener) c[0]).getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result, (String) c[1]));
    }

    /** A child form opened with this action id closed, returning the data. */
    public void childClosed(String actionId, Object returned) {
        ((CloseCallBack) take("child:" + actionId)[0]).getPlugin().closedCallBack(new ClosedCallBackEvent(this, actionId, returned));
    }

    private Object[] take(String key) {
        Object[] c = pending.remove(key);
        if (c == null) {
            throw new KDBizException("没有等待中的回调：" + key);
        }
        return c;
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selected;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return param;
    }

    @Override
    public IDataModel getModel() {
        return this;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IPageCache getPageCache() {
        return this;
    }

    /**
     * Notifications, messages and confirms are only written to the record in this stub, unlike the
     * platform, which shows them to the person on the client.
     */
    @Override
    public void showTipNotification(String msg) {
        record(null, "提示：" + msg);
    }

    /**
     * The delay is ignored in this stub; the platform uses it as the time the tip stays shown.
     */
    @Override
    public void showTipNotification(String msg, Integer delay) {
        showTipNotification(msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        record(null, "错误提示：" + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record(null, "成功：" + msg);
    }

    @Override
    public void showMessage(String msg) {
        record(null, "消息：" + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, null, options, ConfirmTypes.Default, listener, null, null);
    }

    /**
     * The detail is only appended to the recorded text; the confirm type and button names are
     * ignored in this stub, unlike the platform, which uses them for the box's kind and button
     * captions.
     */
    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        pending.put("confirm:" + listener.getCallBackId(), new Object[] { listener, customValue });
        record(null, "确认[" + listener.getCallBackId() + "] " + options + "：" + msg + (detail == null ? "" : "\n" + detail));
    }

    @Override
    public void returnDataToParent(Object returned) {
        returnData = returned;
        record("return", "返回：" + JSON.toJSONString(returned, SerializerFeature.WriteMapNullValue));
    }

    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        plugins.forEach(p -> p.beforeClosed(e));
        closed = true;
        record(null, "关闭 " + type.getName());
        CloseCallBack cb = param.getCloseCallBack();
        if (parent != null) {
            parent.child = null;
            if (cb != null && parent.pending.containsKey("child:" + cb.getActionId())) {
                parent.childClosed(cb.getActionId(), returnData);
            }
        }
    }

    /**
     * Only a key naming an entry property records anything in this stub; for any other key nothing
     * happens, unlike the platform, which refreshes that control on the client.
     */
    @Override
    public void updateView(String key) {
        DynamicProperty p = type.getProperty(key);
        if (p != null && p.getItemType() != null) {
            StringBuilder sb = new StringBuilder(key + "：" + getEntryEntity(key).size() + " 行");
            int i = 0;
            for (DynamicObject row : getEntryEntity(key)) {
                sb.append("\n    [").append(i++).append("] ").append(JSON.toJSONString(row.getDataStorage()));
            }
            record(key, sb.toString());
        }
    }

    /**
     * Visibility is only recorded in this stub; the controls themselves are not changed, unlike
     * the platform, which shows or hides them on the client.
     */
    @Override
    public void setVisible(Boolean visible, String... keys) {
        record(null, (visible ? "显示：" : "隐藏：") + String.join(",", keys));
    }

    @Override
    public void setStatus(OperationStatus status) {
        param.setStatus(status);
        record("status", "状态：" + status);
    }

    @Override
    public void showForm(FormShowParameter p) {
        CloseCallBack cb = p.getCloseCallBack();
        ListShowParameter lp = p instanceof ListShowParameter ? (ListShowParameter) p : null;
        String filters = lp == null ? "" : (lp.isLookUp() ? (lp.isMultiSelect() ? " F7多选" : " F7单选") : "") + " 条件 " + lp.getListFilterParameter().getQFilters();
        record(null, "打开" + (p instanceof ListShowParameter ? "列表 " : "表单 ") + formId(p) + (p.getCaption() == null ? "" : "《" + p.getCaption() + "》")
                + " " + p.getStatus() + filters + (p.getCustomParams().isEmpty() ? "" : " 参数 " + JSON.toJSONString(p.getCustomParams()))
                + (cb == null ? "" : " 回调 " + cb.getActionId()));
        if (cb != null) {
            pending.put("child:" + cb.getActionId(), new Object[] { cb });
        }
        if (EntityMetadataCache.find(formId(p)) != null) {
            child = new FormView(p, this);
            child.open();
        }
    }

    /** Runs an operation of the metadata: beforeDoOperation, the entity operation (none for type donothing), afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operateKey) {
        JSONObject ops = meta.getJSONObject("operations");
        JSONObject op = ops == null ? null : ops.getJSONObject(operateKey);
        if (op == null) {
            throw new KDBizException("表单" + type.getName() + "没有操作：" + operateKey);
        }
        String opType = op.getString("type") == null ? operateKey : op.getString("type");
        AbstractOperate source = "save".equals(opType) ? new Save() : new FormOperate();
        source.setOperateKey(operateKey);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(source);
        plugins.forEach(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            record(null, "操作 " + operateKey + " 已取消");
            return null;
        }
        OperationResult result = null;
        if ("refresh".equals(opType)) {
            listRows();
        } else if (!"donothing".equals(opType)) {
            result = param instanceof ListShowParameter
                    ? OperationServiceHelper.executeOperate(operateKey, type.getName(), selected.getPrimaryKeyValues())
                    : OperationServiceHelper.executeOperate(operateKey, type.getName(), new DynamicObject[] { data });
            StringBuilder sb = new StringBuilder("操作 " + operateKey + (result.isSuccess() ? " 成功" : " 失败"));
            sb.append(result.getMessage() == null ? "" : "：" + result.getMessage());
            for (OperateErrorInfo info : result.getAllErrorInfo()) {
                sb.append("\n    ").append(info.getMessage());
            }
            record(null, sb.toString());
            if (param instanceof ListShowParameter) {
                listRows();
            }
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(source, operateKey, result);
        plugins.forEach(p -> p.afterDoOperation(after));
        return result;
    }

    /**
     * The URL is only recorded in this stub; the platform makes the client download it.
     */
    @Override
    public void download(String url) {
        record(null, "下载：" + url);
    }

    @Override
    public Object getValue(String name) {
        return data.get(name);
    }

    @Override
    public void setValue(String name, Object value) {
        Object old = data.get(name);
        data.set(name, value);
        Object now = data.get(name);
        dataChanged = true;
        record("field:" + name, name + " = " + now);
        if (!Objects.equals(old, now)) {
            PropertyChangedArgs e = new PropertyChangedArgs(type.getProperty(name), new ChangeData[] { new ChangeData(now) });
            new ArrayList<>(plugins).forEach(p -> p.propertyChanged(e));
        }
    }

    /**
     * The argument is ignored in this stub: the same record, entries included, comes back either
     * way.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntries) {
        return data;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        return type.getProperty(name);
    }

    @Override
    public String get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, String value) {
        cache.put(key, value);
    }

    @Override
    public void put(Map<String, String> values) {
        cache.putAll(values);
    }

    @Override
    public Map<String, String> getAll() {
        return cache;
    }
}
