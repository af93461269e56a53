// Stand-in for the platform: availability policy of a cache; the in-memory cache has nothing to tune.
package kd.bos.cache;

public class DistributeCacheHAPolicy {
}
