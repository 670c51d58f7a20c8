// Stand-in for the platform's FlexEntireData: a flexible-dimension value; no form here has one.
package kd.bos.entity.flex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class FlexEntireData {

	private long id;
	private DynamicObject flexData;

	public void setFlexData(DynamicObjectType type, DynamicObject flexData) {
		this.flexData = flexData;
	}

	public long getId() {
		return id;
	}

	public String concatFlexData() {
		return String.valueOf(flexData);
	}
}
