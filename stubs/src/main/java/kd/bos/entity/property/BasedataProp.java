// Stand-in for the platform's BasedataProp: a field referring to a record of a base-data entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class BasedataProp extends FieldProp implements IComplexProperty {

	private final String baseEntityId;

	public BasedataProp(String name, String baseEntityId) {
		super(name, Object.class);
		this.baseEntityId = baseEntityId;
	}

	public String getBaseEntityId() {
		return baseEntityId;
	}

	@Override
	public DynamicObjectType getComplexType() {
		return getDynamicComplexPropertyType();
	}

	public DynamicObjectType getDynamicComplexPropertyType() {
		return EntityMetadataCache.getDataEntityType(baseEntityId);
	}
}
