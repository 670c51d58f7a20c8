// Stand-in for the platform's ParameterReader: the bill parameters that the host sets, per entity.
package kd.bos.param;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class ParameterReader {

	private static final Map<String, Map<String, Object>> PARAMETERS = new ConcurrentHashMap<>();

	/** Host setup: a bill parameter of an entity. */
	public static void setBillParameter(String entityNumber, String name, Object value) {
		PARAMETERS.computeIfAbsent(entityNumber, k -> new LinkedHashMap<>()).put(name, value);
	}

	/** The entity's parameters as a data entity; one without properties when none is set. */
	public static DynamicObject getBillParameter(String entityNumber) {
		return toDataEntity(entityNumber + "_param", PARAMETERS.getOrDefault(entityNumber, Map.of()));
	}

	public static DynamicObject toDataEntity(String typeName, Map<String, Object> values) {
		if (values == null) {
			return null;
		}
		DynamicObjectType type = new DynamicObjectType(typeName);
		DynamicObject dataEntity = new DynamicObject(type);
		values.forEach((name, value) -> {
			type.registerProperty(new DynamicProperty(name, Object.class), false);
			dataEntity.set(name, value);
		});
		return dataEntity;
	}
}
