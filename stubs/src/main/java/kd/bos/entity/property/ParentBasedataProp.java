// Stand-in for the platform's ParentBasedataProp: a base-data record's parent, grouping a tree by itself.
package kd.bos.entity.property;

public class ParentBasedataProp extends GroupProp {

	public ParentBasedataProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}
}
