// Stand-in of the host platform's API: the design-time metadata of a control: its key and caption.
package kd.bos.metadata.form;

public class ControlAp {

    private String key;
    private String name;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
