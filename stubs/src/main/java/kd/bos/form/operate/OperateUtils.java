// Stand-in for the platform's OperateUtils: an entity's operation keys by operation type.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;

public class OperateUtils {

	public static Map<String, List<String>> getAllOperate(String entityNumber) {
		Map<String, List<String>> operates = new LinkedHashMap<>();
		for (Map<String, Object> op : EntityMetadataCache.getDataEntityOperate(entityNumber)) {
			operates.computeIfAbsent((String) op.get("type"), k -> new ArrayList<>()).add((String) op.get("key"));
		}
		return operates;
	}
}
