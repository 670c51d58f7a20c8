// Stand-in for the platform's BillEntityType: a bill's header type with its number and status fields.
package kd.bos.entity;

import kd.bos.entity.property.MainOrgProp;

public class BillEntityType extends MainEntityType {

	private String billNo;
	private String billStatus;

	public BillEntityType(String name) {
		super(name);
	}

	public String getBillNo() {
		return billNo;
	}

	public void setBillNo(String billNo) {
		this.billNo = billNo;
	}

	public String getBillStatus() {
		return billStatus;
	}

	public void setBillStatus(String billStatus) {
		this.billStatus = billStatus;
	}

	public String getBillKeyField() {
		return null;
	}

	public String getBillType() {
		return null;
	}

	public MainOrgProp getMainOrgProperty() {
		return getMainOrg() == null ? null : (MainOrgProp) getProperty(getMainOrg());
	}
}
