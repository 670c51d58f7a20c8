// Stand-in for the platform's GroupProp: the group field of a base-data tree list.
package kd.bos.entity.property;

public class GroupProp extends BasedataProp {

	public GroupProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
