// Stand-in for the platform: status a plain form opens in.
package kd.bos.bill;

public enum OperationStatus {
    VIEW, EDIT, ADDNEW
}
