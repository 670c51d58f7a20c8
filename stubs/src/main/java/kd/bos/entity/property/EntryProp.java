// Stand-in for the platform's EntryProp: a bill's entry, holding rows of its entry type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class EntryProp extends DynamicProperty implements ICollectionProperty {

	private final DynamicObjectType itemType;

	public EntryProp(String name, DynamicObjectType itemType) {
		super(name, DynamicObjectType.class);
		this.itemType = itemType;
	}

	@Override
	public DynamicObjectType getItemType() {
		return itemType;
	}

	public DynamicObjectType getDynamicCollectionItemPropertyType() {
		return itemType;
	}
}
