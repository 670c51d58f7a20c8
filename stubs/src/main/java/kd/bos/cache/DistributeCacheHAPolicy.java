// Stand-in for the platform's DistributeCacheHAPolicy: how a distributed cache survives a failure; one process here.
package kd.bos.cache;

public class DistributeCacheHAPolicy {

	public DistributeCacheHAPolicy(boolean forceHA, boolean syncWrite) {
	}
}
