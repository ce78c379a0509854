package kd.isc.iscb.util.data;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Copy-on-write map: reads use the current snapshot without locking, writes copy it under a lock.
 */
public class ReadLockFreeMap<K, V> extends AbstractMap<K, V> {
    /**
     * Never changed in place: each write publishes a new map, so a reader always sees one complete
     * snapshot.
     */
    private volatile Map<K, V> map = Collections.emptyMap();

    @Override
    public V get(Object key) {
        return map.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return map.containsKey(key);
    }

    @Override
    public int size() {
        return map.size();
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        // A view of a single snapshot: later writes do not affect iteration, and changes made
        // through the view are rejected.
        return Collections.unmodifiableMap(map).entrySet();
    }

    @Override
    public synchronized V put(K key, V value) {
        Map<K, V> copy = new HashMap<K, V>(map);
        V old = copy.put(key, value);
        map = copy;
        return old;
    }

    /**
     * Unlike Map.putIfAbsent, returns the value in the map after the call: the given one when the
     * key was absent, else the one already there.
     */
    @Override
    public synchronized V putIfAbsent(K key, V value) {
        // Runs under the same lock as the writers, so the check and the insert are atomic. A key
        // mapped to null counts as absent.
        V old = map.get(key);
        if (old != null)
            return old;
        put(key, value);
        return value;
    }

    @Override
    public synchronized void putAll(Map<? extends K, ? extends V> m) {
        Map<K, V> copy = new HashMap<K, V>(map);
        copy.putAll(m);
        map = copy;
    }

    @Override
    public synchronized V remove(Object key) {
        if (!map.containsKey(key))
            return null;
        Map<K, V> copy = new HashMap<K, V>(map);
        V old = copy.remove(key);
        map = copy;
        return old;
    }

    @Override
    public synchronized void clear() {
        // Reset to the shared empty map; the next put copies it into a new HashMap.
        map = Collections.emptyMap();
    }
}
