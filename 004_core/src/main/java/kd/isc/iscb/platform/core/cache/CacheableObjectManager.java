package kd.isc.iscb.platform.core.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import kd.bos.context.RequestContext;

/**
 * The cached schemas (service flows and the like) of the current account.
 */
public class CacheableObjectManager {
    private static final Map<String, Object> cache = new ConcurrentHashMap<String, Object>();

    /**
     * The cached object of the key, loaded when missing; a null load is not cached.
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(String key, Supplier<T> loader) {
        // Keys start with the account id, so accounts never share entries; clearCache relies on
        // this prefix.
        String k = RequestContext.get().getAccountId() + "/" + key;
        T value = (T) cache.get(k);
        // A null load is not stored, so a missing record is looked up again on every call.
        if (value == null) {
            value = loader.get();
            if (value != null) {
                cache.put(k, value);
            }
        }
        return value;
    }

    public static void clearCache() {
        String prefix = RequestContext.get().getAccountId() + "/";
        // Only the current account's entries are removed.
        cache.keySet().removeIf(k -> k.startsWith(prefix));
    }
}
