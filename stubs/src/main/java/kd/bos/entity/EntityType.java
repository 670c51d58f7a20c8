// Stand-in for the platform's EntityType: an entity type of the business metadata (header, entry or sub-entry).
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityType extends DynamicObjectType {

	public EntityType(String name) {
		super(name);
	}
}
