/*
 * Reuses the equals lookup with the comparisons reversed. The script uses "!=" or "not in", and no
 * ids give self-equality. Variable filters also match rows of the current type where a path prefix
 * is absent.
 */
package kd.bos.entity.filter.constants;

import java.util.List;

import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.orm.query.QFilter;

public class ItemClassNotEqualsAnalysis extends ItemClassEqualsAnalysis {

	@Override
	protected String getQCP() {
		return "=";
	}

	@Override
	protected String getQCP(List<Object> itemIds) {
		if (itemIds.isEmpty()) {
			return "=";
		} else {
			if (itemIds.size() == 1) {
				return "!=";
			}
			return "not in";
		}
	}

	/**
	 * 对字段路径中每个以点分隔的前缀，追加“该前缀不存在且为当前类型”的或条件
	 */
	@Override
	QFilter decorateFilter(String fieldName, QFilter qFilter, ItemClassTypeProp itemTypeProp) {
		// For "a.b.c", the loop adds an OR branch for "a" and one for "a.b", never for the full
		// path.
		int currentDot = fieldName.indexOf(".");

		QFilter itemTypeFilter = getItemTypeFilter(itemTypeProp);

		while (currentDot != -1) {
			String left = fieldName.substring(0, currentDot);
			qFilter.or(QFilter.notExists(left).and(itemTypeFilter));
			currentDot = fieldName.indexOf(".", currentDot + 1);
		}
		return qFilter;
	}

}
