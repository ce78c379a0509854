/*
 * Static helpers that form and list plugins use to open forms, lists and lookup lists and to show
 * messages. showForm and showF7 open modal windows whose close callback carries actionId back to
 * the given plugin. showF7 and showList both use list() to build a bos_list view over an entity
 * with filters.
 */
package kd.isc.iscb.formplugin.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.isc.iscb.util.misc.StringUtil;

/**
 * 打开表单、列表和F7，显示消息
 */
public class FormOpener {

    /**
     * 操作所处理的唯一一行数据的主键（操作未处理数据时取列表选中的唯一一行），否则为null
     */
    public static Object getSelectedId(AbstractListPlugin plugin, AfterDoOperationEventArgs args) {
        // Rows the operation succeeded on take priority; a null operation result or an empty id
        // list falls back to the list selection.
        List<Object> done = args.getOperationResult() == null ? null : args.getOperationResult().getSuccessPkIds();
        if (done != null && !done.isEmpty()) {
            // Two or more processed rows give null, even when the list has a single selected row.
            return done.size() == 1 ? done.get(0) : null;
        }
        ListSelectedRowCollection rows = plugin.getSelectedRows();
        // Example: one selected row yields its key; no rows or several rows yield null.
        return rows.size() == 1 ? rows.get(0).getPrimaryKeyValue() : null;
    }

    public static void showErrorMessage(IFormView view, Exception e) {
        view.showErrorNotification(StringUtil.getMessage(e));
    }

    public static void showMessage(AbstractFormPlugin plugin, String msg, String detail) {
        // A blank detail shows msg alone; otherwise the detail follows on a new line.
        plugin.getView().showMessage(StringUtil.isEmpty(detail) ? msg : msg + "\n" + detail);
    }

    /**
     * 以模态窗口打开表单，关闭时以actionId回调plugin
     */
    public static void showForm(AbstractFormPlugin plugin, String formId, String caption, Map<String, Object> params, String actionId) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        p.setCaption(caption);
        p.getOpenStyle().setShowType(ShowType.Modal);
        if (params != null) {
            // Null params leave the custom parameters as they are.
            p.setCustomParams(params);
        }
        p.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(p);
    }

    /**
     * 打开实体的F7选择列表，关闭时以actionId回调plugin，返回选中的行
     */
    public static void showF7(AbstractFormPlugin plugin, String entity, QFilter[] filters, String actionId, boolean multi) {
        ListShowParameter p = list(entity, filters);
        p.getOpenStyle().setShowType(ShowType.Modal);
        // Lookup mode makes the list hand its selected rows to the close callback.
        p.setLookUp(true);
        p.setMultiSelect(multi);
        p.setCloseCallBack(new CloseCallBack(plugin, actionId));
        plugin.getView().showForm(p);
    }

    public static void showList(AbstractListPlugin plugin, String entity, QFilter filter) {
        // Opens with the list's default style and no close callback, so nothing comes back to the
        // plugin.
        plugin.getView().showForm(list(entity, new QFilter[] { filter }));
    }

    private static ListShowParameter list(String entity, QFilter[] filters) {
        ListShowParameter p = new ListShowParameter();
        p.setFormId("bos_list");
        p.setBillFormId(entity);
        p.getListFilterParameter().getQFilters().addAll(Arrays.asList(filters));
        return p;
    }
}
