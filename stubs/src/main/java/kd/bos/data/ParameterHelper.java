// Stand-in for the platform's ParameterHelper: users' personal options, per user and entity, that the host sets;
// the four options of what follows a submit or save are false until set.
package kd.bos.data;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.param.ParameterReader;

public class ParameterHelper {

	private static final Map<String, Map<String, Object>> OPTIONS = new ConcurrentHashMap<>();

	/** Host setup: a personal option of a user for an entity. */
	public static void setUserOption(long userId, String entityNumber, String name, Object value) {
		OPTIONS.computeIfAbsent(userId + "/" + entityNumber, k -> new LinkedHashMap<>(Map.of("submitandaudit", false,
				"submitandnew", false, "saveandsubmit", false, "saveandnew", false))).put(name, value);
	}

	public static DynamicObject getUserOption(long userId, String entityNumber) {
		return ParameterReader.toDataEntity(entityNumber + "_useroption", OPTIONS.get(userId + "/" + entityNumber));
	}
}
