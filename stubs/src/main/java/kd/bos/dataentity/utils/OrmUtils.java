// Stand-in for the platform's OrmUtils: deep copies of data entities and the entity type of a class.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class OrmUtils {

	/** A copy of a DynamicObject with copies of its entry rows; referenced records are shared. */
	public static Object clone(Object dataEntity, boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
		DynamicObject source = (DynamicObject) dataEntity;
		DynamicObject copy = new DynamicObject(source.getDataEntityType());
		for (IDataEntityProperty property : source.getDataEntityType().getProperties()) {
			Object value = source.get(property.getName());
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = new DynamicObjectCollection(
						((DynamicObjectCollection) value).getDynamicObjectType(), copy);
				((DynamicObjectCollection) value).forEach(row -> rows.add((DynamicObject) clone(row, onlyDbProperty,
						clearPrimaryKeyValue)));
				copy.set(property.getName(), rows);
			} else if (value != null) {
				copy.set(property.getName(), value);
			}
		}
		IDataEntityProperty pk = source.getDataEntityType().getPrimaryKey();
		if (clearPrimaryKeyValue && pk != null) {
			copy.set(pk.getName(), null);
		}
		return copy;
	}

	public static IDataEntityType getDataEntityType(Class<?> type) {
		return new DynamicObjectType(type.getName());
	}
}
