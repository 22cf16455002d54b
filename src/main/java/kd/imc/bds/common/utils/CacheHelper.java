/*
 * Thin static wrapper over the platform's distributed cache region imc_bds that stores plain
 * strings, with a counter built on top of get and put. Every call fetches the region from the
 * cache factory again, so the class holds no state of its own. The counter's correctness rests on
 * the per-key distributed lock in add, not on the cache. getCachePrefix stands apart and builds a
 * key prefix from the current request's tenant and account.
 */
package kd.imc.bds.common.utils;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 共享字符串缓存（平台分布式缓存的 imc_bds 区域）
 * <p>
 * Keys are used as given, so the maintenance console (BaseConfigService getCache/putCache/
 * removeCache with ly = imc_bds) sees the same entries. Timeouts are in seconds.
 */
public class CacheHelper {

    private static final Log logger = LogFactory.getLog(CacheHelper.class);

    /**
     * 缓存区域
     */
    public static final String CACHE_REGION = "imc_bds";

    /**
     * 计数器加锁等待时间（毫秒）
     */
    private static final long COUNTER_LOCK_WAIT = 10000L;

    private static DistributeSessionlessCache getCache() {
        return CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(CACHE_REGION);
    }

    /**
     * 取缓存，不存在或已过期时为 null
     */
    public static String get(String key) {
        return getCache().get(key);
    }

    /**
     * 存缓存，不过期
     */
    public static void put(String key, String value) {
        getCache().put(key, value);
    }

    /**
     * 存缓存，seconds 秒后过期
     */
    public static void put(String key, String value, int seconds) {
        getCache().put(key, value, seconds);
    }

    public static void remove(String key) {
        getCache().remove(key);
    }

    /**
     * 计数器加一并返回新值，首次为 1；每次调用把过期时间重置为 seconds 秒
     * <p>
     * The counter is kept as text, so get(key) returns e.g. "3".
     */
    public static long inc(String key, int seconds) {
        return add(key, 1L, seconds);
    }

    /**
     * 计数器减一并返回新值，不存在时从 0 减起
     */
    public static long decr(String key, int seconds) {
        return add(key, -1L, seconds);
    }

    /**
     * Read, add and write happen under a distributed lock per key, so concurrent increments are
     * not lost. A missing or non-numeric value counts as 0.
     */
    private static long add(String key, long delta, int seconds) {
        // try-with-resources releases the lock even when the read, the parse or the put throws.
        try (DLock lock = DLock.create("bds_cache_counter_" + key, "缓存计数锁")) {
            // If the lock is not obtained within 10 seconds, the call fails instead of updating
            // unlocked, where a concurrent increment could be lost.
            if (!lock.tryLock(COUNTER_LOCK_WAIT)) {
                throw new KDBizException("缓存计数获取锁超时：" + key);
            }
            long current = 0L;
            String value = get(key);
            if (value != null && !value.trim().isEmpty()) {
                try {
                    current = Long.parseLong(value.trim());
                } catch (NumberFormatException e) {
                    logger.info("缓存计数值非数字，从0开始 {} {}", key, value);
                }
            }
            long next = current + delta;
            // Rewriting the value with seconds is what resets the expiry on every call. decr on a
            // missing key stores -1.
            put(key, String.valueOf(next), seconds);
            return next;
        }
    }

    /**
     * 本地缓存键前缀，区分租户与账套，如 "tenant_account_"
     */
    public static String getCachePrefix() {
        RequestContext context = RequestContext.get();
        if (context == null) {
            // Without a request context the prefix is just two underscores, so keys built in such
            // calls are not separated by tenant or account.
            return "__";
        }
        return context.getTenantId() + "_" + context.getAccountId() + "_";
    }
}
