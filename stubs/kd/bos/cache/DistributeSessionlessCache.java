// Stand-in for the platform's shared cache: an in-memory map whose entries expire after their time to live.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

	private final Map<String, String> values = new ConcurrentHashMap<>();

	private final Map<String, Long> deadlines = new ConcurrentHashMap<>();

	public String get(String key) {
		Long deadline = deadlines.get(key);
		if (deadline != null && deadline <= System.currentTimeMillis()) {
			values.remove(key);
			deadlines.remove(key);
		}
		return values.get(key);
	}

	public void put(String key, String value, int timeoutSeconds) {
		deadlines.put(key, System.currentTimeMillis() + timeoutSeconds * 1000L);
		values.put(key, value);
	}
}
