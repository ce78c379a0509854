/*
 * Adds nothing to its base plugin; its nested Domain class holds a single string constant.
 */
package kd.isc.iscb.formplugin.dc;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 选择连接类型
 */
public class ConnectionTypeChooseFormPlugin extends AbstractFormPlugin {

    /**
     * 连接类型的领域
     */
    public static class Domain {
        public static final String L = "L";
    }
}
