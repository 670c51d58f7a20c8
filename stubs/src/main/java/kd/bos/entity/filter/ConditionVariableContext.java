// Stand-in for the platform's ConditionVariableContext: a filter row being turned into conditions, and the conditions made.
package kd.bos.entity.filter;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;

public class ConditionVariableContext {

	private final MainEntityType mainType;
	private final FilterObject filterObject;
	private final FilterRow filterRow;
	private final String operater;
	private String script;
	private String filterDesc;
	private String filter;
	private QFilter qFilter;

	public ConditionVariableContext(MainEntityType mainType, FilterObject filterObject, FilterRow filterRow,
			String operater) {
		this.mainType = mainType;
		this.filterObject = filterObject;
		this.filterRow = filterRow;
		this.operater = operater;
	}

	public MainEntityType getMainType() {
		return mainType;
	}

	public FilterObject getFilterObject() {
		return filterObject;
	}

	public FilterRow getFilterRow() {
		return filterRow;
	}

	public String getOperater() {
		return operater;
	}

	public String getScript() {
		return script;
	}

	public void setScript(String script) {
		this.script = script;
	}

	public String getFilterDesc() {
		return filterDesc;
	}

	public void setFilterDesc(String filterDesc) {
		this.filterDesc = filterDesc;
	}

	public void setFilter(String filter) {
		this.filter = filter;
	}

	public QFilter getQFilter() {
		return qFilter;
	}

	public void setQFilter(QFilter qFilter) {
		this.qFilter = qFilter;
	}
}
