// Stand-in for the platform's Row: one row of a query, its fields read from the stored data entity by path.
package kd.bos.algo;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class Row {

	private final DynamicObject dataEntity;

	public Row(DynamicObject dataEntity) {
		this.dataEntity = dataEntity;
	}

	public Object get(String field) {
		List<Object> values = QFilter.valuesAt(dataEntity, field);
		return values.isEmpty() ? null : values.get(0);
	}

	public Long getLong(String field) {
		Object value = get(field);
		return value == null ? null : Long.valueOf(value.toString());
	}
}
