/*
 * Issues and checks one-time request keys kept in Redis. encrypt stores the MD5 hex of the content
 * joined to a salt under a prefixed key for one minute. validKey later reads the http-security-key
 * header of the current request, recomputes the same digest and accepts it only if Redis still
 * holds that value, then deletes the entry so each key passes once. Both methods return false
 * instead of throwing, and both look up the Redis template from the context on every call.
 */
package com.teltenor.framework.skeleton.util;

import cn.hutool.crypto.digest.DigestUtil;

import com.teltenor.framework.core.context.ContextCoreUtil;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * query参数加解密
 */
@Component
public class DataTransferEncrypt {

    private static final Logger logger = LoggerFactory.getLogger(DataTransferEncrypt.class);

    private static final String HTTP_SECURITY_KEY_PREFIX = "http-security-key:";

    /**
     * Static so both methods share one value; Spring fills it through the instance setter below,
     * so it stays null until this bean has been created.
     */
    private static String salt;

    @Value("${plmc.security.salt:change-me-salt}")
    public void setSalt(String salt) {
        DataTransferEncrypt.salt = salt;
    }

    /**
     * 加密代码
     * @param content 待签名的内容，签名结果缓存一分钟
     */
    public Boolean encrypt(String content) {
        if (StringUtils.isBlank(content)) {
            return false;
        }
        try {
            RedisTemplate<String, String> redisTemplate = getRedisTemplate();
            // 对内容进行签名
            String newContent = content + "_" + salt;
            // The key is the raw content and the value its digest: for content "abc" the entry is
            // the prefix plus "abc", mapped to md5 of "abc_" plus the salt, and it expires after
            // 60 seconds.
            redisTemplate.opsForValue().set(HTTP_SECURITY_KEY_PREFIX + content, DigestUtil.md5Hex(newContent), 1L, TimeUnit.MINUTES);
            return true;
        } catch (Exception e) {
            logger.error("加密失败, content: {}", content, e);
            return false;
        }
    }

    /**
     * 验证key是否正确
     */
    public Boolean validKey() {
        try {
            // This is null on a thread with no bound request, such as an async task, and
            // validation then fails.
            ServletRequestAttributes attributes = (ServletRequestAttributes) RequestContextHolder.getRequestAttributes();
            if (attributes == null) {
                logger.warn("无法获取请求上下文");
                return false;
            }
            HttpServletRequest request = attributes.getRequest();
            String httpSecurityKey = request.getHeader("http-security-key");
            if (StringUtils.isBlank(httpSecurityKey)) {
                return false;
            }

            RedisTemplate<String, String> redisTemplate = getRedisTemplate();

            String newContent = httpSecurityKey + "_" + salt;
            String securityKey = DigestUtil.md5Hex(newContent);
            String redisKey = redisTemplate.opsForValue().get(HTTP_SECURITY_KEY_PREFIX + httpSecurityKey);
            // A missing or expired entry reads as null, so equals fails without a separate null
            // check.
            if (securityKey.equals(redisKey)) {
                // 验证成功后删除key
                redisTemplate.delete(HTTP_SECURITY_KEY_PREFIX + httpSecurityKey);
                return true;
            }
            return false;
        } catch (Exception e) {
            logger.error("验证key失败", e);
            return false;
        }
    }

    /**
     * 获取RedisTemplate实例
     */
    @SuppressWarnings("unchecked")
    private RedisTemplate<String, String> getRedisTemplate() {
        // Prefers the bean named redisTemplate; if that lookup throws, it falls back to looking
        // the bean up by type.
        try {
            // 尝试按名称获取
            return (RedisTemplate<String, String>) ContextCoreUtil.getBean("redisTemplate", RedisTemplate.class);
        } catch (Exception e) {
            // 按类型获取
            return (RedisTemplate<String, String>) ContextCoreUtil.getBean(RedisTemplate.class);
        }
    }
}
