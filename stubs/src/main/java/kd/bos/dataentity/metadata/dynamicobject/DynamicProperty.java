// Stand-in for the platform's DynamicProperty: a named property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public class DynamicProperty implements IDataEntityProperty {

	private final String name;
	private final Class<?> propertyType;
	private IDataEntityType parent;
	private Object defaultValue;

	public DynamicProperty(String name, Class<?> propertyType) {
		this.name = name;
		this.propertyType = propertyType;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getAlias() {
		// Here the alias is always "f" plus the name, whereas the platform's property returns the
		// alias set in its metadata.
		return "f" + name;
	}

	@Override
	public LocaleString getDisplayName() {
		return new LocaleString(name);
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public Class<?> getPropertyType() {
		return propertyType;
	}

	@Override
	public Object getValue(Object dataEntity) {
		return ((DynamicObject) dataEntity).get(name);
	}

	@Override
	public Object getValueFast(Object dataEntity) {
		return getValue(dataEntity);
	}

	public void setValue(Object dataEntity, Object value) {
		((DynamicObject) dataEntity).set(name, value);
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
	}

	public boolean isDbIgnore() {
		return false;
	}
}
