// Stand-in for the platform's string checks.
package kd.bos.dataentity.utils;

public class StringUtils {

	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public static boolean isNotEmpty(String value) {
		return !isEmpty(value);
	}

	public static boolean isBlank(String value) {
		return value == null || value.trim().isEmpty();
	}

	public static boolean isNotBlank(Object value) {
		return value != null && !isBlank(value.toString());
	}
}
