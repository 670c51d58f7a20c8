// Stand-in for the platform's ORM: queries over the in-memory store.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {

	public static ORM create() {
		return new ORM();
	}

	/**
	 * Ignores selectFields, returning whole rows; the platform reads only those fields.
	 */
	public DynamicObjectCollection query(String entityNumber, String selectFields, QFilter[] filters) {
		DynamicObjectCollection rows = new DynamicObjectCollection(
				EntityMetadataCache.getDataEntityType(entityNumber), null);
		for (DynamicObject row : BusinessDataServiceHelper.query(entityNumber, filters)) {
			rows.add(row);
		}
		return rows;
	}
}
