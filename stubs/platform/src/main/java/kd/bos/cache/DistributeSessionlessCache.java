// Stand-in of the host platform's API: the shared cache of a region, held in memory (one server).
package kd.bos.cache;

public class DistributeSessionlessCache {

    private final TimedMap map = new TimedMap(0);

    public String get(String key) {
        return (String) map.get(key);
    }

    public void put(String key, String value, int timeoutSeconds) {
        map.put(key, value, timeoutSeconds);
    }

    public void remove(String key) {
        map.remove(key);
    }
}
