/*
 * Read-only view of a flow element: its id, title and attributes.
 */
package kd.isc.iscb.util.flow.core;

public interface ProcessElement {
    String getId();

    String getTitle();

    Object getAttribute(String key);
}
