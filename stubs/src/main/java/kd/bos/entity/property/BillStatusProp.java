// Stand-in for the platform's BillStatusProp: a bill's status field (A saved, B submitted, C audited).
package kd.bos.entity.property;

public class BillStatusProp extends FieldProp {

	public BillStatusProp(String name) {
		super(name, String.class);
		setDefaultValue("A");
	}

	/** The status items carry no operator or date fields here. */
	public StatusItemPro getStatusItem(String status) {
		return null;
	}

	/** The fields a status sets beside itself: who set it and when. */
	public static class StatusItemPro {

		public String getOperationerKey() {
			return null;
		}

		public String getOperationDateKey() {
			return null;
		}
	}
}
