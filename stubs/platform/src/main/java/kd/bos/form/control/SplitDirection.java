// Stand-in of the host platform's API: a side of a split container.
package kd.bos.form.control;

public enum SplitDirection {
    right
}
