// Stand-in for the platform: status a bill form opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW, EDIT, ADDNEW, AUDIT, SUBMIT
}
