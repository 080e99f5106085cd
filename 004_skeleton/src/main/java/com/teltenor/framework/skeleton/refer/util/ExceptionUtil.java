/*
 * Static helpers that always throw BusinessException, with either a given message or another
 * exception's message.
 */
package com.teltenor.framework.skeleton.refer.util;

import com.teltenor.framework.core.exception.BusinessException;

/**
 * 异常包装：统一抛出 BusinessException
 */
public class ExceptionUtil {

    private ExceptionUtil() {
    }

    /**
     * Only the message is passed on; the caught exception itself is not handed to
     * BusinessException.
     */
    public static void wrappException(Exception e) {
        throw new BusinessException(e.getMessage());
    }

    public static void wrappBusinessException(String msg) {
        throw new BusinessException(msg);
    }
}
