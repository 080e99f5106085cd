package com.teltenor.framework.cache.redis;

import com.teltenor.framework.cache.serializer.Serializer;
import com.teltenor.framework.cache.serializer.impl.DefaultJDKSerializer;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.RedisCallback;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.StringRedisTemplate;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;
import redis.clients.jedis.exceptions.JedisException;

/**
 * Wraps a Spring RedisTemplate and an optional JedisPool; values go through the configured
 * Serializer as raw bytes, while incr/decr use a StringRedisTemplate so counters stay plain
 * decimal strings that Redis can increment.
 */
public class CacheManager {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private Serializer serializer = new DefaultJDKSerializer();

    private RedisTemplate<String, Object> redisTemplate;

    /**
     * Volatile so the double-checked lazy init in getStringRedisTemplate publishes a fully built
     * instance to other threads.
     */
    private volatile StringRedisTemplate stringRedisTemplate;

    private JedisPool jedisPool;

    public RedisTemplate<String, Object> getRedisTemplate() {
        return this.redisTemplate;
    }

    public void setRedisTemplate(RedisTemplate<String, Object> redisTemplate) {
        this.redisTemplate = redisTemplate;
    }

    public StringRedisTemplate getStringRedisTemplate() {
        // Returns null without building anything while redisTemplate is unset, so incr, decr and
        // initNumForIncr fail until setRedisTemplate has been called.
        if (this.stringRedisTemplate != null || this.redisTemplate == null) {
            return this.stringRedisTemplate;
        } else {
            synchronized (this) {
                // 双重检测
                if (this.stringRedisTemplate == null) {
                    // Shares the RedisTemplate's connection factory, so both templates use the
                    // same connections and settings.
                    this.stringRedisTemplate = new StringRedisTemplate(this.redisTemplate.getConnectionFactory());
                }
                return this.stringRedisTemplate;
            }
        }
    }

    public JedisPool getJedisPool() {
        return jedisPool;
    }

    public void setJedisPool(JedisPool jedisPool) {
        this.jedisPool = jedisPool;
    }

    /**
     * 将字符串 key 转换成 字节数组
     *
     * @param str 字符串的 key
     * @return 字节数组的 key
     */
    private byte[] toBytes(String str) {
        // Keys and field names are always UTF-8 encoded here, so the same string maps to the same
        // bytes across both templates.
        return str.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * 对 value 进行序列化
     *
     * @param value 数据体
     * @return 序列化后的字节数组
     */
    private byte[] serializeValue(Serializable value) {
        return this.serializer.marshalToByte(value);
    }

    /**
     * 对象反序列化
     *
     * @param data 字节数组
     * @return 对象
     */
    @SuppressWarnings("unchecked")
    private <T extends Serializable> T deserializeValue(byte[] data) {
        // A missing key or field comes back as null bytes; returning null here keeps the
        // serializer from ever seeing null.
        if (data == null) {
            return null;
        }
        // The cast is unchecked: a caller expecting the wrong type only fails later with
        // ClassCastException at the use site.
        return (T) this.serializer.unMarshal(data);
    }

    /**
     * 设置指定 key 的 value 值
     * <p>
     * 如果 key 不存在，这一操作将会创建一个新的 key
     * 如果 key 已经被设置，之前的值将会被重写
     *
     * @param key   key
     * @param value value
     * @param <T>   T extends Serializable
     */
    public <T extends Serializable> void set(final String key, final T value) {
        this.redisTemplate.execute((RedisCallback<Void>) connection -> {
            connection.set(toBytes(key), serializeValue(value));
            return null;
        });
    }


    /**
     * 设置指定 key 的 value 值以及生存时间
     *
     * @param key     key
     * @param value   value
     * @param timeout 生存时间(单位：s)
     * @param <T>     T extends Serializable
     */
    public <T extends Serializable> void setex(final String key, final T value, final int timeout) {
        this.redisTemplate.execute((RedisCallback<Boolean>) connection -> {
            // Timeout is in seconds, matching SETEX; the value and its expiry are written in one
            // command.
            connection.setEx(toBytes(key), timeout, serializeValue(value));
            return null;
        });
    }

    /**
     * 设置指定 key 的生存时间
     *
     * @param key     key
     * @param timeout 生存时间(单位：s)
     */
    public void expire(final String key, final int timeout) {
        this.redisTemplate.expire(key, timeout, TimeUnit.SECONDS);
    }

    /**
     * 管道式设置 key 值以及过期时间
     *
     * @param key     key
     * @param value   value
     * @param timeout 生存时间(单位：s)
     * @param <T>     T extends Serializable
     */
    public <T extends Serializable> void setAndExpireInPipeline(final String key, final T value, final int timeout) {
        // The two commands are pipelined, not transactional: if the expire fails the key can
        // remain without a TTL.
        this.redisTemplate.executePipelined((RedisCallback<Void>) connection -> {
            byte[] keyBytes = toBytes(key);
            connection.set(keyBytes, serializeValue(value));
            connection.expire(keyBytes, timeout);
            return null;
        });
    }

    /**
     * 管道式批量处理（不返回结果）
     *
     * @param action 封装业务逻辑的pipeline动作
     */
    public void piplineExecute(PipelineActionNoResult action) {
        this.executeJedisPipeline(action);
    }

    /**
     * 管道式批量处理（返回结果）
     *
     * @param action 封装业务逻辑的pipeline动作
     * @param <T>   结果元素类型
     * @return pipelined 结果集
     */
    @SuppressWarnings({"unchecked", "unused"})
    public <T> List<T> piplineExecute(PipelineAction action) {
        // The element type is only asserted by the caller; the list holds whatever Jedis returns
        // for each pipelined command.
        return (List<T>) this.executeJedisPipelineWithResult(action);
    }


    /**
     * 判断指定 key 是否存在于 Redis
     *
     * @param key key
     * @return true(存在)/false（不存在）
     */
    public Boolean exists(final String key) {
        return this.redisTemplate.hasKey(key);
    }

    /**
     * 获取指定 key 存储的 value 值
     *
     * @param key key
     * @param <T> T extends Serializable
     * @return value
     */
    public <T extends Serializable> T get(final String key) {
        byte[] valueBytes = this.redisTemplate.execute((RedisCallback<byte[]>) connection -> connection.get(toBytes(key)));
        return this.deserializeValue(valueBytes);
    }

    /**
     * 获取存储在指定 key 对应的 hash 中指定 field 的值
     *
     * @param key       key
     * @param fieldName field
     * @param <T>       T extends Serializable
     * @return value
     */
    public <T extends Serializable> T hget(final String key, final String fieldName) {
        byte[] attrBytes = this.redisTemplate.execute((RedisCallback<byte[]>) connection -> connection.hGet(toBytes(key), toBytes(fieldName)));
        return this.deserializeValue(attrBytes);
    }

    /**
     * 获取指定 key 对应的 hash 中多个 field 的值
     *
     * @param key        key
     * @param fieldNames field
     * @param <T>        T extends Serializable
     * @return values
     */
    @SuppressWarnings("unchecked")
    public <T extends Serializable> List<T> hmget(final String key, final String... fieldNames) {

        // No fields means no round trip; an empty immutable list is returned.
        if (fieldNames == null || fieldNames.length == 0) {
            return Collections.emptyList();
        }

        byte[][] fieldBytes = new byte[fieldNames.length][];

        for (int i = 0; i < fieldNames.length; i++) {
            fieldBytes[i] = toBytes(fieldNames[i]);
        }

        // Redis returns one entry per requested field, in request order, with null for absent
        // fields.
        List<byte[]> resultList = this.redisTemplate.execute((RedisCallback<List<byte[]>>) connection -> connection.hMGet(toBytes(key), fieldBytes));

        if (resultList == null || resultList.isEmpty()) {
            return Collections.emptyList();
        }

        // The whole byte list is handed to the serializer at once, so the result order and null
        // handling depend on that list overload of unMarshal.
        return (List<T>) this.serializer.unMarshal(resultList);
    }

    /**
     * 判断指定 key 对应的 hash 里面是否存在某一 field
     *
     * @param key   key
     * @param field field
     * @return true(存在)/false（不存在）
     */
    @SuppressWarnings("unused")
    public Boolean hexists(final String key, final String field) {
        return this.redisTemplate.execute((RedisCallback<Boolean>) connection -> connection.hExists(toBytes(key), toBytes(field)));
    }

    /**
     * 获取指定 key 对应的 hash 中的所有 field 和属性值
     *
     * @param key key
     * @return maps
     */
    public Map<byte[], byte[]> hgetAll(final String key) {
        // Returns raw bytes unchanged; byte[] keys compare by identity, so lookups with a fresh
        // array never match.
        return this.redisTemplate.execute((RedisCallback<Map<byte[], byte[]>>) connection -> connection.hGetAll(toBytes(key)));
    }

    /**
     * 设置指定 key 对应的 hash 中的 field 的 value 值
     * <p>
     * 如果 key 不存在，一个包含 hash 的新key将被创建并执行 HSET 操作
     *
     * @param key       key
     * @param fieldName field
     * @param value     value
     * @param <T>       T extends Serializable
     */
    public <T extends Serializable> void hset(final String key, final String fieldName, final T value) {
        this.redisTemplate.execute((RedisCallback<Void>) connection -> {
            connection.hSet(toBytes(key), toBytes(fieldName), serializeValue(value));
            return null;
        });
    }

    /**
     * 设置指定 key 对应的 hash 中多个 field 的 value 值
     *
     * @param key      key
     * @param valueMap field/value 键值对
     * @param <T>      T extends Serializable
     */
    public <T extends Serializable> void hmset(final String key, final Map<String, T> valueMap) {

        // Field bytes become HashMap keys by identity, so two equal field names both stay in the
        // map and are sent as separate entries.
        Map<byte[], byte[]> byteDataMap = new HashMap<>(valueMap.size());

        for (Map.Entry<String, T> entry : valueMap.entrySet()) {
            byte[] fieldBytes = toBytes(entry.getKey());
            byte[] valueBytes = serializeValue(entry.getValue());
            byteDataMap.put(fieldBytes, valueBytes);
        }

        this.redisTemplate.execute((RedisCallback<Void>) connection -> {
            connection.hMSet(toBytes(key), byteDataMap);
            return null;
        });
    }

    /**
     * 删除指定的 key
     *
     * @param key key
     */
    public void removeCache(String key) {
        // Blank or null keys are ignored silently rather than sent to Redis.
        if (StringUtils.isNotBlank(key)) {
            this.redisTemplate.delete(key);
        }
    }

    /**
     * 删除指定 key 对应的 hash 中的 field
     *
     * @param key   key
     * @param field field
     */
    public void hdel(String key, String field) {
        // A blank key or field makes this a no-op.
        if (StringUtils.isAnyBlank(key, field)) {
            return;
        }
        this.redisTemplate.execute((RedisCallback<Long>) connection -> connection.hDel(toBytes(key), new byte[][]{toBytes(field)}));
    }

    /**
     * 删除指定 key 对应的 hash 中的 field
     *
     * @param key    key
     * @param fields field
     */
    public void hdel(String key, String... fields) {
        // A blank key or an empty field list makes this a no-op; individual field names are not
        // checked for blankness.
        if (StringUtils.isBlank(key) || fields == null || fields.length == 0) {
            return;
        }

        byte[][] fieldBytes = new byte[fields.length][];

        for (int i = 0; i < fields.length; i++) {
            fieldBytes[i] = toBytes(fields[i]);
        }

        this.redisTemplate.execute((RedisCallback<Long>) connection -> connection.hDel(toBytes(key), fieldBytes));
    }


    /**
     * 设置用于发号器看的初始序列号
     *
     * @param key       有序 key
     * @param initValue 初始值
     */
    @SuppressWarnings("unused")
    public void initNumForIncr(String key, long initValue) {
        // Stored as a decimal string through the string template, which is the only form INCR and
        // DECR accept.
        this.getStringRedisTemplate().opsForValue().set(key, String.valueOf(initValue));
    }

    /**
     * 生成自增的序列号
     *
     * @param key 发号器键
     * @return 自增序列号
     */
    public Long incr(final String key) {
        // On a key that does not exist Redis starts from 0, so the first call returns 1.
        return this.getStringRedisTemplate().opsForValue().increment(key);
    }

    /**
     * 递减序列号
     *
     * @param key 发号器键
     * @return 自减序列号
     */
    public Long decr(final String key) {
        return this.getStringRedisTemplate().opsForValue().decrement(key);
    }

    /**
     * execute redis commands in spring's jedis lambda.
     *
     * @param jedisAction JedisAction
     * @param <T>         returning type
     */
    public <T> T execute(JedisAction<T> jedisAction) throws JedisException {
        // Jedis-based methods need setJedisPool; without it they fail fast with a JedisException.
        if (jedisPool == null) {
            throw new JedisException("JedisPool is not initialized. Please set jedisPool.");
        }
        // try-with-resources closes the Jedis instance, which returns it to the pool even when the
        // action throws.
        try (Jedis jedis = jedisPool.getResource()) {
            return jedisAction.action(jedis);
        } catch (JedisException ex) {
            // Logs and then rethrows the same exception, so callers still see the failure.
            handleJedisException(ex);
            throw ex;
        }
    }

    /**
     * execute redis commands in spring's jedis lambda.
     *
     * @param jedisAction JedisAction
     */
    public void execute(JedisActionNoResult jedisAction) throws JedisException {
        if (jedisPool == null) {
            throw new JedisException("JedisPool is not initialized. Please set jedisPool.");
        }
        try (Jedis jedis = jedisPool.getResource()) {
            jedisAction.action(jedis);
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw ex;
        }
    }

    /**
     * execute redis pipeline commands in spring's jedis lambda.
     *
     * @param pipelineAction JedisPipelineAction
     */
    public void executeJedisPipeline(PipelineActionNoResult pipelineAction) throws JedisException {
        if (jedisPool == null) {
            throw new JedisException("JedisPool is not initialized. Please set jedisPool.");
        }
        try (Jedis jedis = jedisPool.getResource()) {
            Pipeline pipeline = jedis.pipelined();
            pipelineAction.action(pipeline);
            // sync flushes all queued commands and discards their replies; errors in individual
            // replies are not surfaced here.
            pipeline.sync();
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw ex;
        }
    }

    /**
     * execute redis pipeline commands in spring's jedis lambda.
     *
     * @param pipelineAction JedisPipelineAction
     */
    public List<Object> executeJedisPipelineWithResult(PipelineAction pipelineAction) throws JedisException {
        if (jedisPool == null) {
            throw new JedisException("JedisPool is not initialized. Please set jedisPool.");
        }
        try (Jedis jedis = jedisPool.getResource()) {
            Pipeline pipeline = jedis.pipelined();
            pipelineAction.action(pipeline);
            // Replies come back in the order the commands were queued inside the action.
            return pipeline.syncAndReturnAll();
        } catch (JedisException ex) {
            handleJedisException(ex);
            throw ex;
        }
    }

    /**
     * handle jedisException, write log for It.
     *
     * @param jedisException JedisException
     */
    protected void handleJedisException(JedisException jedisException) {
        // A data exception is logged only when it mentions READONLY, i.e. a write sent to a
        // replica; other data errors are rethrown without a log entry.
        if (jedisException instanceof JedisConnectionException) {
            logger.error("Redis connection lost.", jedisException);
        } else if (jedisException instanceof JedisDataException) {
            if ((jedisException.getMessage() != null) && (jedisException.getMessage().contains("READONLY"))) {
                logger.error("Redis connection is read-only slave.", jedisException);
            }
        } else {
            logger.error("Jedis exception happen.", jedisException);
        }
    }

    public Serializer getSerializer() {
        return serializer;
    }

    public void setSerializer(Serializer serializer) {
        // Replacing the serializer does not convert existing entries; values written with the old
        // format may fail to deserialize.
        this.serializer = serializer;
    }

    /**
     * Callback interface for executing a pipe action.
     */
    @SuppressWarnings("unused")
    public interface PipelineAction {
        void action(Pipeline pipeline);
    }

    /**
     * Callback interface for executing a pipe action with no return value.
     */
    @SuppressWarnings("unused")
    public interface PipelineActionNoResult {
        void action(Pipeline pipeline);
    }

    /**
     * Callback interface for Jedis.
     */
    @SuppressWarnings("unused")
    public interface JedisAction<T> {
        T action(Jedis jedis);
    }

    /**
     * Callback interface for Jedis with no return value.
     */
    @SuppressWarnings("unused")
    public interface JedisActionNoResult {
        void action(Jedis jedis);
    }

}
