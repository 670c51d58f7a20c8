// Stand-in for the platform's FilterRow: one row of a filter: a field, a compare operator and the values.
package kd.bos.entity.filter;

import java.util.List;

public class FilterRow {

	private final int rowIndex;
	private final FilterField filterField;
	private final CompareType compareType;
	private final List<String> value;

	public FilterRow(int rowIndex, FilterField filterField, CompareType compareType, List<String> value) {
		this.rowIndex = rowIndex;
		this.filterField = filterField;
		this.compareType = compareType;
		this.value = value;
	}

	public int getRowIndex() {
		return rowIndex;
	}

	public FilterField getFilterField() {
		return filterField;
	}

	public CompareType getCompareType() {
		return compareType;
	}

	public List<String> getValue() {
		return value;
	}
}
