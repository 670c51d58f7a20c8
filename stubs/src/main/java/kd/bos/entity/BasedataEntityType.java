// Stand-in for the platform's BasedataEntityType: a base-data type with its number and name fields.
package kd.bos.entity;

public class BasedataEntityType extends BillEntityType {

	public BasedataEntityType(String name) {
		super(name);
	}

	public String getNumberProperty() {
		return "number";
	}

	public String getNameProperty() {
		return "name";
	}

	public String getMasteridPropName() {
		return null;
	}

	public int getMasteridType() {
		return 0;
	}
}
