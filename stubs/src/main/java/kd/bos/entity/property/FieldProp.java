// Stand-in for the platform's FieldProp: a field of an entity, with its default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class FieldProp extends DynamicProperty implements ISimpleProperty {

	public FieldProp(String name, Class<?> propertyType) {
		super(name, propertyType);
	}

	public Object getDefValue() {
		return getDefaultValue();
	}
}
