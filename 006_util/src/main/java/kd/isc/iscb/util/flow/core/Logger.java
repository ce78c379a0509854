package kd.isc.iscb.util.flow.core;

public interface Logger {
    void log(Level level, String message);

    /**
     * Messages below the level set on a runtime are not written.
     */
    enum Level {
        /**
         * Ordered from least to most severe.
         */
        DEBUG,
        INFO,
        WARN,
        ERROR
    }
}
