/*
 * Lazily created singleton that stores serialized Java objects in Redis through a JedisPool taken
 * from ContextUtils. User objects go under a prefixed key, session attributes go as fields of a
 * hash keyed by session id, and one shared token seed is kept. Each Redis operation borrows a
 * connection in try-with-resources, and Redis or serialization errors are logged and swallowed, so
 * callers see null or nothing happens. Hits and writes on user and session keys reset their expiry
 * to sessionTimeout.
 */
package com.teltenor.framework.idmclient.sdk;

import com.teltenor.framework.idmclient.cas.logout.entity.TenantUser;
import com.teltenor.framework.idmclient.esapi.EncryptException;
import com.teltenor.framework.idmclient.utils.ContextUtils;
import com.teltenor.framework.idmclient.utils.TokenGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.exceptions.JedisConnectionException;

/**   
 * @Description: // 缓存管理类
 * 
 */
public class UserCacheManagerUtils {

	private static final Logger logger = LoggerFactory.getLogger(UserCacheManagerUtils.class);

	public static final String TOKEN_SEED = "token_seed";

	public static final String DEFAULT_CHARSET = "UTF-8";

	private static final Charset UTF8 = StandardCharsets.UTF_8;

	/**
	 * Expiry in seconds passed to expire and setex; changing it through setSessionTimeout affects
	 * later calls only, not keys already stored.
	 */
	private int sessionTimeout = 3600;

	private JedisPool jedisPool;

	/**
	 * Volatile so a thread that skips the lock in getInstance sees a fully constructed object.
	 */
	private static volatile UserCacheManagerUtils instance;

	/**
	 * Returns null while no pool is available, and instance stays unassigned, so the next call
	 * tries construction again; callers must check for null.
	 */
	public static UserCacheManagerUtils getInstance() {
		if (instance == null) {
			synchronized (UserCacheManagerUtils.class) {
				if (instance == null) {
					UserCacheManagerUtils created = new UserCacheManagerUtils();
					// no usable instance without a pool
					if (created.jedisPool != null) {
						instance = created;
					}
				}
			}
		}
		return instance;
	}

	/**
	 * Catches every failure so construction never throws; a missing or failed pool leaves
	 * jedisPool null, which getInstance then rejects.
	 */
	private UserCacheManagerUtils() {
		try {
			jedisPool = ContextUtils.getBean(JedisPool.class);
			if (jedisPool == null) {
				logger.warn("JedisPool bean not found, trying to create from properties");
			}
		} catch (Exception err) {
			logger.error("Failed to initialize JedisPool", err);
		}
	}

	/**
	 * The IllegalStateException is caught by the callers' catch (Exception) blocks and ends as a
	 * logged error.
	 */
	private Jedis getResource() {
		if (jedisPool == null) {
			throw new IllegalStateException("JedisPool not initialized");
		}
		return jedisPool.getResource();
	}

	/**
	 * Reads the key made of userName's UTF-8 bytes as given; an empty value counts as a miss. A
	 * stored value that is not a TenantUser makes the cast throw, which is logged before null is
	 * returned. A null userName throws before the try and is not caught.
	 */
	public TenantUser getUserCache(String userName) {
		final byte[] userNameBytes = userName.getBytes(UTF8);
		try (Jedis jedis = getResource()) {
			byte[] value = jedis.get(userNameBytes);
			if (value != null && value.length > 0) {
				jedis.expire(userNameBytes, sessionTimeout);
				return (TenantUser) byteToObject(value);
			}
		} catch (JedisConnectionException e) {
			logger.error("Redis connection error in getUserCache", e);
		} catch (Exception e) {
			logger.error("Error in getUserCache", e);
		}
		return null;
	}

	/**
	 * For example "u1" becomes "user.info.login.tenant:u1"; cacheUser and disCacheUser both build
	 * their key here.
	 */
	private String createUserCacheKey(String uname) {
		return "user.info.login.tenant:" + uname;
	}

	public Object byteToObject(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}

		try (ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
				ObjectInputStream oi = new ObjectInputStream(bi)) {
			return oi.readObject();
		} catch (Exception e) {
			logger.error("Error deserializing object", e);
			return null;
		}
	}

	/**
	 * Returns the stored seed if it is not blank, otherwise generates one and stores it with
	 * setnx. When setnx returns 0, another client stored a seed first, so that one is re-read and
	 * returned. Returns null if generation or Redis fails; no expiry is set on the seed.
	 */
	public String findSeed() {
		try (Jedis jedis = getResource()) {
			String seed = jedis.get(TOKEN_SEED);
			if (StringUtils.isBlank(seed)) {
				try {
					seed = TokenGenerator.genSeed();
					// only the first seed stored is kept; a later caller uses that one
					if (jedis.setnx(TOKEN_SEED, seed) == 0) {
						seed = jedis.get(TOKEN_SEED);
					}
				} catch (EncryptException e) {
					logger.error("Error generating seed", e);
					return null;
				}
			}
			return seed;
		} catch (Exception e) {
			logger.error("Error in findSeed", e);
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends Serializable> T getSessionCacheAttribute(String sid, String key) {
		byte[] keyBytes = sid.getBytes(UTF8);
		byte[] fieldBytes = key.getBytes(UTF8);

		try (Jedis jedis = getResource()) {
			byte[] value = jedis.hget(keyBytes, fieldBytes);
			if (value != null && value.length > 0) {
				// The expiry applies to the whole hash, so all attributes of one session share a
				// single TTL.
				jedis.expire(sid.getBytes(UTF8), sessionTimeout);
				return (T) byteToObject(value);
			}
		} catch (JedisConnectionException e) {
			logger.error("Redis connection error in getSessionCacheAttribute", e);
		} catch (Exception e) {
			logger.error("Error in getSessionCacheAttribute", e);
		}
		return null;
	}

	public <T> void cacheUser(String uname, T user) {
		byte[] keyBytes = createUserCacheKey(uname).getBytes(UTF8);
		byte[] valueBytes = objectToByte(user);

		try (Jedis jedis = getResource()) {
			// setex writes the value and its expiry in one command.
			jedis.setex(keyBytes, sessionTimeout, valueBytes);
		} catch (JedisConnectionException e) {
			logger.error("Redis connection error in cacheUser", e);
		} catch (Exception e) {
			logger.error("Error in cacheUser", e);
		}
	}

	/**
	 * Returns null for null input or when serialization fails, for example on a non-Serializable
	 * object.
	 */
	static byte[] objectToByte(Object obj) {
		if (obj == null) {
			return null;
		}

		try (ByteArrayOutputStream bo = new ByteArrayOutputStream();
				ObjectOutputStream oo = new ObjectOutputStream(bo)) {
			oo.writeObject(obj);
			return bo.toByteArray();
		} catch (Exception e) {
			logger.error("Error serializing object", e);
			return null;
		}
	}

	public <T> void putSessionCacheAttribute(String sid, String key, T value) {
		byte[] keyBytes = sid.getBytes(UTF8);
		byte[] fieldBytes = key.getBytes(UTF8);
		byte[] valueBytes = objectToByte(value);

		try (Jedis jedis = getResource()) {
			jedis.hset(keyBytes, fieldBytes, valueBytes);
			// Issued after hset, so every put pushes the whole session's expiry forward.
			jedis.expire(sid.getBytes(UTF8), sessionTimeout);
		} catch (JedisConnectionException e) {
			logger.error("Redis connection error in putSessionCacheAttribute", e);
		} catch (Exception e) {
			logger.error("Error in putSessionCacheAttribute", e);
		}
	}

	public void disCacheUser(String uname) {
		try (Jedis jedis = getResource()) {
			jedis.del(createUserCacheKey(uname));
		} catch (JedisConnectionException e) {
			logger.error("Redis connection error in disCacheUser", e);
		} catch (Exception e) {
			logger.error("Error in disCacheUser", e);
		}
	}

	public void removeSessionCacheAttribute(String sid, String key) {
		try (Jedis jedis = getResource()) {
			// Removes only this field and leaves the session hash's expiry unchanged.
			jedis.hdel(sid.getBytes(UTF8), key.getBytes(UTF8));
		} catch (JedisConnectionException e) {
			logger.error("Redis connection error in removeSessionCacheAttribute", e);
		} catch (Exception e) {
			logger.error("Error in removeSessionCacheAttribute", e);
		}
	}

	public void setSessionTimeout(int sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

}
