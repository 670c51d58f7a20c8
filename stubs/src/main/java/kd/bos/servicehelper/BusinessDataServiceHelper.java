// Stand-in for the platform's BusinessDataServiceHelper: the in-memory store of data entities, entity number to
// key to data entity. Readers get copies, so only the operation service changes what is stored.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	private static final Map<String, Map<String, DynamicObject>> STORE = new ConcurrentHashMap<>();

	private static Map<String, DynamicObject> table(String entityNumber) {
		return STORE.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>());
	}

	private static DynamicObject copy(DynamicObject dataEntity) {
		DynamicObject copy = (DynamicObject) OrmUtils.clone(dataEntity, false, false);
		copy.getDataEntityState().setFromDatabase(true);
		return copy;
	}

	/** Stores a copy of the data entity under its key. */
	public static synchronized void store(DynamicObject dataEntity) {
		table(dataEntity.getDataEntityType().getName()).put(String.valueOf(dataEntity.getPkValue()), copy(dataEntity));
	}

	public static synchronized boolean remove(String entityNumber, Object pk) {
		return table(entityNumber).remove(String.valueOf(pk)) != null;
	}

	/** Copies of the stored data entities of an entity that match all the filters, in storing order. */
	public static synchronized List<DynamicObject> query(String entityNumber, QFilter[] filters) {
		List<DynamicObject> rows = new ArrayList<>();
		for (DynamicObject row : table(entityNumber).values()) {
			boolean matched = true;
			for (QFilter filter : filters == null ? new QFilter[0] : filters) {
				matched = matched && (filter == null || filter.match(row));
			}
			if (matched) {
				rows.add(copy(row));
			}
		}
		return rows;
	}

	public static synchronized DynamicObject loadSingle(Object pk, String entityNumber) {
		DynamicObject row = pk == null ? null : table(entityNumber).get(String.valueOf(pk));
		return row == null ? null : copy(row);
	}

	public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
		List<DynamicObject> rows = new ArrayList<>();
		for (Object pk : pks) {
			DynamicObject row = loadSingle(pk, type.getName());
			if (row != null) {
				rows.add(row);
			}
		}
		return rows.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entityNumber, String selectProperties, QFilter[] filters) {
		return query(entityNumber, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type.getName());
	}

	public static DynamicObject loadSingleFromCache(Object pk, String entityNumber) {
		return loadSingle(pk, entityNumber);
	}
}
