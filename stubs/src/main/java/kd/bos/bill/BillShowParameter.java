// Stand-in for the platform's BillShowParameter: the show parameter of a bill page, with the bill's key and state.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

	private Object pkId;
	private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

	public void setPkId(Object pkId) {
		this.pkId = pkId;
	}

	public BillOperationStatus getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(BillOperationStatus billStatus) {
		this.billStatus = billStatus;
	}
}
