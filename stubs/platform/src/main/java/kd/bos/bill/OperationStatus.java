// Stand-in of the host platform's API: the status a form is shown in.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT
}
