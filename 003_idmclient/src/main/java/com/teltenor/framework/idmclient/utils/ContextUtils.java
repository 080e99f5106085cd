package com.teltenor.framework.idmclient.utils;

import com.teltenor.framework.core.context.ContextCoreUtil;

/**
 * 静态获取 Spring bean，即 ContextCoreUtil
 */
public class ContextUtils extends ContextCoreUtil {

}
