// Stand-in of the host platform's API: a code editor box.
package kd.bos.form.control;

public class CodeEdit extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        show(text);
    }
}
