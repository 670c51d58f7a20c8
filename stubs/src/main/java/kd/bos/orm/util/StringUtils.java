// Stand-in for the platform's ORM StringUtils: the null-safe empty test.
package kd.bos.orm.util;

public class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}
}
