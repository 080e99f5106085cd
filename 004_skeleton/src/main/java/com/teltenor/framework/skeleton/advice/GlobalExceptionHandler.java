/*
 * Turns exceptions thrown while handling web requests into CommonResponse bodies. Four handlers
 * cover missing request parameters, unknown JSON properties and the two bean-validation failures.
 * Each of them logs the exception and wraps a detail message in a parameter-error reply through
 * genResponse. Every other exception reaches exceptionHandler, which searches the cause chain for
 * a BusinessException to choose the error code and message.
 */
package com.teltenor.framework.skeleton.advice;

import com.fasterxml.jackson.databind.exc.UnrecognizedPropertyException;
import com.teltenor.framework.core.exception.BusinessException;
import com.teltenor.framework.core.exception.ErrorEnum;
import com.teltenor.framework.core.response.CommonResponse;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;
import org.springframework.validation.BindingResult;
import org.springframework.validation.ObjectError;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.MissingServletRequestParameterException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;

/**
 * 通用异常捕获
 */
@RestControllerAdvice
public class GlobalExceptionHandler {

    private static final Logger logger = LoggerFactory.getLogger(GlobalExceptionHandler.class);

    /**
     * Fallback message returned whenever no non-blank business message can be found.
     */
    private static final String SERV_ERROR_MSG = "存在异常提示，请排查是否网络原因，如问题未解决请联系管理员或者咨询实施人员！";


    /**
     * Builds the shared parameter-error reply: the code and message come from
     * ErrorEnum.STATUS_PARAM_ERROR, and the detail text goes into data.
     */
    CommonResponse<String> genResponse(String msg,String data){
        CommonResponse<String> ret = CommonResponse.error(ErrorEnum.STATUS_PARAM_ERROR.getErrorCode(),
                ErrorEnum.STATUS_PARAM_ERROR.getErrorMsg());
        ret.setData(data);
        return ret;
    }

    @ExceptionHandler(MissingServletRequestParameterException.class)
    public CommonResponse<String> resolveMissingServletRequestParameterException(MissingServletRequestParameterException ex){
        // Passing ex after the placeholder argument makes SLF4J log its stack trace as well.
        logger.error("参数异常: 参数{}必须传递",ex.getParameterName(),ex);
        String msg = ex.getMessage();

        return genResponse("参数验证错误",msg);

    }

    @ExceptionHandler(UnrecognizedPropertyException.class)
    public CommonResponse<String> resolveUnrecognizedPropertyException(UnrecognizedPropertyException ex){
        logger.error("参数异常: 参数{}无法解析",ex.getPropertyName(),ex);
        String msg = ex.getMessage();

        return genResponse("参数验证错误",msg);

    }

    @ExceptionHandler(ConstraintViolationException.class)
    public CommonResponse<String> resolveConstraintViolationException(ConstraintViolationException ex){
        logger.error("参数异常",ex);
        String msg = ex.getMessage();

        // Joins each violation message with commas, so "must not be null" and "size must be 1-10"
        // become "must not be null,size must be 1-10", in the set's iteration order. With no
        // violations, the exception's own message is kept.
        Set<ConstraintViolation<?>> constraintViolations = ex.getConstraintViolations();
        if(!CollectionUtils.isEmpty(constraintViolations)){
            StringBuilder msgBuilder = new StringBuilder();
            for (ConstraintViolation<?> constraintViolation : constraintViolations) {
                msgBuilder.append(constraintViolation.getMessage()).append(",");
            }
            String errorMessage = msgBuilder.toString();
            // Drops the trailing comma left by the loop.
            if (errorMessage.length() > 1) {
                errorMessage = errorMessage.substring(0,errorMessage.length()-1);
            }
            msg = errorMessage;
        }

        return genResponse("参数验证错误",msg);
    }

    @ExceptionHandler(MethodArgumentNotValidException.class)
    public CommonResponse<String> resolveMethodArgumentNotValidException(MethodArgumentNotValidException ex){
        logger.error("参数异常",ex);
        BindingResult result = ex.getBindingResult();
        List<ObjectError> objectErrors = result.getAllErrors();
        String msg = ex.getMessage();
        if(!CollectionUtils.isEmpty(objectErrors)){
            StringBuilder msgBuilder = new StringBuilder();
            // Prefixes the bound object's name, so object "user" with errors "a" and "b" yields
            // "user:a,b".
            msgBuilder.append(result.getObjectName()).append(":");
            for (ObjectError objectError : objectErrors) {
                msgBuilder.append(objectError.getDefaultMessage()).append(",");
            }
            String errorMessage = msgBuilder.toString();
            if (errorMessage.length() > 1) {
                errorMessage = errorMessage.substring(0,errorMessage.length()-1);
            }
            msg = errorMessage;
        }

        return genResponse("参数验证错误",msg);
    }


    /**
     * Spring prefers the more specific handlers above, so this one receives only exceptions that
     * none of them match.
     */
    @ExceptionHandler(Exception.class)
    public CommonResponse<ErrorEnum> exceptionHandler(HttpServletRequest request, Exception e) {
        // Innermost BusinessException in the cause chain, or null when there is none.
        Throwable throwable = getBusinessException(e);
        String errorMsg = null;
        if (!Objects.isNull(throwable)) {
            Integer errorCode = ((BusinessException)throwable).getErrorCode();
            errorMsg = ((BusinessException)throwable).getErrorMsg();
            // A code is used only when ErrorEnum knows it. A blank business message then falls
            // back to the enum's text, and after that to SERV_ERROR_MSG.
            if ((errorCode != null) && StringUtils.isNotBlank(ErrorEnum.getErrorMsgByCode(errorCode))) {
                if (StringUtils.isBlank(errorMsg)) {
                    errorMsg = ErrorEnum.getErrorMsgByCode(errorCode);
                }
                return CommonResponse.error(errorCode, StringUtils.isNotBlank(errorMsg) ? errorMsg : SERV_ERROR_MSG);
            }
        }
        // With no known code the reply is a generic error, still carrying any non-blank business
        // message.
        return CommonResponse.error(StringUtils.isNotBlank(errorMsg) ? errorMsg : SERV_ERROR_MSG);
    }

    /**
     * Walks the cause chain recursively, logging each link, and returns the deepest
     * BusinessException. For example, Runtime→Business(A)→Business(B) returns B. It returns null
     * when the chain holds none.
     */
    private Throwable getBusinessException(Throwable e){
        if (e == null){
            return null;
        }
        if (e instanceof BusinessException) {
            logger.error("方法异常",e);
            Throwable temp = getBusinessException(e.getCause());
            if (temp == null){
                return e;
            }
            return temp;
        } else if (null != e.getCause()) {
            logger.error("方法异常",e);
            return getBusinessException(e.getCause());
        }
        logger.error("方法异常",e);
        // 异常链中没有业务异常，由调用方给出通用提示
        return null;
    }



}
