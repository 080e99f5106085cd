/*
 * Registers AccessControlFilter as a servlet filter on every URL pattern at order 1, so it runs
 * ahead of filters registered with higher order values. The filter is built once at startup from
 * two properties: the dev-debug mode, passed as the raw string with default "false", and the base
 * host, which is null when unset.
 */
package com.teltenor.framework.skeleton.filter;

import jakarta.servlet.Filter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AccessControlConfiguration {

    private static final Logger logger = LoggerFactory.getLogger(AccessControlConfiguration.class);

    /**
     * Kept as a String and not parsed here; AccessControlFilter receives it exactly as written in
     * configuration.
     */
    @Value("${common.env.dev-debug.mode:false}")
    private String commonDevMode;

    @Value("${common.env.base-host:#{null}}")
    private String baseHost;


    @Bean("accessControlFilter")
    public FilterRegistrationBean<Filter> buildSingleSignOutFilter() {
        final FilterRegistrationBean<Filter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setOrder(1);
        filterRegistrationBean.setFilter(new AccessControlFilter(commonDevMode,baseHost));
        filterRegistrationBean.setName("accessControlFilter");
        filterRegistrationBean.addUrlPatterns("/*");

        logger.debug("AccessControlFilter initialized - devMode: {}, baseHost: {}",
            commonDevMode, baseHost);

        return filterRegistrationBean;
    }

}
