package com.teltenor.framework.skeleton.template.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 带子实体处理的service 标签
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})

public @interface SubEntity {

    /***
     * 子实体对象的serviceName bean 名称
     * @return
     */
    String serviceName() default "";


    /**
     * 主表与子表关联的字段
     * @return
     */
    String pidName() default "pid";

}
