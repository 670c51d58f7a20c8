// Stand-in for the platform's PKFieldProp: the primary-key field, whose comparator tells an empty (unsaved) key.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public interface PKFieldProp extends IDataEntityProperty {

	Object getDefValue();

	default ValueComparator getValueComparator() {
		return value -> value == null || "".equals(value.toString()) || value.equals(getDefValue())
				|| "0".equals(value.toString());
	}

	/** Tells whether a value equals the key's empty value. */
	interface ValueComparator {
		boolean compareValue(Object value);
	}
}
