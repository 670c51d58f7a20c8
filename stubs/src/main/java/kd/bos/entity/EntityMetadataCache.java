// Stand-in for the platform's EntityMetadataCache: the entity types and their operations that the host registers, in memory.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.entity.operate.Operations;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class EntityMetadataCache {

	private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
	private static final Map<String, List<Map<String, Object>>> OPERATIONS = new ConcurrentHashMap<>();

	/** Host setup: an entity type and its operations (maps with key, type, name, parameter, ...). */
	public static void register(MainEntityType type, List<Map<String, Object>> operations) {
		TYPES.put(type.getName(), type);
		OPERATIONS.put(type.getName(), new ArrayList<>(operations));
	}

	public static MainEntityType getDataEntityType(String entityNumber) {
		MainEntityType type = TYPES.get(entityNumber);
		if (type == null) {
			// Only types the host registered are found here, whereas the platform loads the
			// metadata of any deployed entity.
			throw new KDException(new ErrorCode("metadata.notfound", "实体" + entityNumber + "不存在。"));
		}
		return type;
	}

	public static List<Map<String, Object>> getDataEntityOperate(String entityNumber) {
		return OPERATIONS.getOrDefault(entityNumber, new ArrayList<>());
	}

	public static Map<String, Object> getDataEntityOperate(String entityNumber, String opKey) {
		return getDataEntityOperate(entityNumber).stream().filter(op -> opKey.equals(op.get("key"))).findFirst()
				.orElse(null);
	}

	public static Operations getDataEntityOperations(String entityNumber) {
		return new Operations(getDataEntityOperate(entityNumber));
	}

	public static Set<String> getPermissionItems(String entityNumber) {
		return null;
	}
}
