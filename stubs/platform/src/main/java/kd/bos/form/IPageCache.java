// Stand-in of the host platform's API: the page cache of an open form (strings by key).
package kd.bos.form;

import java.util.Map;

public interface IPageCache {

    String get(String key);

    void put(String key, String value);

    void put(Map<String, String> values);

    Map<String, String> getAll();
}
