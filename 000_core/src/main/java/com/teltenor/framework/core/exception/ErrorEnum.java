/*
 * Maps numeric error codes to messages; getErrorMsgByCode scans values() in declaration order and
 * returns the first match.
 */
package com.teltenor.framework.core.exception;

/**
 * 错误码
 */
public enum ErrorEnum {

    STATUS_PARAM_ERROR(400, "参数验证错误");

    private final Integer errorCode;

    private final String errorMsg;

    ErrorEnum(Integer errorCode, String errorMsg) {
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public Integer getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    /**
     * 按错误码取错误信息，未知错误码返回 null
     */
    public static String getErrorMsgByCode(Integer errorCode) {
        for (ErrorEnum errorEnum : values()) {
            // equals is called on the constant's own code, so a null argument does not throw; it
            // matches nothing, and the loop ends by returning null.
            if (errorEnum.errorCode.equals(errorCode)) {
                return errorEnum.errorMsg;
            }
        }
        return null;
    }
}
