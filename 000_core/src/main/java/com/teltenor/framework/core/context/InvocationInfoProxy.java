/*
 * Holds per-thread request data in one InvocationInfo object reached through a ThreadLocal: tenant
 * id, user id, user code, token, locale and two free-form key/value maps. Every getter and setter
 * works on the calling thread's object, which is created on first access. reset removes that
 * object, so a pooled thread starts empty on its next request.
 */
package com.teltenor.framework.core.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程级调用上下文：认证过滤器在请求开始时填入，请求结束时 reset
 */
public final class InvocationInfoProxy {

    /**
     * withInitial means get never returns null: the first access on a thread builds an empty
     * InvocationInfo, so getters give null instead of failing.
     */
    private static final ThreadLocal<InvocationInfo> THREAD_LOCAL = ThreadLocal.withInitial(InvocationInfo::new);

    private InvocationInfoProxy() {
    }

    public static Long getTenantid() {
        return THREAD_LOCAL.get().tenantid;
    }

    public static void setTenantid(Long tenantid) {
        THREAD_LOCAL.get().tenantid = tenantid;
    }

    public static Long getUserid() {
        return THREAD_LOCAL.get().userid;
    }

    public static void setUserid(Long userid) {
        THREAD_LOCAL.get().userid = userid;
    }

    public static String getUsercode() {
        return THREAD_LOCAL.get().usercode;
    }

    public static void setUsercode(String usercode) {
        THREAD_LOCAL.get().usercode = usercode;
    }

    public static String getToken() {
        return THREAD_LOCAL.get().token;
    }

    public static void setToken(String token) {
        THREAD_LOCAL.get().token = token;
    }

    public static String getLocale() {
        return THREAD_LOCAL.get().locale;
    }

    public static void setLocale(String locale) {
        THREAD_LOCAL.get().locale = locale;
    }

    public static Object getParameter(String key) {
        return THREAD_LOCAL.get().parameters.get(key);
    }

    public static void setParameter(String key, Object value) {
        THREAD_LOCAL.get().parameters.put(key, value);
    }

    public static Object getExtendAttribute(String key) {
        return THREAD_LOCAL.get().extendAttributes.get(key);
    }

    public static void setExtendAttribute(String key, Object value) {
        THREAD_LOCAL.get().extendAttributes.put(key, value);
    }

    /**
     * 清空当前线程的上下文
     */
    public static void reset() {
        // This removes the object rather than clearing its fields, so the next access builds a
        // fresh InvocationInfo with new empty maps.
        THREAD_LOCAL.remove();
    }

    private static final class InvocationInfo {
        private Long tenantid;
        private Long userid;
        private String usercode;
        private String token;
        private String locale;
        /**
         * Plain HashMaps are used because only the owning thread reaches them; a put on an
         * existing key replaces its value.
         */
        private final Map<String, Object> parameters = new HashMap<>();
        private final Map<String, Object> extendAttributes = new HashMap<>();
    }
}
