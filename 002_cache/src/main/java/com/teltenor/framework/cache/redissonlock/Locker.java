package com.teltenor.framework.cache.redissonlock;

import java.util.concurrent.TimeUnit;

/**
 * Contract for distributed locks addressed by string key; the same key must be passed to lock and
 * unlock.
 */
public interface Locker {

    /**
     * 申请锁
     *
     * @param key 锁key
     */
    void lock(String key);

    /**
     * 指定某个时间单位后自动释放锁
     *
     * @param key 锁key
     * @param sec 秒
     */
    void lock(String key, int sec);

    /**
     * 指定某个时间单位后自动释放锁
     *
     * @param key      锁key
     * @param timeUnit 时间单位
     * @param expire   释放时间
     */
    void lock(String key, TimeUnit timeUnit, int expire);

    /**
     * 立即返回，返回值表示有没有申请到锁
     *
     * @param key 锁key
     * @return boolean
     */
    boolean tryLock(String key);

    /**
     * 尝试申请锁，在给定的等待时间之后，如果还没有获得锁，获取失败
     *
     * @param key       锁key
     * @param waitTime  超时时间 waitTime
     * @param leaseTime 超过该时间，实现锁自动释放
     * @param unit      对应单位
     * @return boolean
     * @throws InterruptedException 等待时被中断
     */
    boolean tryLock(String key, long waitTime, long leaseTime, TimeUnit unit) throws InterruptedException;

    /**
     * 释放锁
     *
     * @param key 锁key
     */
    void unlock(String key);

    /**
     * 是否被锁
     *
     * @param key 锁key
     * @return boolean
     */
    boolean isLocked(String key);
}
