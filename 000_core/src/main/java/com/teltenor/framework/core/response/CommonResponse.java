/*
 * Envelope for service answers holding code, msg and data. The static factories set code to
 * SUCCESS_CODE, ERROR_CODE or a caller-given value, and isSuccess tests only that code. The
 * no-argument constructor and setters let JSON libraries build it from text, as the test does.
 */
package com.teltenor.framework.core.response;

import java.io.Serializable;

/**
 * 通用返回结果，code 为 0 表示成功
 */
public class CommonResponse<T> implements Serializable {

    private static final long serialVersionUID = -2313505245924470404L;

    public static final int SUCCESS_CODE = 0;

    public static final int ERROR_CODE = -1;

    private Integer code;

    private String msg;

    private T data;

    public CommonResponse() {
    }

    public CommonResponse(Integer code, String msg, T data) {
        this.code = code;
        this.msg = msg;
        this.data = data;
    }

    public static <T> CommonResponse<T> success() {
        return new CommonResponse<>(SUCCESS_CODE, "success", null);
    }

    public static <T> CommonResponse<T> success(T data) {
        return new CommonResponse<>(SUCCESS_CODE, "success", data);
    }

    public static <T> CommonResponse<T> success(String msg, T data) {
        return new CommonResponse<>(SUCCESS_CODE, msg, data);
    }

    public static <T> CommonResponse<T> error(String msg) {
        return new CommonResponse<>(ERROR_CODE, msg, null);
    }

    public static <T> CommonResponse<T> error(Integer code, String msg) {
        // The code is stored exactly as given, so passing 0 here produces a response that
        // isSuccess reports as successful.
        return new CommonResponse<>(code, msg, null);
    }

    public boolean isSuccess() {
        // The null check comes first because the comparison unboxes code and would throw on null;
        // for example, 500 or null gives false and only 0 gives true.
        return code != null && code == SUCCESS_CODE;
    }

    public Integer getCode() {
        return code;
    }

    public void setCode(Integer code) {
        this.code = code;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
