// Stand-in for the platform's ItemClassTypeProp: the field naming which base-data type an item-class field refers to.
package kd.bos.entity.property;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public class ItemClassTypeProp extends FieldProp {

	private final List<String> baseEntityIds;

	public ItemClassTypeProp(String name, List<String> baseEntityIds) {
		super(name, String.class);
		this.baseEntityIds = baseEntityIds;
	}

	public List<String> getBaseEntityIds() {
		return baseEntityIds;
	}

	public Map<String, DynamicObjectType> getItemTypes() {
		Map<String, DynamicObjectType> types = new LinkedHashMap<>();
		baseEntityIds.forEach(id -> types.put(id, EntityMetadataCache.getDataEntityType(id)));
		return types;
	}
}
