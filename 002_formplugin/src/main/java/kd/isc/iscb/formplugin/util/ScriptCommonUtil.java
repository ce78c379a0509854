/*
 * Holds the script editor's form id and the size check that decides when to warn about a long
 * script.
 */
package kd.isc.iscb.formplugin.util;

/**
 * 脚本编辑器的公共方法
 */
public class ScriptCommonUtil {

    /** 脚本字符数的提醒阈值 */
    private static final int THRESHOLD = 10000;

    /**
     * 脚本编辑器的表单编码
     */
    public static String getEditor() {
        return "isc_script_editor";
    }

    public static boolean scriptSizeLessThanThreshold(String script) {
        // A null script passes; a script of exactly 10000 characters already fails.
        return script == null || script.length() < THRESHOLD;
    }

    public static String getScriptContentWarn(String env) {
        return "脚本（" + env + "）超过" + THRESHOLD + "个字符，过大的脚本会影响执行性能，是否继续？";
    }
}
