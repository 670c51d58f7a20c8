// Stand-in for the platform's BillOperationStatus: the state of the bill a bill page shows.
package kd.bos.bill;

public enum BillOperationStatus {
	ADDNEW, EDIT, VIEW, SUBMIT, AUDIT;

	public int getValue() {
		return ordinal();
	}
}
