// Stand-in of the host platform's API: a local memory cache of one region and type.
package kd.bos.cache;

public class LocalMemoryCache {

    private final TimedMap map;
    private final int timeout;

    LocalMemoryCache(CacheConfigInfo info) {
        this.map = new TimedMap(info.getMaxMemSize());
        this.timeout = info.getTimeout();
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void put(String key, Object value) {
        map.put(key, value, timeout);
    }

    public void remove(String... keys) {
        for (String key : keys) {
            map.remove(key);
        }
    }

    public void clear() {
        map.clear();
    }
}
