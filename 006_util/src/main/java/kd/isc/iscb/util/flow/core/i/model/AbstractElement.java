/*
 * Base of the flow model elements: it holds an id that must be non-empty, a title that may be
 * null, and a mutable attribute map.
 */
package kd.isc.iscb.util.flow.core.i.model;

import java.util.HashMap;
import java.util.Map;

import kd.isc.iscb.util.flow.core.ProcessElement;

public abstract class AbstractElement implements ProcessElement {
    private final String id;
    private final String title;
    private final Map<String, Object> attributes = new HashMap<String, Object>();

    protected AbstractElement(String id, String title) {
        // A null or empty id fails here, and the title goes into the message, so a null title
        // prints as null.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("流程元素“" + title + "”的编码不能为空");
        }
        this.id = id;
        this.title = title;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /**
     * A null value removes the attribute.
     */
    public void setAttribute(String key, Object value) {
        if (value == null) {
            attributes.remove(key);
        } else {
            attributes.put(key, value);
        }
    }

    public Object getAttribute(String key) {
        return attributes.get(key);
    }

    /**
     * Title Approve and id n1 give Approve(n1); a TransitionImpl has a null title and prints as
     * null(id).
     */
    public String toString() {
        return title + "(" + id + ")";
    }
}
