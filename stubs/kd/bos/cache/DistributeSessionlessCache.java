// Stand-in for the platform's shared cache: an in-memory map whose entries expire after their time to live.
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DistributeSessionlessCache {

	private final Map<String, Entry> entries = new ConcurrentHashMap<>();

	public String get(String key) {
		Entry entry = entries.get(key);
		if (entry == null || entry.deadline > System.currentTimeMillis()) {
			return entry == null ? null : entry.value;
		}
		entries.remove(key, entry);
		return null;
	}

	public void put(String key, String value, int timeoutSeconds) {
		entries.put(key, new Entry(value, System.currentTimeMillis() + timeoutSeconds * 1000L));
	}

	private static class Entry {

		private final String value;

		private final long deadline;

		private Entry(String value, long deadline) {
			this.value = value;
			this.deadline = deadline;
		}
	}
}
