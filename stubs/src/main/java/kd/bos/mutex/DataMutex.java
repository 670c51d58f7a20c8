// Stand-in for the platform's DataMutex: data locks kept in memory. A lock is granted while no one holds it.
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;

public class DataMutex implements Closeable {

	private static final Map<String, Long> HOLDERS = new ConcurrentHashMap<>();

	public static DataMutex create() {
		return new DataMutex();
	}

	private static String lockKey(Object objId, Object groupId, Object entityKey) {
		return entityKey + "/" + groupId + "/" + objId;
	}

	/** Each lock is granted (true) if no one holds it, for the current user. */
	public synchronized Map<String, Boolean> batchrequire(List<Map<String, Object>> requests) {
		Map<String, Boolean> granted = new LinkedHashMap<>();
		long userId = RequestContext.get().getCurrUserId();
		for (Map<String, Object> request : requests) {
			String key = lockKey(request.get("dataObjId"), request.get("groupId"), request.get("entityKey"));
			granted.put((String) request.get("dataObjId"), HOLDERS.putIfAbsent(key, userId) == null);
		}
		return granted;
	}

	public synchronized void batchRelease(List<Map<String, Object>> requests) {
		for (Map<String, Object> request : requests) {
			HOLDERS.remove(lockKey(request.get("dataObjId"), request.get("groupId"), request.get("entityKey")));
		}
	}

	/** Who holds a lock ("userid"), or null when it is free. */
	public Map<String, String> getLockInfo(String objId, String groupId, String entityKey) {
		Long holder = HOLDERS.get(lockKey(objId, groupId, entityKey));
		if (holder == null) {
			return null;
		}
		Map<String, String> info = new HashMap<>();
		info.put("userid", String.valueOf(holder));
		return info;
	}

	@Override
	public void close() throws IOException {
		// the locks live on
	}
}
