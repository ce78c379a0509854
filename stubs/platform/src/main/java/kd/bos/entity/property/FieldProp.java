// Stand-in of the host platform's API: a field of an entity as designed: name, caption.
package kd.bos.entity.property;

public class FieldProp {

    private String name;
    private String displayName;

    public void setName(String name) {
        this.name = name;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
