/*
 * Delegates each Locker call to the Redisson RLock for the key, fetched anew on every call. RLock
 * is reentrant and owned by the thread that acquired it, so unlock must run on that thread. The
 * plain lock variants wait indefinitely. The sec and expire arguments set a lease, after which the
 * lock is released even without an unlock call.
 */
package com.teltenor.framework.cache.redissonlock;

import java.util.concurrent.TimeUnit;

import org.redisson.api.RedissonClient;

/**
 * 基于 Redisson 的分布式锁实现
 */
public class RedissonLocker implements Locker {

    private final RedissonClient redissonClient;

    public RedissonLocker(RedissonClient redissonClient) {
        this.redissonClient = redissonClient;
    }

    @Override
    public void lock(String key) {
        // Without a lease, Redisson's watchdog keeps extending the lock while this client holds
        // it.
        redissonClient.getLock(key).lock();
    }

    @Override
    public void lock(String key, int sec) {
        redissonClient.getLock(key).lock(sec, TimeUnit.SECONDS);
    }

    @Override
    public void lock(String key, TimeUnit timeUnit, int expire) {
        redissonClient.getLock(key).lock(expire, timeUnit);
    }

    @Override
    public boolean tryLock(String key) {
        // Returns at once with false if another owner holds the lock.
        return redissonClient.getLock(key).tryLock();
    }

    @Override
    public boolean tryLock(String key, long waitTime, long leaseTime, TimeUnit unit) throws InterruptedException {
        return redissonClient.getLock(key).tryLock(waitTime, leaseTime, unit);
    }

    @Override
    public void unlock(String key) {
        redissonClient.getLock(key).unlock();
    }

    @Override
    public boolean isLocked(String key) {
        return redissonClient.getLock(key).isLocked();
    }
}
