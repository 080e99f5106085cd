/*
 * Keeps the Spring ApplicationContext in a static field once Spring calls setApplicationContext on
 * this component, so code outside the container can look up beans by type or by name and type.
 */
package com.teltenor.framework.core.context;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * 持有 ApplicationContext，供非 Spring 管理的类静态获取 bean
 */
@Component
public class ContextCoreUtil implements ApplicationContextAware {

    private static ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        // Until Spring has created this component the field is null, so a getBean call before then
        // throws NullPointerException.
        ContextCoreUtil.applicationContext = context;
    }

    public static <T> T getBean(Class<T> clazz) {
        return applicationContext.getBean(clazz);
    }

    public static <T> T getBean(String name, Class<T> clazz) {
        return applicationContext.getBean(name, clazz);
    }
}
