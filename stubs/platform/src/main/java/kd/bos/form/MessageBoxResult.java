// Stand-in of the host platform's API: the button a person chose in a message box.
package kd.bos.form;

public enum MessageBoxResult {
    Yes, No
}
