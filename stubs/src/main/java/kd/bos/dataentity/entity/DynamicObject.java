// Stand-in for the platform's DynamicObject: values kept by property name for its DynamicObjectType.
package kd.bos.dataentity.entity;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

	private final DynamicObjectType type;
	private final Map<String, Object> values = new HashMap<>();
	private final DataEntityState state = new DataEntityState();

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DataEntityState getDataEntityState() {
		return state;
	}

	public Object getPkValue() {
		IDataEntityProperty pk = type.getPrimaryKey();
		return pk == null ? null : get(pk.getName());
	}

	public boolean containsProperty(String name) {
		return type.getProperties().containsKey(name);
	}

	/** An entry's rows are made on first reading. */
	public Object get(String name) {
		// An unknown property name gives null in this stub, whereas the platform's DynamicObject
		// throws for a property its type lacks.
		Object value = values.get(name);
		if (value == null) {
			IDataEntityProperty property = type.getProperties().get(name);
			if (property instanceof ICollectionProperty) {
				value = new DynamicObjectCollection(
						(DynamicObjectType) ((ICollectionProperty) property).getItemType(), this);
				values.put(name, value);
			}
		}
		return value;
	}

	public Object get(IDataEntityProperty property) {
		return get(property.getName());
	}

	public void set(String name, Object value) {
		values.put(name, value);
	}

	public void set(IDataEntityProperty property, Object value) {
		set(property.getName(), value);
	}

	public String getString(String name) {
		Object value = get(name);
		return value == null ? null : value.toString();
	}

	public long getLong(String name) {
		Object value = get(name);
		if (value instanceof DynamicObject) {
			value = ((DynamicObject) value).getPkValue();
		}
		return value == null || "".equals(value) ? 0L : Long.parseLong(value.toString());
	}

	public boolean getBoolean(String name) {
		Object value = get(name);
		return value != null && Boolean.parseBoolean(value.toString());
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		return (DynamicObjectCollection) get(name);
	}

	public void beginInit() {
		state.initializing++;
	}

	public void endInit() {
		state.initializing--;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
