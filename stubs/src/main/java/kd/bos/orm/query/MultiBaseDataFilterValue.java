// Stand-in for the platform's MultiBaseDataFilterValue: a filter value on an item-class field, with the base-data type it is read in.
package kd.bos.orm.query;

public class MultiBaseDataFilterValue {

	private final String baseEntityId;
	private final String ormFullFieldName;
	private final Object value;

	public MultiBaseDataFilterValue(String baseEntityId, String ormFullFieldName, Object value) {
		this.baseEntityId = baseEntityId;
		this.ormFullFieldName = ormFullFieldName;
		this.value = value;
	}

	@Override
	public String toString() {
		return baseEntityId + ":" + ormFullFieldName + ":" + value;
	}
}
