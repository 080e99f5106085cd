package com.teltenor.framework.cache.utils;

import com.teltenor.framework.cache.redissonlock.Locker;

import java.util.concurrent.TimeUnit;

/**
 *锁工具
 */
public class LockUtil {
    private static Locker locker;

    /**
     * 私有构造函数
     */
    private LockUtil() {

    }

    /**
     * 设置分布式锁实现
     * @param locker 分布式锁实现
     */
    public static void setLocker(Locker locker) {
        // Replaces the locker for all callers of this class, and null turns every call into a
        // no-op.
        LockUtil.locker = locker;
    }

    /**
     * 获取分布式锁实现
     * @return 接口实现
     */
    public static Locker getLocker() {
        return locker;
    }

    /**
     * 加锁
     * @param lockKey 锁key
     */
    public static void lock(String lockKey) {
        // With no locker set, lock does nothing and returns, so the caller proceeds without any
        // mutual exclusion.
        if (locker != null) {
            locker.lock(lockKey);
        }
    }

    /**
     * 解锁
     * @param lockKey 锁key
     */
    public static void unlock(String lockKey) {
        if (locker != null) {
            locker.unlock(lockKey);
        }
    }

    /**
     * 非阻塞锁
     * @param lockKey 锁key
     * @return 是否获取锁
     */
    public static boolean tryLock(String lockKey) {
        // Without a locker this reports failure, so callers treat a missing locker the same as a
        // lock held elsewhere.
        if (locker != null) {
            return locker.tryLock(lockKey);
        }
        return false;
    }

    /**
     * 指定时间获取阻塞锁
     * @param lockKey 锁key
     * @param waitTime 最大等待时间
     * @param leaseTime 锁过期时间
     * @param unit 时间单位
     * @return 是否获取锁
     * @throws InterruptedException
     */
    public static boolean tryLock(String lockKey, long waitTime, long leaseTime, TimeUnit unit) throws InterruptedException {
        // The wait and lease times go unchanged to the locker, in the given unit; without a locker
        // it returns false at once without waiting.
        if (locker != null) {
            return locker.tryLock(lockKey, waitTime, leaseTime, unit);
        }
        return false;
    }

    /**
     * 锁是否被持有
     * @param lockKey 锁key
     * @return 是否被锁定
     */
    public static boolean isLocked(String lockKey) {
        // Without a locker every key reads as unlocked.
        if (locker != null) {
            return locker.isLocked(lockKey);
        }
        return false;
    }
}
