/*
 * Unchecked exception for business errors; the message given becomes both the exception message
 * and the value of getErrorMsg.
 */
package com.teltenor.framework.core.exception;

/**
 * 业务异常
 */
public class BusinessException extends RuntimeException {

    private static final long serialVersionUID = 4060322377391564497L;

    private Integer errorCode;

    private String errorMsg;

    public BusinessException(String errorMsg) {
        super(errorMsg);
        this.errorMsg = errorMsg;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
