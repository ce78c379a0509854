// Stand-in of the host platform's API: a button.
package kd.bos.form.control;

public class Button extends Control {
}
