/*
 * Common accessors of the builders: id, title and free-form attributes.
 */
package kd.isc.iscb.util.flow.core;

public interface Builder {
    String getId();

    String getTitle();

    void setAttribute(String key, Object value);

    Object getAttribute(String key);
}
