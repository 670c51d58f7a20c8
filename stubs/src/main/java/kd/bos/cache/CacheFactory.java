// Stand-in for the platform's CacheFactory: hands out the in-memory caches.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CacheFactory {

	private static final CacheFactory COMMON = new CacheFactory();

	private final Map<String, DistributeSessionlessCache> caches = new ConcurrentHashMap<>();

	public static CacheFactory getCommonCacheFactory() {
		return COMMON;
	}

	public DistributeSessionlessCache getDistributeSessionlessCache(String name, DistributeCacheHAPolicy policy) {
		return caches.computeIfAbsent(name, k -> new DistributeSessionlessCache());
	}
}
