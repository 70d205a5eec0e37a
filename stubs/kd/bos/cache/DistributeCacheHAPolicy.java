// Stand-in for the platform's cache availability policy; the in-memory cache has no nodes to fail over.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

	public DistributeCacheHAPolicy(boolean masterSlaveFailover, boolean localCacheOnFailure) {
	}
}
