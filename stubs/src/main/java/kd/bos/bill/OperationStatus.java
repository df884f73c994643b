// Stand-in of the platform: how a form is opened (new, edit or view).
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
