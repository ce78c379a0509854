/*
 * Sends the edited script back to the form that opened the editor, then closes the editor.
 */
package kd.isc.iscb.formplugin.tools;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.misc.StringUtil;

/**
 * 脚本编辑器：把编辑好的脚本（remark为其摘要）返回给打开者
 */
public class ScriptEditorFormPlugin extends AbstractScriptEditorFormPlugin {

    @Override
    protected void handleScript(String script) {
        Map<String, Object> data = new HashMap<String, Object>(2);
        // The remark is cut to 255 characters, while script keeps the full text.
        data.put("remark", StringUtil.trim(script, 255));
        data.put("script", script);
        getView().returnDataToParent(data);
        getView().close();
    }
}
