// Stand-in for the platform's BusinessDataReader: reads stored data entities by key.
package kd.bos.data;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BusinessDataReader {

	public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
		Map<Object, DynamicObject> rows = new HashMap<>();
		for (Object pk : pks) {
			DynamicObject row = BusinessDataServiceHelper.loadSingle(pk, type.getName());
			if (row != null) {
				rows.put(pk, row);
			}
		}
		return rows;
	}
}
