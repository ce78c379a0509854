// Stand-in of the host platform's API: the in-memory store behind the caches (entries expire, the oldest used go first).
package kd.bos.cache;

import java.util.LinkedHashMap;
import java.util.Map;

class TimedMap {

    private final int maxSize;
    private final LinkedHashMap<String, Object[]> map = new LinkedHashMap<String, Object[]>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Object[]> eldest) {
            return maxSize > 0 && size() > maxSize;
        }
    };

    TimedMap(int maxSize) {
        this.maxSize = maxSize;
    }

    synchronized Object get(String key) {
        Object[] item = map.get(key);
        if (item == null) {
            return null;
        }
        if ((Long) item[1] < System.currentTimeMillis()) {
            map.remove(key);
            return null;
        }
        return item[0];
    }

    synchronized void put(String key, Object value, int timeoutSeconds) {
        long expire = timeoutSeconds > 0 ? System.currentTimeMillis() + timeoutSeconds * 1000L : Long.MAX_VALUE;
        map.put(key, new Object[] { value, expire });
    }

    synchronized void remove(String key) {
        map.remove(key);
    }

    synchronized void clear() {
        map.clear();
    }
}
