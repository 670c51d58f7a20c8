// Stand-in for the platform's StringUtils: null-safe string tests.
package kd.bos.dataentity.utils;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class StringUtils {

	public static boolean isEmpty(String text) {
		return text == null || text.isEmpty();
	}

	public static boolean isBlank(Object value) {
		return value == null || value.toString().trim().isEmpty();
	}

	public static boolean isNotBlank(Object value) {
		return !isBlank(value);
	}

	public static boolean equals(String a, String b) {
		return Objects.equals(a, b);
	}

	public static boolean equalsIgnoreCase(String a, String b) {
		return a == null ? b == null : a.equalsIgnoreCase(b);
	}

	public static String join(Object[] values, String separator) {
		return Arrays.stream(values).map(String::valueOf).collect(Collectors.joining(separator));
	}
}
