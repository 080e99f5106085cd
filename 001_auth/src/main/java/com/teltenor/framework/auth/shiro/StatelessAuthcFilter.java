/*
 * Shiro access filter that authenticates each request on its own from a token in the authority
 * header, without a server session. Paths that match an exclude pattern pass without login.
 * Otherwise onAccessDenied logs the subject in with a BearerToken and copies the token, user,
 * tenant, user code and locale into InvocationInfoProxy; on failure it answers 401 JSON or
 * redirects to login. afterCompletion clears the thread context after each request.
 */
package com.teltenor.framework.auth.shiro;

import com.alibaba.fastjson2.JSON;
import com.teltenor.framework.auth.PLMCAuthConfiguration;
import com.teltenor.framework.auth.session.SessionManager;
import com.teltenor.framework.auth.session.SpringContextTools;
import com.teltenor.framework.auth.session.UserContext;
import com.teltenor.framework.auth.token.TokenFactory;
import com.teltenor.framework.auth.token.TokenInfo;
import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.core.response.CommonResponse;

import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.apache.shiro.authc.AuthenticationException;
import org.apache.shiro.authc.BearerToken;
import org.apache.shiro.subject.Subject;
import org.apache.shiro.web.filter.AccessControlFilter;
import org.apache.shiro.web.util.WebUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 无状态认证过滤器：按 authority 请求头中的 token 登录，
 * 成功后填充 InvocationInfoProxy，请求结束时清空
 */
public class StatelessAuthcFilter extends AccessControlFilter {

    /**
     * 携带 token 的请求头名
     */
    public static final String AUTHORITY = "authority";

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private String sysid;

    private String multiDomain;

    private String casServer;

    private PLMCAuthConfiguration plmcAuthConfiguration;

    private TokenFactory tokenFactory;

    @Override
    protected boolean isAccessAllowed(ServletRequest request, ServletResponse response, Object mappedValue) {
        // plmc.shiro.filterExcludes：逗号分隔的 Ant 路径，直接放行
        String filterExcludes = plmcAuthConfiguration.getFilterExcludes();
        // A blank setting excludes nothing, so every request goes on to onAccessDenied.
        if (StringUtils.isNotBlank(filterExcludes)) {
            for (String pattern : filterExcludes.split(",")) {
                if (StringUtils.isNotBlank(pattern) && pathsMatch(pattern.trim(), request)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean onAccessDenied(ServletRequest request, ServletResponse response) throws Exception {
        HttpServletRequest httpRequest = WebUtils.toHttp(request);
        String token = httpRequest.getHeader(AUTHORITY);
        if (StringUtils.isNotBlank(token)) {
            try {
                // login hands the BearerToken to the configured realm; any AuthenticationException
                // it throws leads to onLoginFail instead of propagating.
                Subject subject = getSubject(request, response);
                subject.login(new BearerToken(token));
                // The cast holds only when the accepting realm returns a TokenInfo principal, as
                // StatelessRealm does.
                fillInvocationInfo(token, (TokenInfo) subject.getPrincipal());
                return true;
            } catch (AuthenticationException e) {
                logger.debug("token认证失败：{}", e.getMessage());
            }
        }
        // This is reached when there is no token or the token was rejected; returning false stops
        // the filter chain.
        onLoginFail(httpRequest, WebUtils.toHttp(response));
        return false;
    }

    private void fillInvocationInfo(String token, TokenInfo tokenInfo) {
        InvocationInfoProxy.setToken(token);
        // Ids arrive as strings; toLong keeps null as null, and a non-numeric value makes
        // Long.valueOf throw NumberFormatException.
        InvocationInfoProxy.setUserid(toLong(tokenInfo.getUserId()));
        InvocationInfoProxy.setTenantid(toLong(tokenInfo.getTenantid()));
        // User code and locale come from the session manager, not the token; with no user context
        // both stay unset.
        UserContext userContext = SpringContextTools.getBean(SessionManager.class).getUserContext();
        if (userContext != null) {
            InvocationInfoProxy.setUsercode(userContext.getUserCode());
            InvocationInfoProxy.setLocale(userContext.getLocale());
        }
    }

    private static Long toLong(String value) {
        return value == null ? null : Long.valueOf(value);
    }

    /**
     * ajax 或服务间调用返回 401，其余重定向到登录页
     */
    private void onLoginFail(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Any request that sent a token gets JSON with code 401, even if it was not an ajax call.
        if (StringUtils.isNotBlank(request.getHeader(AUTHORITY))
                || "XMLHttpRequest".equalsIgnoreCase(request.getHeader("X-Requested-With"))) {
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            response.setContentType("application/json;charset=UTF-8");
            response.getWriter().write(JSON.toJSONString(
                    CommonResponse.error(HttpServletResponse.SC_UNAUTHORIZED, "未登录或登录已失效")));
        } else if (StringUtils.isNotBlank(casServer)) {
            // With a CAS server set, the full request URL goes along as the service parameter of
            // the login redirect.
            WebUtils.issueRedirect(request, response, getLoginUrl(),
                    Collections.singletonMap("service", request.getRequestURL().toString()));
        } else {
            WebUtils.issueRedirect(request, response, getLoginUrl());
        }
    }

    @Override
    public void afterCompletion(ServletRequest request, ServletResponse response, Exception exception) {
        // afterCompletion also runs when the chain threw, so the next request on a pooled thread
        // starts with an empty context.
        InvocationInfoProxy.reset();
    }

    public void setSysid(String sysid) {
        this.sysid = sysid;
    }

    public void setMultiDomain(String multiDomain) {
        this.multiDomain = multiDomain;
    }

    public void setCasServer(String casServer) {
        this.casServer = casServer;
    }

    public void setPLMCAuthConfiguration(PLMCAuthConfiguration plmcAuthConfiguration) {
        this.plmcAuthConfiguration = plmcAuthConfiguration;
    }

    public void setTokenFactory(TokenFactory tokenFactory) {
        this.tokenFactory = tokenFactory;
    }
}
