/** Stand-in for the platform's shared (distributed) string cache of a region: in-memory, TTL in seconds. */
package kd.bos.cache;

public interface DistributeSessionlessCache {

    /** The value, or null when absent or expired. */
    String get(String key);

    void put(String key, String value);

    /** Stores the value for timeoutSeconds (0 or less: no expiry). */
    void put(String key, String value, int timeoutSeconds);

    void remove(String key);
}
