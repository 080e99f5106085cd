/*
 * Reads plmc.dingding.domain from the Spring Environment via ContextCoreUtil; it returns null when
 * the property is unset.
 */
package com.teltenor.framework.core.util;

import com.teltenor.framework.core.context.ContextCoreUtil;

import org.springframework.core.env.Environment;

/**
 * 通用工具
 */
public class Utils {

    private Utils() {
    }

    /**
     * 钉钉接入渠道的域名，取自配置 plmc.dingding.domain
     */
    public static String getDingDingDomain() {
        return ContextCoreUtil.getBean(Environment.class).getProperty("plmc.dingding.domain");
    }
}
