// Stand-in for the platform's OrgRelationItem: one organisation an org field follows.
package kd.bos.entity.property.org;

public class OrgRelationItem {

	private final OrgRelationItemOrg org;

	public OrgRelationItem(OrgRelationItemOrg org) {
		this.org = org;
	}

	public OrgRelationItemOrg getOrg() {
		return org;
	}
}
