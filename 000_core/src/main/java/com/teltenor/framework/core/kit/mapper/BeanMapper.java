/*
 * Copies properties from one object into a new instance of a target class using Spring BeanUtils.
 */
package com.teltenor.framework.core.kit.mapper;

import org.springframework.beans.BeanUtils;

/**
 * 对象属性复制
 */
public class BeanMapper {

    private BeanMapper() {
    }

    /**
     * 创建 destinationClass 的新实例，并复制 source 的同名属性
     */
    public static <T> T map(Object source, Class<T> destinationClass) {
        if (source == null) {
            return null;
        }
        // instantiateClass needs a usable no-argument constructor on destinationClass;
        // copyProperties then matches properties by name.
        T destination = BeanUtils.instantiateClass(destinationClass);
        BeanUtils.copyProperties(source, destination);
        return destination;
    }
}
