// Stand-in for the platform: show parameter of a base-data form (a bill show parameter).
package kd.bos.base;

import kd.bos.bill.BillShowParameter;

public class BaseShowParameter extends BillShowParameter {
}
