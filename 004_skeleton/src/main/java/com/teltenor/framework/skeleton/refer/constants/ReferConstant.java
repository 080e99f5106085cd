/*
 * Field names used in refer result objects. The id, code and name values match the keys
 * ReferSerializer writes in its fallback object.
 */
package com.teltenor.framework.skeleton.refer.constants;

/**
 * 参照返回字段参数
 *
 */
public class ReferConstant {
	public static final String REFER_ID = "id";
	public static final String REFER_CODE = "code";
	public static final String REFER_NAME = "name";
	public static final String REFER_PARENTID = "parentId";
	public static final String REFER_ALL = "allfields";
	public static final String HEAD_authority="authority";
	
}
