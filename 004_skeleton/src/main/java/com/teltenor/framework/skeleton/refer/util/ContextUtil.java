package com.teltenor.framework.skeleton.refer.util;

import com.teltenor.framework.core.context.ContextCoreUtil;

/**
 * 静态获取 Spring bean，同 ContextCoreUtil
 */
public class ContextUtil extends ContextCoreUtil {
}
