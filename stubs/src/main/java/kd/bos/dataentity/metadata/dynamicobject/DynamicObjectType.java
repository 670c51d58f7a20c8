// Stand-in for the platform's DynamicObjectType: a named entity type holding its properties.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

	private final String name;
	private IDataEntityType parent;
	private IDataEntityProperty primaryKey;
	private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

	public DynamicObjectType(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public IDataEntityType getParent() {
		return parent;
	}

	public void setParent(IDataEntityType parent) {
		this.parent = parent;
	}

	@Override
	public DataEntityPropertyCollection getProperties() {
		return properties;
	}

	@Override
	public IDataEntityProperty getPrimaryKey() {
		return primaryKey;
	}

	public IDataEntityProperty getProperty(String name) {
		return properties.get(name);
	}

	/** Host setup: adds a property to this type; the first one marked as key becomes the primary key. */
	public <T extends DynamicProperty> T registerProperty(T property, boolean primaryKey) {
		property.setParent(this);
		properties.add(property);
		if (primaryKey) {
			this.primaryKey = property;
		}
		return property;
	}
}
