// Stand-in of the host platform's API: an operation of a form that is not a save.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
