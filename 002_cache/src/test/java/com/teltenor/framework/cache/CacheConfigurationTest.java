package com.teltenor.framework.cache;

import com.teltenor.framework.cache.redis.CacheManager;
import com.teltenor.framework.cache.utils.LockUtil;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.redis.core.RedisTemplate;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.exceptions.JedisException;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * CacheManager 与 LockUtil，经 CacheConfiguration 创建的 bean 访问 127.0.0.1:6379
 */
@SpringBootTest(classes = CacheConfigurationTest.App.class, properties = "spring.data.redis.host=127.0.0.1")
class CacheConfigurationTest {

    /**
     * A new UUID each time the class loads, so separate runs never share keys.
     */
    private static final String PREFIX = "test:cache002:" + UUID.randomUUID() + ":";

    @SpringBootConfiguration
    @EnableAutoConfiguration
    @Import(CacheConfiguration.class)
    static class App {
    }

    @Autowired
    private CacheManager cacheManager;

    @Autowired
    private RedisTemplate<String, Object> redisTemplate;

    @AfterEach
    void cleanUp() {
        // The cast selects the execute overload that returns nothing; every key under the prefix
        // is removed.
        cacheManager.execute((CacheManager.JedisActionNoResult) jedis ->
                jedis.keys(PREFIX + "*").forEach(jedis::del));
    }

    @Test
    void valuesAndHashesRoundTrip() {
        // A null element and mixed types check that the value serializer round-trips both.
        cacheManager.set(PREFIX + "v", new java.util.ArrayList<>(Arrays.asList("a", null, 3)));
        assertEquals(Arrays.asList("a", null, 3), cacheManager.get(PREFIX + "v"));

        Map<String, Integer> fields = new HashMap<>();
        fields.put("f1", 1);
        fields.put("f2", 2);
        cacheManager.hmset(PREFIX + "h", fields);
        cacheManager.hset(PREFIX + "h", "f3", "three");
        // Values come back in the requested order with null for the absent field, mixing a field
        // written by hset with one written by hmset.
        List<java.io.Serializable> values = cacheManager.hmget(PREFIX + "h", "f3", "absent", "f1");
        assertEquals(Arrays.asList("three", null, 1), values);
        assertEquals(2, (Integer) cacheManager.hget(PREFIX + "h", "f2"));
    }

    @Test
    void countersAndPipelines() {
        // INCR on a missing key starts from 0, giving 1, then 2, and DECR brings it back to 1.
        assertEquals(1L, cacheManager.incr(PREFIX + "n"));
        assertEquals(2L, cacheManager.incr(PREFIX + "n"));
        assertEquals(1L, cacheManager.decr(PREFIX + "n"));

        List<Object> results = cacheManager.piplineExecute((CacheManager.PipelineAction) pipeline -> {
            pipeline.set(PREFIX + "p", "x");
            pipeline.get(PREFIX + "p");
            pipeline.incr(PREFIX + "n");
        });
        // Pipeline replies come back in command order: "OK" for set, "x" for get, and 2 for incr
        // of n, which was 1.
        assertEquals(Arrays.asList("OK", "x", 2L), results);
        assertEquals("x", cacheManager.execute((CacheManager.JedisAction<String>) jedis -> jedis.get(PREFIX + "p")));
    }

    @Test
    void jedisActionsWithoutPoolThrow() {
        CacheManager noPool = new CacheManager();
        noPool.setRedisTemplate(redisTemplate);
        // Without setJedisPool, Jedis actions fail with JedisException even though the template is
        // set.
        assertThrows(JedisException.class, () -> noPool.execute((CacheManager.JedisAction<String>) Jedis::ping));
    }

    @Test
    void lockUtilExcludesOtherThreadsUntilUnlocked() {
        String key = PREFIX + "lock";
        assertTrue(LockUtil.tryLock(key));
        try {
            assertTrue(LockUtil.isLocked(key));
            // The competing tryLock runs on a common-pool thread; Redisson locks are owned per
            // thread, so it fails while this thread holds the lock.
            assertFalse(CompletableFuture.supplyAsync(() -> LockUtil.tryLock(key)).join());
        } finally {
            LockUtil.unlock(key);
        }
        assertFalse(LockUtil.isLocked(key));
        // Once unlocked, another thread can acquire the lock again.
        assertTrue(CompletableFuture.supplyAsync(() -> {
            boolean locked = LockUtil.tryLock(key);
            // Unlocks on the same async thread that locked, because Redisson lets only the owning
            // thread release.
            LockUtil.unlock(key);
            return locked;
        }).join());
    }
}
