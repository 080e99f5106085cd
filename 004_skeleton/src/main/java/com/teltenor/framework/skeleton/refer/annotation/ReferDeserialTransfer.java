/*
 * Meta-annotation that makes Jackson deserialize the annotated property with ReferDeserializer.
 * Runtime retention lets Jackson read it, and JacksonAnnotationsInside lets it stand in for the
 * bundled @JsonDeserialize.
 */
package com.teltenor.framework.skeleton.refer.annotation;

import com.fasterxml.jackson.annotation.JacksonAnnotationsInside;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.teltenor.framework.skeleton.refer.serialize.ReferDeserializer;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
@JacksonAnnotationsInside
@JsonDeserialize(using = ReferDeserializer.class)
public @interface ReferDeserialTransfer {
}
