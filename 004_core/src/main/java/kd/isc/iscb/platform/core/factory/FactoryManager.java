package kd.isc.iscb.platform.core.factory;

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
            throw new UnsupportedOperationException("[forms]");
        }
    }
}
