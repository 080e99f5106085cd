/*
 * Servlet filter that writes CORS headers and answers preflight requests itself. The constructor
 * turns baseHost into one origin string, once. Each request's Origin header is then compared to
 * that string exactly, or accepted whatever it is in dev mode. Any OPTIONS request gets 200 and
 * goes no further, whether or not its origin matched.
 */
package com.teltenor.framework.skeleton.filter;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.lang3.StringUtils;

/**
 * 跨域控制：开发模式允许任意 Origin，否则只允许 baseHost 自身的源；OPTIONS 预检请求直接应答，不进入后续过滤链
 */
public class AccessControlFilter implements Filter {

    private static final String ALLOW_METHODS = "GET, POST, PUT, DELETE, OPTIONS";

    private static final String ALLOW_HEADERS = "Origin, X-Requested-With, Content-Type, Accept, authority, http-security-key";

    private final boolean devMode;

    /**
     * baseHost 的源（协议://主机[:端口]），无法解析时为 null
     */
    private final String allowedOrigin;

    public AccessControlFilter(String devMode, String baseHost) {
        // Any value other than "true" (in any letter case), including null, leaves dev mode off.
        this.devMode = Boolean.parseBoolean(devMode);
        this.allowedOrigin = toOrigin(baseHost);
    }

    private static String toOrigin(String baseHost) {
        if (StringUtils.isBlank(baseHost)) {
            return null;
        }
        try {
            URI uri = URI.create(baseHost.trim());
            if (uri.getScheme() == null || uri.getHost() == null) {
                return null;
            }
            return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain chain)
            throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        String origin = request.getHeader("Origin");
        // When allowedOrigin is null, equals never matches, so only dev mode writes headers. The
        // request's own Origin is echoed back because credentials are allowed, and CORS forbids
        // "*" together with credentials.
        if (StringUtils.isNotBlank(origin) && (devMode || origin.equals(allowedOrigin))) {
            response.setHeader("Access-Control-Allow-Origin", origin);
            response.setHeader("Access-Control-Allow-Credentials", "true");
            response.setHeader("Access-Control-Allow-Methods", ALLOW_METHODS);
            response.setHeader("Access-Control-Allow-Headers", ALLOW_HEADERS);
            response.setHeader("Access-Control-Max-Age", "3600");
            // Vary: Origin tells caches that the response differs by requesting origin.
            response.addHeader("Vary", "Origin");
        }
        // Every OPTIONS request ends here with 200, even when no CORS headers were set. Later
        // filters and handlers never see it.
        if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(HttpServletResponse.SC_OK);
            return;
        }
        chain.doFilter(request, response);
    }
}
