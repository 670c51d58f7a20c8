// Stand-in for the platform's FilterObject: the rows of a filter.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterObject {

	private final List<FilterRow> filterRows = new ArrayList<>();

	public List<FilterRow> getFilterRows() {
		return filterRows;
	}
}
