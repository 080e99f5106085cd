/*
 * Creates the Redis clients from spring.data.redis properties. These are a JedisPool, a
 * RedisTemplate with string keys and JSON values over the auto-configured connection factory, a
 * CacheManager holding both, and a single-server RedissonClient. Jedis and Redisson take host,
 * port, database, password and timeout from the same RedisProperties, so both reach the same
 * server and database. Creating the locker bean also installs it in the static LockUtil, so
 * LockUtil has a locker only after this configuration has run.
 */
package com.teltenor.framework.cache;

import com.teltenor.framework.cache.redis.CacheManager;
import com.teltenor.framework.cache.redissonlock.RedissonLocker;
import com.teltenor.framework.cache.utils.LockUtil;

import java.time.Duration;

import org.redisson.Redisson;
import org.redisson.api.RedissonClient;
import org.redisson.config.Config;
import org.redisson.config.SingleServerConfig;
import org.springframework.boot.autoconfigure.data.redis.RedisProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.data.redis.connection.RedisConnectionFactory;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.serializer.GenericJackson2JsonRedisSerializer;
import org.springframework.data.redis.serializer.StringRedisSerializer;

import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * 缓存配置：按 spring.data.redis.* 创建 JedisPool、redisTemplate、CacheManager、RedissonClient，
 * 并把 Redisson 分布式锁交给 LockUtil。
 */
@Configuration
public class CacheConfiguration {

    /**
     * 连接超时（毫秒），未配置时用 Jedis 的默认值
     */
    private static int timeoutMillis(RedisProperties properties) {
        Duration timeout = properties.getTimeout();
        // A null timeout falls back to Jedis's default; a configured 2 s becomes 2000 ms.
        return timeout == null ? Protocol.DEFAULT_TIMEOUT : (int) timeout.toMillis();
    }

    @Bean(destroyMethod = "close")
    public JedisPool jedisPool(RedisProperties properties) {
        JedisPoolConfig poolConfig = new JedisPoolConfig();
        // Uses default pool settings; the password is passed through as configured, including
        // null.
        return new JedisPool(poolConfig, properties.getHost(), properties.getPort(), timeoutMillis(properties),
                properties.getPassword(), properties.getDatabase());
    }

    /**
     * String 键、JSON 值的模板
     */
    @Bean(name = "redisTemplate")
    public RedisTemplate<String, Object> redisTemplate(RedisConnectionFactory connectionFactory) {
        RedisTemplate<String, Object> template = new RedisTemplate<>();
        template.setConnectionFactory(connectionFactory);
        StringRedisSerializer keySerializer = new StringRedisSerializer();
        // This serializer embeds class information in the JSON, so values such as a list holding a
        // string, a null and an integer read back with their types.
        GenericJackson2JsonRedisSerializer valueSerializer = new GenericJackson2JsonRedisSerializer();
        template.setKeySerializer(keySerializer);
        template.setHashKeySerializer(keySerializer);
        template.setValueSerializer(valueSerializer);
        template.setHashValueSerializer(valueSerializer);
        // Initialises the hand-built template before it is returned.
        template.afterPropertiesSet();
        return template;
    }

    @Bean
    public CacheManager cacheManager(RedisTemplate<String, Object> redisTemplate, JedisPool jedisPool) {
        CacheManager cacheManager = new CacheManager();
        cacheManager.setRedisTemplate(redisTemplate);
        cacheManager.setJedisPool(jedisPool);
        return cacheManager;
    }

    @Bean(destroyMethod = "shutdown")
    public RedissonClient redissonClient(RedisProperties properties) {
        Config config = new Config();
        SingleServerConfig server = config.useSingleServer()
                .setAddress("redis://" + properties.getHost() + ":" + properties.getPort())
                .setDatabase(properties.getDatabase())
                .setTimeout(timeoutMillis(properties));
        // Sets a password only when it is non-empty, so an empty property means no authentication.
        if (properties.getPassword() != null && !properties.getPassword().isEmpty()) {
            server.setPassword(properties.getPassword());
        }
        return Redisson.create(config);
    }

    /**
     * 基于 Redisson 的分布式锁，同时交给 LockUtil
     */
    @Bean
    public RedissonLocker redissonLocker(RedissonClient redissonClient) {
        RedissonLocker locker = new RedissonLocker(redissonClient);
        // LockUtil holds the locker statically; a second context creating this bean would replace
        // it.
        LockUtil.setLocker(locker);
        return locker;
    }
}
