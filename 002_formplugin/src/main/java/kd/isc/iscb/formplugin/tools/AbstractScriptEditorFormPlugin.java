/*
 * Backs a script editor form that feeds the "editor" custom control and collects the edited script
 * back from it. Before binding, it packs keywords, completion tips, size, editability and the
 * initial script into one map for the control, and caches the "env" show parameter. A
 * "get_script_data" operation sends the control a command; the control answers with a
 * "return_script_data" event carrying the encoded script. The script is then decoded and passed to
 * handleScript, either directly or after a size check that may ask the user to confirm. Keywords
 * and tips come from classpath scripts that readResource evaluates with an "env" variable.
 */
package kd.isc.iscb.formplugin.tools;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.SplitContainer;
import kd.bos.form.control.SplitDirection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.formplugin.util.ScriptCommonUtil;
import kd.isc.iscb.platform.core.debug.ScriptDebugCoordinator;
import kd.isc.iscb.platform.core.util.FileUtil;
import kd.isc.iscb.util.db.DbUtil;
import kd.isc.iscb.util.dt.D;
import kd.isc.iscb.util.misc.NetUtil;
import kd.isc.iscb.util.script.Script;
import kd.isc.iscb.util.script.encoding.PseudoBase64;
import kd.isc.iscb.util.script.feature.tool.string.IsQname;

/**
 * 脚本编辑器
 *
 */
public abstract class AbstractScriptEditorFormPlugin extends AbstractFormPlugin {

    /**
     * 处理脚本
     *
     * @param script 脚本
     */
    protected void handleScript(String script) {
        // Default handling only displays the script in a message; subclasses override this to use
        // the returned script.
        FormOpener.showMessage(this, "脚本", script);
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // If the form has no "editor" control, no data is sent, but env is still cached and the
        // pane may still be hidden.
        CustomControl editor = (CustomControl) this.getControl("editor");
        if (editor != null) {
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("keywords", getKeywords());
            data.put("all_keys", getAllKeywords());
            data.put("tips", getTips());
            data.put("editable", getEditable());
            data.put("height", getHeight());
            data.put("width", getWidth());
            data.put("script", getScript());
            editor.setData(data);
        }

        Object env = getView().getFormShowParameter().getCustomParam("env");
        // Cached so that customEvent, handled in a later event, can choose between handling the
        // script directly and checking its size.
        this.getView().getPageCache().put("env", D.s(env));
        // set the script editor cant edit
        if (!getEditable()) {
            // The control key "srcriptpane" must match the form layout as written; its right panel
            // is hidden only when the editor is read-only.
            SplitContainer splitContainer = (SplitContainer) this.getControl("srcriptpane");
            if (splitContainer != null) {
                splitContainer.hidePanel(SplitDirection.right, true);
            }
        }
    }

    private static Map<String, Object> getAllKeywords() {
        // Both maps start as fresh mutable defaults, so a missing resource still yields a map that
        // can be extended.
        Map<String, Object> all = readResource("iscb/script/global/all_keys.js", new HashMap<String, Object>(16));
        Map<String, Object> keys = readResource("iscb/script/global/keys.js", new HashMap<String, Object>(16));
        // Names from keys.js are added with an empty value, so all_keys covers both resources even
        // when all_keys.js lacks them.
        for (String key : keys.keySet()) {
            all.put(key, "");
        }
        return all;
    }

    private Map<String, Object> getKeywords() {
        Map<String, String> def = new HashMap<String, String>(4);
        def.put("type", "def");
        def.put("style", "def");
        Map<String, Object> keys = readResource("iscb/script/global/keys.js", new HashMap<String, Object>(16));
        // Only context variables that IsQname accepts become keywords, all sharing the same "def"
        // type/style map; other names are silently skipped.
        for (String var : getContextVariables()) {
            if (IsQname.valid(var)) {
                keys.put(var, def);
            }
        }
        return keys;
    }

    private Collection<String> getContextVariables() {
        Collection<String> vars = (Collection<String>) getView().getFormShowParameter().getCustomParam("context_variables");
        // The custom parameter is cast unchecked; when it is absent, an empty set means no extra
        // keywords.
        return vars != null ? vars : Collections.<String>emptySet();
    }

    private List<Map<String, Object>> getTips() {
        // The order fixes the order the control receives: environment tips, then caller-supplied
        // dynamic tips, then common and global tips.
        List<Map<String, Object>> tips = new ArrayList<Map<String, Object>>(256);
        tips.addAll(readEnvTips());
        tips.addAll(getDynamicTips());
        tips.addAll(readResource("iscb/script/isc/common.js", Collections.<Map<String, Object>>emptyList()));
        tips.addAll(readResource("iscb/script/global/tips.js", Collections.<Map<String, Object>>emptyList()));
        return tips;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String opKey = e.getOperateKey();
        // get script data from editor
        if ("get_script_data".equals(opKey)) {
            Map<String, Object> data = new HashMap<String, Object>(2);
            data.put("cmd", "get_script_data");
            // A new random UUID on each call means consecutive requests never send identical data
            // to the control.
            data.put("id", UUID.randomUUID().toString());
            ((CustomControl) getControl("editor")).setData(data);
        }
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        super.customEvent(e);

        String event = e.getEventName();

        if ("return_script_data".equals(event)) {
            String encoded = e.getEventArgs();
            // The event argument is the script as encoded by the control, so it must be decoded
            // with the matching PseudoBase64 scheme.
            String script = PseudoBase64.decode(encoded);
            String env = getView().getPageCache().get("env");
            // A null cached env skips the size check entirely.
            if (null == env) {
                this.handleScript(script);
            } else {
                checkScriptSizeAndTips(script, env);
            }
        }
    }

    private void checkScriptSizeAndTips(String script, String env) {
        if (ScriptCommonUtil.scriptSizeLessThanThreshold(script)) {
            this.handleScript(script);
        } else {
            String warn = ScriptCommonUtil.getScriptContentWarn(env);
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("checkScriptOk", this);
            // The script rides along as the confirm's custom value, so confirmCallBack can
            // retrieve it without other state.
            getView().showConfirm(warn, null, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks, null, script);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        // Answering No, or a confirm with another callback id, drops the script without handling
        // it.
        if (evt.getResult() == MessageBoxResult.Yes && "checkScriptOk".equals(evt.getCallBackId())) {
            this.handleScript(evt.getCustomVaule());
        }
    }

    protected int getHeight() {
        return 520;
    }

    protected int getWidth() {
        return 1100;
    }

    private String getScript() {
        String script = D.s(getView().getFormShowParameter().getCustomParam("script"));
        // An absent "script" parameter opens the editor with empty text instead of null.
        return script == null ? "" : script;
    }

    private boolean getEditable() {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();

        // Checks run in order: a true "view" flag or a "VIEW" bill status forces read-only before
        // the "editable" parameter is consulted, which defaults to editable when absent.
        if ((params.get("view") != null) && (boolean) params.get("view")) {
            return false;
        }

        if ("VIEW".equals(D.s(params.get("billStatus")))) {
            return false;
        }

        Object editable = getView().getFormShowParameter().getCustomParam("editable");
        return editable == null ? true : D.x(editable);
    }

    private List<Map<String, Object>> getDynamicTips() {
        List<Map<String, Object>> tips =
            (List<Map<String, Object>>) getView().getFormShowParameter().getCustomParam("dynamic_tips");
        return tips != null ? tips : Collections.<Map<String, Object>>emptyList();
    }

    private List<Map<String, Object>> readEnvTips() {
        String env = (String) getView().getFormShowParameter().getCustomParam("env");
        if (env == null) {
            // Falls back to "tool", the same env the two-argument readResource uses.
            env = "tool";
        }
        return readResource("iscb/script/isc/context.js", Collections.<Map<String, Object>>emptyList(), env);
    }

    /**
     * 读取资源内容，并返回eval的结果
     *
     * @param path 文件路径
     * @param defaultRes 默认的返回内容
     * @return 读取文件内容并返回eval的结果
     */
    public static <T> T readResource(String path, T defaultRes) {
        return readResource(path, defaultRes, "tool");
    }

    /**
     * 读取资源内容，并返回eval的结果
     *
     * @param path 文件路径
     * @param defaultRes 默认的返回内容
     * @param env 环境信息
     * @return 读取文件内容并返回eval的结果
     */
    public static <T> T readResource(String path, T defaultRes, String env) {
        // The path is checked before the class loader is asked for the resource.
        FileUtil.checkFilePath(path);
        InputStream in = ScriptDebugCoordinator.class.getClassLoader().getResourceAsStream(path);
        try {
            if (in == null) {
                // A missing resource returns the caller's default rather than failing.
                return defaultRes;
            }
            Map<String, Object> ctx = new HashMap<String, Object>(1);
            ctx.put("env", env);
            String js = NetUtil.readText(in);
            // The resource is compiled and evaluated with only "env" in its context; the cast is
            // unchecked, so a result of the wrong type fails at the caller, while a null result
            // falls back to the default.
            T t = (T) Script.compile(js).eval(ctx);
            return t != null ? t : defaultRes;
        } finally {
            // Runs on every path, including the early default return.
            DbUtil.close(in);
        }
    }

}
