// Stand-in for the platform's app parameters: one live map that the caller fills.
package kd.bos.common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BaseAppParameterServiceHelper {

	private static final Map<String, Object> PARAMETERS = new ConcurrentHashMap<>();

	public static Map<String, Object> getParameterFromCache() {
		return PARAMETERS;
	}
}
