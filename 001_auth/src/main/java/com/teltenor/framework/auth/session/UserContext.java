/*
 * Holds a user's session data for JSON storage: code, locale, access channel and last access time.
 * The auth filter copies userCode and locale into InvocationInfoProxy.
 */
package com.teltenor.framework.auth.session;

/**
 * 在线会话中保存的用户上下文（JSON）
 */
public class UserContext {

    private String userCode;

    private String locale;

    /**
     * 接入渠道，如 dingding_channel
     */
    private String customerChannel;

    /**
     * 最近一次访问时间（毫秒）
     */
    private Long currentTs;

    public String getUserCode() {
        return userCode;
    }

    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public String getCustomerChannel() {
        return customerChannel;
    }

    public void setCustomerChannel(String customerChannel) {
        this.customerChannel = customerChannel;
    }

    public Long getCurrentTs() {
        return currentTs;
    }

    public void setCurrentTs(Long currentTs) {
        this.currentTs = currentTs;
    }
}
