// Stand-in for the platform's BillTypeProp: a bill's bill-type field.
package kd.bos.entity.property;

public class BillTypeProp extends BasedataProp {

	public BillTypeProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
