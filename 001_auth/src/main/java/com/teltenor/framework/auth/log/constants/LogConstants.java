/*
 * Three fixed string keys for log data: current user name, call thread id and current tenant id.
 */
package com.teltenor.framework.auth.log.constants;

/**
 * 日志常量定义
 */
public class LogConstants {

    public static final String CURRENT_USERNAME = "current_user_name";

    public static final String THREAD_CALLID = "call_thread_id";

    public static final String CURRENT_TENANTID = "current_tenant_id";

}
