package com.teltenor.framework.skeleton.fieldCompare;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记参与 CompareDifferenceUtil 比较的类，各属性均为该类的属性名
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface DifferenceComparison {

	/**
	 * 旧值属性前缀，如 before：字段 price 的旧值写入 beforePrice
	 */
	String beforeKeyPrefix() default "";

	/**
	 * 变化标记属性，写入 add、update、unchange 或 del
	 */
	String changeFlag() default "";

	/**
	 * 保存字段变化记录集合的属性
	 */
	String differnceList() default "";

	/**
	 * 集合比较时用于匹配新旧对象的属性
	 */
	String compareKey() default "";

	/**
	 * 关联父对象的属性
	 */
	String parentKey() default "";
}
