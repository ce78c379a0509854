package kd.isc.iscb.platform.core.cache;

/**
 * The cached schemas (service flows and the like) of the current account.
 */
public class CacheableObjectManager {
    public static void clearCache() {
        throw new UnsupportedOperationException("[flows]");
    }
}
