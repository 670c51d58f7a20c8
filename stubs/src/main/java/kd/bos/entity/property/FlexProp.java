// Stand-in for the platform's FlexProp: a flexible-dimension field with its own data type.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FlexProp extends FieldProp {

	private final DynamicObjectType flexDataType;

	public FlexProp(String name, DynamicObjectType flexDataType) {
		super(name, Object.class);
		this.flexDataType = flexDataType;
	}

	public DynamicObjectType getFlexDataType() {
		return flexDataType;
	}
}
