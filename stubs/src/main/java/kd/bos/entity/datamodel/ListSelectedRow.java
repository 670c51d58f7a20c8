// Stand-in for the platform's ListSelectedRow: a row selected in a list, with its key, bill number and number.
package kd.bos.entity.datamodel;

public class ListSelectedRow {

	private Object primaryKeyValue;
	private String billNo;
	private String number;

	public ListSelectedRow() {
	}

	public ListSelectedRow(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public Object getPrimaryKeyValue() {
		return primaryKeyValue;
	}

	public void setPrimaryKeyValue(Object primaryKeyValue) {
		this.primaryKeyValue = primaryKeyValue;
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}
}
