// Stand-in for the platform's DistributeSessionlessCache: texts in regions (types), shared by all threads in memory.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

	private final Map<String, Map<String, String>> regions = new ConcurrentHashMap<>();

	public String get(String type, String key) {
		return regions.getOrDefault(type, Map.of()).get(key);
	}

	public void put(String type, String key, String value) {
		regions.computeIfAbsent(type, k -> new ConcurrentHashMap<>()).put(key, value);
	}

	public void removeType(String type) {
		regions.remove(type);
	}
}
