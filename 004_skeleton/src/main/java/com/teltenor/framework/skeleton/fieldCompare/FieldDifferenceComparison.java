/*
 * Runtime field annotation read by CompareDifferenceUtil: only annotated fields are compared,
 * isCompare can leave one out of compareObj, and name becomes the difference's columnName.
 */
package com.teltenor.framework.skeleton.fieldCompare;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface FieldDifferenceComparison {

	/**
	 * 该字段是否需要参与比较对象布尔值，默认true
	 */
	boolean isCompare() default true;

	/**
	 * 该字段的名称，多用于比较之后生成日志的字段含义
	 */
	String name() default "";
}
