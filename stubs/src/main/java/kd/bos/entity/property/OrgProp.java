// Stand-in for the platform's OrgProp: a field referring to an organisation, with the org fields it follows.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.property.org.OrgRelationItem;

public class OrgProp extends BasedataProp {

	private final List<OrgRelationItem> orgRelation = new ArrayList<>();

	public OrgProp(String name, String baseEntityId) {
		super(name, baseEntityId);
	}

	public List<OrgRelationItem> getOrgRelation() {
		return orgRelation;
	}

	public String getNumberProp() {
		return "number";
	}

	public String getDisplayProp() {
		return "name";
	}
}
