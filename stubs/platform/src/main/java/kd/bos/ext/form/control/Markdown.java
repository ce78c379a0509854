// Stand-in of the host platform's API: a markdown text box.
package kd.bos.ext.form.control;

import kd.bos.form.control.Control;

public class Markdown extends Control {

    private String text;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
        show(text);
    }
}
