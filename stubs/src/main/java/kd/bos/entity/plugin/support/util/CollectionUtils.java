// Stand-in for the platform's plug-in CollectionUtils: the null-safe empty test of a map.
package kd.bos.entity.plugin.support.util;

import java.util.Map;

public class CollectionUtils {

	public static boolean isEmpty(Map<?, ?> map) {
		return map == null || map.isEmpty();
	}
}
