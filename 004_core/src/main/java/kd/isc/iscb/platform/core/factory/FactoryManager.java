package kd.isc.iscb.platform.core.factory;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.misc.ReflectionUtil;
import kd.isc.iscb.util.misc.StringUtil;
import kd.isc.iscb.util.script.Script;

/**
 * The connection factories of the connection types, with their script extensions.
 */
public class FactoryManager {
    /**
     * One connection type: its number, factory class, config form and script extension.
     */
    public static class Item {
        private final String number;
        private final String factoryClass;
        private final String configForm;
        private final String scriptExtension;

        public Item(String number, String factoryClass, String configForm, String scriptExtension) {
            this.number = number;
            this.factoryClass = factoryClass;
            this.configForm = configForm;
            this.scriptExtension = scriptExtension;
        }

        /**
         * The factory with the script extension applied, or the Exception that creating it raised.
         */
        public Object getFactory() {
            try {
                Object factory = ReflectionUtil.getClass(factoryClass).getDeclaredConstructor().newInstance();
                if (!StringUtil.isEmpty(scriptExtension)) {
                    Map<String, Object> ctx = new HashMap<String, Object>();
                    ctx.put("factory", factory);
                    ctx.put("number", number);
                    ctx.put("config_form", configForm);
                    Script.compile(scriptExtension).eval(ctx);
                }
                return factory;
            } catch (Exception e) {
                return e;
            }
        }
    }
}
