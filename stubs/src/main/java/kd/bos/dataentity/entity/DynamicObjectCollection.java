// Stand-in for the platform's DynamicObjectCollection: an entry's rows, a list of DynamicObjects of one type.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private final DynamicObjectType type;

	public DynamicObjectCollection(DynamicObjectType type, DynamicObject parent) {
		this.type = type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	/** Adds a new row of the entry's type. */
	public DynamicObject addNew() {
		DynamicObject row = new DynamicObject(type);
		add(row);
		return row;
	}
}
