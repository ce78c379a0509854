// Stand-in of the host platform's API: an entity type (or an entry's row type) read from metadata/<number>.json; its alias is its table.
package kd.bos.dataentity.metadata.dynamicobject;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType {

    private final String name;
    private final String displayName;
    private final String alias;
    private final JSONObject metadata;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name, String displayName, String alias, JSONObject metadata) {
        this.name = name;
        this.displayName = displayName;
        this.alias = alias;
        this.metadata = metadata;
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** The table; null or empty for a form whose model stays in memory. */
    public String getAlias() {
        return alias;
    }

    /** The metadata JSON as written (controls, plugins, operations...). */
    public JSONObject getMetadata() {
        return metadata;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public void addProperty(DynamicProperty p) {
        properties.add(p);
    }
}
