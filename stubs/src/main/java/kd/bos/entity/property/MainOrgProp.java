// Stand-in for the platform's MainOrgProp: the organisation field that owns a bill.
package kd.bos.entity.property;

public class MainOrgProp extends OrgProp {

	public MainOrgProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
