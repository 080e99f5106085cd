/*
 * Marks a property for ReferSerializer, which reads referCode and isString from it when Jackson
 * builds that property's serializer.
 */
package com.teltenor.framework.skeleton.refer.annotation;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.teltenor.framework.skeleton.refer.serialize.ReferSerializer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotationsInside
@JsonSerialize(using = ReferSerializer.class)
public @interface ReferSerialTransfer {
    // 参照代码，多个以逗号分隔
    String referCode() default "";
    /**
     * Read as a string. Only "true", in any letter case, makes ReferSerializer emit an array even
     * for a single id.
     */
    String isString() default "false";
}
