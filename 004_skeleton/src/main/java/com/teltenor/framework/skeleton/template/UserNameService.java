/*
 * Turns a user code into a display name by checking a Redis cache first, then calling a remote
 * lookup service and writing its reply back to the cache. Each failure path falls back to
 * returning the code itself, so callers get the code back whenever no name can be found. These
 * paths are a missing cache, a missing host, an empty reply or an exception. fillUserNames applies
 * the lookup to a VO's creator and updater codes.
 */
package com.teltenor.framework.skeleton.template;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.teltenor.framework.core.context.ContextCoreUtil;
import com.teltenor.framework.skeleton.refer.constants.MetaDataUrlconstants;
import com.teltenor.framework.skeleton.refer.util.ReferHttpClientUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * @Description: 根据用户编码查询用户名称的公共服务
 */
@Service
public class UserNameService {

    private static final Logger logger = LoggerFactory.getLogger(UserNameService.class);

    /**
     * refer端-根据人员唯一码获取 用户信息
     */
    private static final String REFER_CACHE_KEY = "refer_cache_key:idm-employee:";

    /**
     * Optional; when it is absent, getBaseHost looks the bean up from the application context at
     * call time.
     */
    @Autowired(required = false)
    private MetaDataUrlconstants metaDataUrlconstants;

    @Autowired(required = false)
    private RedisTemplate<String, String> redisTemplate;

    /**
     * 根据用户编码获取用户名称
     *
     * @param userCode 用户编码
     * @return 用户名称，如果无法获取则返回userCode
     */
    public String getUserName(String userCode) {
        if (StringUtils.isBlank(userCode)) {
            return null;
        }
        // Codes starting with "admin", and the one fixed code, skip both the cache and the remote
        // lookup and are returned as they are.
        if (userCode.startsWith("admin") || "sampleuser".equals(userCode)) {
            return userCode;
        }

        try {
            String cacheKey = REFER_CACHE_KEY + userCode;
            RedisTemplate<String, String> template = getRedisTemplate();
            if (template == null) {
                return userCode;
            }

            Object cacheValue = template.opsForValue().get(cacheKey);
            // A hit holds either the full JSON reply or, after an empty reply, the bare code. Both
            // non-JSON content and JSON without userName give back the code.
            if (cacheValue != null) {
                // 查无此人时缓存的是 userCode 本身，不是 JSON
                JSONObject jsonObject = JSON.isValidObject(cacheValue.toString()) ? JSON.parseObject(cacheValue.toString()) : null;
                if (jsonObject != null && jsonObject.containsKey("userName")) {
                    return jsonObject.getString("userName");
                }
                return userCode;
            }

            String baseHost = getBaseHost();
            if (StringUtils.isBlank(baseHost)) {
                return userCode;
            }

            Map<String, Object> params = new HashMap<>();
            params.put("userCode", userCode);
            // The fixed service path is appended to the base host with no separator added.
            String url = baseHost + "plmc-idm-web/commonrefer/getAuditInfo";

            try {
                String jsonResponse = ReferHttpClientUtils.getAndHeader(url, params);
                if (StringUtils.isBlank(jsonResponse)) {
                    // An empty reply is cached as the bare code for 10 minutes, so repeated
                    // lookups of an unknown code skip the remote call until the entry expires.
                    template.opsForValue().set(cacheKey, userCode, 10, TimeUnit.MINUTES);
                    return userCode;
                } else {
                    JSONObject jsonObject = JSON.parseObject(jsonResponse);
                    // The raw reply is cached for one day before the userName check. A reply
                    // without that key is therefore also cached, and later reads return the code.
                    template.opsForValue().set(cacheKey, jsonResponse, 1L, TimeUnit.DAYS);
                    if (jsonObject == null || !jsonObject.containsKey("userName")) {
                        return userCode;
                    }
                    return jsonObject.getString("userName");
                }
            } catch (Exception e) {
                // Remote or parsing errors are not cached, so the next call tries the lookup
                // again.
                logger.warn("获取用户名失败, userCode: {}", userCode, e);
                return userCode;
            }
        } catch (Exception e) {
            logger.warn("获取用户名异常, userCode: {}", userCode, e);
            return userCode;
        }
    }

    /**
     * 填充BaseVO的创建人和更新人名称
     */
    public void fillUserNames(BaseVO baseVO) {
        // A null VO is ignored, and a blank code leaves the matching name field untouched.
        if (baseVO == null) {
            return;
        }
        if (StringUtils.isNotBlank(baseVO.getCreateUserCode())) {
            baseVO.setCreateUserName(getUserName(baseVO.getCreateUserCode()));
        }
        if (StringUtils.isNotBlank(baseVO.getUpdateUserCode())) {
            baseVO.setUpdateUserName(getUserName(baseVO.getUpdateUserCode()));
        }
    }

    private String getBaseHost() {
        if (metaDataUrlconstants != null) {
            return metaDataUrlconstants.getBaseHost();
        }
        try {
            MetaDataUrlconstants urlconstants = ContextCoreUtil.getBean(MetaDataUrlconstants.class);
            return urlconstants != null ? urlconstants.getBaseHost() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Tries the bean named "redisTemplate" first, then any RedisTemplate bean by type. A null
     * result makes getUserName return the code unchanged.
     */
    private RedisTemplate<String, String> getRedisTemplate() {
        if (redisTemplate != null) {
            return redisTemplate;
        }
        try {
            return ContextCoreUtil.getBean("redisTemplate", RedisTemplate.class);
        } catch (Exception e) {
            try {
                return ContextCoreUtil.getBean(RedisTemplate.class);
            } catch (Exception ex) {
                return null;
            }
        }
    }
}
