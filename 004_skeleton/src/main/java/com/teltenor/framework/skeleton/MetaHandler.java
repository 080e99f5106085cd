/*
 * Fills audit, tenant and default columns through MyBatis-Plus whenever an entity is inserted or
 * updated, taking the user and tenant from InvocationInfoProxy's per-call context. insertFill runs
 * its fill steps in a fixed order, and each step only sets a field that is still null, except dr,
 * which is always reset. Both hooks resolve a display name for the acting user through
 * getUserName. That method checks Redis first, then calls an HTTP lookup whose host comes from
 * getBaseHost, and falls back to the numeric id as text.
 */
package com.teltenor.framework.skeleton;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.baomidou.mybatisplus.core.handlers.MetaObjectHandler;
import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.teltenor.framework.core.context.ContextCoreUtil;
import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.skeleton.refer.constants.MetaDataUrlconstants;
import com.teltenor.framework.skeleton.refer.util.ReferHttpClientUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.StringUtils;
import org.apache.ibatis.reflection.MetaObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

@Component
public class MetaHandler implements MetaObjectHandler {

    private static final Logger logger = LoggerFactory.getLogger(MetaHandler.class);

    /**
     * 子表操作人标识
     */
    private static final String SUBTABLE_OPERATE_USER = "subtable_operate_user";

    /**
     * The user id is appended to this prefix, so user 42 is cached under
     * "refer_cache_key:idm-employee:42".
     */
    private static final String REFER_CACHE_KEY = "refer_cache_key:idm-employee:";

    /**
     * Optional, so the handler still loads without Redis. In that case the Redis call throws
     * inside getUserName, and the outer catch returns the id string.
     */
    @Autowired(required = false)
    private RedisTemplate<String, Object> redisTemplate;

    /**
     * May be null; getBaseHost then tries the application context instead.
     */
    @Autowired(required = false)
    private MetaDataUrlconstants metaDataUrlconstants;

    @Override
    public void insertFill(MetaObject metaObject) {
        Object primaryKey = getFieldValByName("id", metaObject);
        // A fresh id is generated on every insert, but it is only used when the entity has no id
        // of its own.
        Long pkId = IdWorker.getId();
        if (primaryKey == null) {
            setFieldValByName("id", pkId, metaObject);
        } else {
            // An existing id must be numeric text; any other value makes parseLong throw and
            // aborts the fill.
            pkId = Long.parseLong(primaryKey.toString());
        }

        // The steps run in this order, and each one checks its own field, so a value set by the
        // caller is kept.
        fillAttachmentRef(pkId, metaObject);
        fillTenantId(metaObject);
        fillUserFieldsForInsert(metaObject);
        fillCreateTime(metaObject);
        fillBillState(metaObject);
        fillDefaultFields(metaObject);
    }

    /**
     * 附件引用填充，当前不做处理
     */
    private void fillAttachmentRef(Long pkId, MetaObject metaObject) {
    }

    /**
     * 填充租户ID（只在租户ID为空时填充）
     */
    private void fillTenantId(MetaObject metaObject) {
        // A tenant already on the entity wins; with no context tenant, the field stays null.
        if (getFieldValByName("tenantId", metaObject) == null) {
            Long tenantId = InvocationInfoProxy.getTenantid();
            if (tenantId != null) {
                setFieldValByName("tenantId", tenantId, metaObject);
            }
        }
    }

    /**
     * 填充用户信息（处理子表操作人逻辑）
     */
    private void fillUserFieldsForInsert(MetaObject metaObject) {
        Long userId = InvocationInfoProxy.getUserid();
        Object createUserId = getFieldValByName("createUserId", metaObject);
        Object createUserName = getFieldValByName("createUserName", metaObject);
        // The marker is a sentinel name that callers place in createUserName to keep the user
        // lookup from overwriting it.
        boolean isSubtableOperate = SUBTABLE_OPERATE_USER.equals(createUserName);

        // Filling only happens for a positive context user id: 0, a negative id or null leaves
        // both creator fields alone.
        if (createUserId == null && userId != null && userId > 0L) {
            setFieldValByName("createUserId", userId, metaObject);
            // With the marker present, the id is still filled but the marker name stays, and no
            // Redis or HTTP lookup is made.
            if (!isSubtableOperate) {
                setFieldValByName("createUserName", getUserName(userId), metaObject);
            }
        }
    }

    /**
     * 填充创建时间
     */
    private void fillCreateTime(MetaObject metaObject) {
        if (getFieldValByName("createTime", metaObject) == null) {
            setFieldValByName("createTime", new Date(), metaObject);
        }
    }

    /**
     * 填充单据状态
     */
    private void fillBillState(MetaObject metaObject) {
        if (getFieldValByName("billState", metaObject) == null) {
            // New records start in bill state 0 unless the caller set one.
            setFieldValByName("billState", 0, metaObject);
        }
    }

    /**
     * 填充默认字段
     */
    private void fillDefaultFields(MetaObject metaObject) {
        // Unlike the other fields, dr is forced to 0 even when the caller supplied a value.
        setFieldValByName("dr", 0, metaObject);
        if (getFieldValByName("version", metaObject) == null) {
            setFieldValByName("version", 1, metaObject);
        }
    }

    @Override
    public void updateFill(MetaObject metaObject) {
        Long userId = InvocationInfoProxy.getUserid();
        Date updateTime = new Date();

        Object updateUserId = getFieldValByName("updateUserId", metaObject);
        Object updateUserName = getFieldValByName("updateUserName", metaObject);
        // Same sub-table marker rule as on insert: a marker in updateUserName is kept.
        boolean isSubtableOperate = SUBTABLE_OPERATE_USER.equals(updateUserName);

        // 只在更新人为空时填充
        if (updateUserId == null && userId != null && userId > 0L) {
            // As on insert, a caller-supplied updateUserId blocks both user fields from being
            // filled.
            setFieldValByName("updateUserId", userId, metaObject);
            if (!isSubtableOperate) {
                setFieldValByName("updateUserName", getUserName(userId), metaObject);
            }
        }

        // 更新时间总是要设置
        setFieldValByName("updateTime", updateTime, metaObject);
    }

    /**
     * Resolves a name in three tiers: the cached JSON's userName, then the HTTP response's
     * userName, then the id as a string. For example, a cache hit of {"userName":"x"} returns "x",
     * while a blank host returns "42" for user 42.
     */
    private String getUserName(Long userId) {
        if (userId == null) {
            return null;
        }
        try {
            // 先从Redis缓存中获取用户详情
            String cacheKey = REFER_CACHE_KEY + userId;
            // The cached value may be a full JSON response or the bare id stored after an empty
            // reply.
            Object cacheValue = redisTemplate.opsForValue().get(cacheKey);
            if (cacheValue != null) {
                JSONObject jsonObject = JSON.parseObject(cacheValue.toString());
                if (jsonObject != null && jsonObject.containsKey("userName")) {
                    return jsonObject.getString("userName");
                }
            }
            
            // 调用plmc-idm-web获取用户详情
            String baseHost = getBaseHost();
            // Without a host there is nothing to call, so the id text is returned and nothing is
            // cached.
            if (StringUtils.isBlank(baseHost)) {
                return userId.toString();
            }
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("userId", userId);
            String url = baseHost + "plmc-idm-web/commonrefer/getAuditInfo";
            try {
                String jsonResponse = ReferHttpClientUtils.getAndHeader(url, params);
                if (StringUtils.isBlank(jsonResponse)) {
                    // An empty reply is cached as the id for 10 minutes, which limits repeated
                    // calls for unknown users.
                    redisTemplate.opsForValue().set(cacheKey, userId, 10L, TimeUnit.MINUTES);
                } else {
                    JSONObject jsonObject = JSON.parseObject(jsonResponse);
                    // A non-empty reply is cached for a day even if it lacks userName, in which
                    // case the method falls through to the id.
                    redisTemplate.opsForValue().set(cacheKey, jsonResponse, 1L, TimeUnit.DAYS);
                    if (jsonObject != null && jsonObject.containsKey("userName")) {
                        return jsonObject.getString("userName");
                    }
                }
            } catch (Exception e) {
                // The inner catch covers the HTTP call and the cache write; the outer one covers
                // the cache read and JSON parsing. Both only log, so an insert or update never
                // fails because of a name lookup.
                logger.warn("获取用户名失败, userId: {}", userId, e);
            }
        } catch (Exception e) {
            logger.warn("获取用户名异常, userId: {}", userId, e);
        }
        return userId.toString();
    }

    /**
     * 获取基础主机地址
     */
    private String getBaseHost() {
        // 如果metaDataUrlconstants已注入，直接使用
        if (metaDataUrlconstants != null) {
            // The injected bean takes precedence over any lookup.
            return metaDataUrlconstants.getBaseHost();
        }
        // 否则尝试从ApplicationContext中获取
        try {
            // Any failure here, such as a missing bean or an uninitialised context, gives null,
            // and getUserName treats null as a blank host.
            MetaDataUrlconstants urlconstants = ContextCoreUtil.getBean(MetaDataUrlconstants.class);
            return urlconstants != null ? urlconstants.getBaseHost() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
