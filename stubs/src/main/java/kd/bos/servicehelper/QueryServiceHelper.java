// Stand-in for the platform's QueryServiceHelper: queries over the in-memory store.
package kd.bos.servicehelper;

import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

	public static boolean exists(String entityNumber, Object pk) {
		return BusinessDataServiceHelper.loadSingle(pk, entityNumber) != null;
	}

	/**
	 * Ignores orderBys, giving storing order; the platform sorts by it.
	 */
	public static List<Object> queryPrimaryKeys(String entityNumber, QFilter[] filters, String orderBys, int top) {
		return BusinessDataServiceHelper.query(entityNumber, filters).stream().limit(top)
				.map(DynamicObject::getPkValue).collect(Collectors.toList());
	}

	public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters,
			String orderBys) {
		return queryDataSet(algoKey, entityNumber, selectFields, filters, orderBys, Integer.MAX_VALUE);
	}

	/** The rows' fields are read on demand, so any selected field path can be read from a row. */
	public static DataSet queryDataSet(String algoKey, String entityNumber, String selectFields, QFilter[] filters,
			String orderBys, int top) {
		// orderBys is ignored, so rows come in storing order; the platform sorts by it.
		List<DynamicObject> rows = BusinessDataServiceHelper.query(entityNumber, filters);
		Iterator<DynamicObject> iterator = rows.stream().limit(top).iterator();
		return new DataSet() {

			@Override
			public boolean hasNext() {
				return iterator.hasNext();
			}

			@Override
			public Row next() {
				return new Row(iterator.next());
			}

			@Override
			public boolean isEmpty() {
				return rows.isEmpty();
			}

			@Override
			public void close() {
				// nothing to release
			}
		};
	}
}
