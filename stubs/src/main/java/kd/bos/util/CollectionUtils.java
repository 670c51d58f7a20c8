// Stand-in for the platform's CollectionUtils: the null-safe empty test.
package kd.bos.util;

import java.util.Collection;

public class CollectionUtils {

	public static boolean isEmpty(Collection<?> collection) {
		return collection == null || collection.isEmpty();
	}
}
