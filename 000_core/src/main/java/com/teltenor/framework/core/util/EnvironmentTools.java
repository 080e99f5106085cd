/*
 * Exposes the common.env.base-host setting as a bean; the #{null} default leaves baseHost null
 * when the property is absent.
 */
package com.teltenor.framework.core.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 环境配置
 */
@Component
public class EnvironmentTools {

    /**
     * 前端/网关地址，以 / 结尾
     */
    @Value("${common.env.base-host:#{null}}")
    private String baseHost;

    public String getBaseHost() {
        return baseHost;
    }
}
