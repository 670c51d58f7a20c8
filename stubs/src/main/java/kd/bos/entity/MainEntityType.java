// Stand-in for the platform's MainEntityType: the header type of an entity, reaching the fields of its entries too.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.EntryProp;

public class MainEntityType extends EntityType {

	private String mainOrg;

	public MainEntityType(String name) {
		super(name);
	}

	@Override
	public DynamicProperty getProperty(String name) {
		return (DynamicProperty) super.getProperty(name);
	}

	/** The fields of the header, its entries and sub-entries, by key. */
	public Map<String, IDataEntityProperty> getAllFields() {
		Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
		collectFields(this, fields);
		return fields;
	}

	private static void collectFields(IDataEntityType type, Map<String, IDataEntityProperty> fields) {
		for (IDataEntityProperty property : type.getProperties()) {
			if (property instanceof EntryProp) {
				collectFields(((EntryProp) property).getItemType(), fields);
			} else {
				fields.put(property.getName(), property);
			}
		}
	}

	public IDataEntityProperty findProperty(String name) {
		IDataEntityProperty property = getAllFields().get(name);
		return property != null ? property : getProperties().get(name);
	}

	public IDataEntityProperty getModifyTimeProperty() {
		return null;
	}

	public String getMainOrg() {
		return mainOrg;
	}

	public void setMainOrg(String mainOrg) {
		this.mainOrg = mainOrg;
	}

	public MainEntityType getSubEntityType(List<String> properties) {
		// Returns this whole type unchanged, whereas the platform builds a type holding only the
		// listed properties.
		return this;
	}
}
