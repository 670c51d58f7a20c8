// Stand-in for the platform's OrgRelationItemOrg: names the org field (by its key) that a relation follows.
package kd.bos.entity.property.org;

public class OrgRelationItemOrg {

	private final String number;

	public OrgRelationItemOrg(String number) {
		this.number = number;
	}

	public String getNumber() {
		return number;
	}
}
