package com.teltenor.framework.auth.session;

import com.teltenor.framework.core.context.ContextCoreUtil;

/**
 * 静态获取 Spring bean，即 ContextCoreUtil
 */
public class SpringContextTools extends ContextCoreUtil {

}
