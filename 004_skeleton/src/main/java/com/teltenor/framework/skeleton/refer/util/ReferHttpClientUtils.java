/*
 * Sends outbound HTTP GET and POST requests through two shared, pooled Apache HttpClient instances
 * and returns each response body as a string. Plain URLs use one client and URLs starting with
 * "https" use a second client with TLS certificate and hostname checks. The public overloads fill
 * in default timeouts or content types, then pass the work to post, postForm or the private get.
 * Each request gets a fresh security-key header and, where one can be found, an authority header
 * taken from the servlet request, its attributes or the invocation context. handleResponse turns
 * the status code into a body string, null, or a BusinessException. Both clients are static state
 * built when the class loads, and shutdown closes them.
 */
package com.teltenor.framework.skeleton.refer.util;

import com.baomidou.mybatisplus.core.toolkit.IdWorker;
import com.teltenor.framework.core.context.ContextCoreUtil;
import com.teltenor.framework.core.context.InvocationInfoProxy;
import com.teltenor.framework.core.exception.BusinessException;
import com.teltenor.framework.skeleton.util.DataTransferEncrypt;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * All members are static, so every caller in the JVM shares the same two connection pools and
 * their limits.
 */
public class ReferHttpClientUtils {

    private static final Logger logger = LoggerFactory.getLogger(ReferHttpClientUtils.class);

    // 默认超时时间（毫秒）
    private static final int DEFAULT_CONN_TIMEOUT = 60000;
    private static final int DEFAULT_READ_TIMEOUT = 60000;

    // 连接池配置
    private static final int DEFAULT_MAX_TOTAL = 200;  // 最大连接数
    private static final int DEFAULT_MAX_PER_ROUTE = 100;  // 每个路由的最大连接数
    private static final int DEFAULT_VALIDATE_AFTER_INACTIVITY = 5000;  // 连接验证间隔（毫秒）
    private static final int DEFAULT_CONNECTION_TTL = 60;  // 连接存活时间（秒）

    // 线程安全的单例HttpClient实例
    private static volatile CloseableHttpClient httpClient;
    /**
     * Both client fields are volatile so the double-checked lazy creation in getHttpClient
     * publishes a fully built client to other threads; LOCK guards only that creation.
     */
    private static volatile CloseableHttpClient httpsClient;
    private static final Object LOCK = new Object();

    static {
        // 初始化HTTP连接池
        initializeHttpClients();
    }

    /**
     * 初始化HTTP客户端连接池
     */
    private static void initializeHttpClients() {
        // HTTP连接池配置
        PoolingHttpClientConnectionManager httpPool = new PoolingHttpClientConnectionManager();
        // Up to 200 connections in total, but at most 100 to any one host and port, so a single
        // busy target can hold only half the pool.
        httpPool.setMaxTotal(DEFAULT_MAX_TOTAL);
        httpPool.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE);
        // A pooled connection idle for more than 5000 ms is checked for staleness before it is
        // leased again, which avoids sending on a socket the server has already closed.
        httpPool.setValidateAfterInactivity(DEFAULT_VALIDATE_AFTER_INACTIVITY);

        // The plain client is always built here. Connections are closed once they are 60 seconds
        // old even if still in use for keep-alive, and a background evictor closes ones idle for
        // 30 seconds.
        httpClient = HttpClients.custom()
                .setConnectionManager(httpPool)
                .setConnectionTimeToLive(DEFAULT_CONNECTION_TTL, TimeUnit.SECONDS)
                .evictIdleConnections(30, TimeUnit.SECONDS)
                .build();

        // HTTPS连接池配置
        try {
            // TLS setup can fail with a GeneralSecurityException; that is caught below so class
            // loading still succeeds and the plain client stays usable.
            httpsClient = createSSLHttpClient();
        } catch (GeneralSecurityException e) {
            // When this happens httpsClient stays null, and the first https request retries
            // creation in getHttpClient, where a second failure is thrown to the caller.
            logger.warn("SSL HttpClient 初始化失败，将在首次使用时创建", e);
        }
    }

    /**
     * 获取HttpClient实例（线程安全）
     */
    private static CloseableHttpClient getHttpClient(boolean isHttps) throws GeneralSecurityException {
        if (isHttps) {
            // Double-checked locking: the unsynchronized null test keeps the common path
            // lock-free, and the second test inside the lock stops two threads that both saw null
            // from each building a client.
            if (httpsClient == null) {
                synchronized (LOCK) {
                    if (httpsClient == null) {
                        httpsClient = createSSLHttpClient();
                    }
                }
            }
            return httpsClient;
        } else {
            // The plain client is returned without a null check because the static initializer
            // always assigns it.
            return httpClient;
        }
    }

    /**
     * 创建SSL HttpClient
     */
    private static CloseableHttpClient createSSLHttpClient() throws GeneralSecurityException {
        try {
            // 使用JVM默认信任库校验服务端证书
            SSLContext sslContext = new SSLContextBuilder()
                    .build();

            // DefaultHostnameVerifier rejects a server whose certificate does not match the
            // requested host name.
            SSLConnectionSocketFactory sslSocketFactory = new SSLConnectionSocketFactory(
                    sslContext,
                    new DefaultHostnameVerifier()
            );

            // 注册HTTP和HTTPS连接工厂
            Registry<ConnectionSocketFactory> socketFactoryRegistry = RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory())
                    .register("https", sslSocketFactory)
                    .build();

            // This pool gets its own registry so https connections use the socket factory above;
            // its size and validation settings match the plain pool, but the two pools count
            // connections separately.
            PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager(socketFactoryRegistry);
            connectionManager.setMaxTotal(DEFAULT_MAX_TOTAL);
            connectionManager.setDefaultMaxPerRoute(DEFAULT_MAX_PER_ROUTE);
            connectionManager.setValidateAfterInactivity(DEFAULT_VALIDATE_AFTER_INACTIVITY);

            return HttpClients.custom()
                    .setSSLSocketFactory(sslSocketFactory)
                    .setConnectionManager(connectionManager)
                    .setConnectionTimeToLive(DEFAULT_CONNECTION_TTL, TimeUnit.SECONDS)
                    .evictIdleConnections(30, TimeUnit.SECONDS)
                    .build();
        } catch (GeneralSecurityException e) {
            logger.error("创建 SSL HttpClient 失败", e);
            // The error is logged and then rethrown, so the static initializer and getHttpClient
            // each decide how to react to it.
            throw e;
        }
    }

    /**
     * 发送post请求
     */
    public static String postParameters(String url, String parameterStr) throws ConnectException,
            SocketTimeoutException, Exception {
        // A null request means addCommonHeaders falls back to the request bound to the current
        // thread, if there is one.
        return post(url, parameterStr, "application/x-www-form-urlencoded", null);
    }

	public static String postParameters(String url, String parameterStr, Integer connTimeout, Integer readTimeout)
			throws ConnectException, SocketTimeoutException, Exception {
		// Null timeouts are allowed here and become the 60000 ms defaults in buildRequestConfig.
		return post(url, parameterStr, "application/x-www-form-urlencoded", null, connTimeout, readTimeout);
	}

    public static String postByJson(String url, String parameterStr) throws ConnectException, SocketTimeoutException,
            Exception {
        return post(url, parameterStr, "application/json", null);
    }

	public static String postByJson(String url, String parameterStr,Integer connTimeout, Integer readTimeout)
			throws ConnectException, SocketTimeoutException, Exception {
    	return post(url, parameterStr, "application/json", null, connTimeout, readTimeout);
	}

    public static String postByJson(String url, String parameterStr, HttpServletRequest req) throws ConnectException,
            SocketTimeoutException, Exception {
        return post(url, parameterStr, "application/json", req);
    }

    public static String postParameters(String url, Map<String, String> params) throws ConnectException,
            SocketTimeoutException, Exception {
        // A null content type keeps the form entity's own urlencoded type, and null headers means
        // only the security key is added.
        return postForm(url, params, null, null);
    }

    public static String postFormByJson(String url, Map<String, String> params, Map<String, String> headers)
            throws GeneralSecurityException, IOException {
        // The body is still encoded as form fields; only the Content-Type header says JSON, as
        // noted in postForm.
        return postForm(url, params, headers, "application/json");
    }

    public static String postParameters(String url, Map<String, String> params, Integer connTimeout,
                                        Integer readTimeout) throws ConnectException, SocketTimeoutException, Exception {
        return postForm(url, params, null, null, connTimeout, readTimeout);
    }

    public static String get(String url, HttpServletRequest req) throws GeneralSecurityException, IOException{
        // A null params map adds no query string; the headers map holds at most an authority
        // entry.
        return get(url, null, buildHeaders(req));
    }

    public static String get(String url, Map<String, ?> params, HttpServletRequest req)
            throws GeneralSecurityException, IOException {
        Map<String, String> headers = buildHeaders(req);
        return get(url, params, headers);
    }

    public static String get(String url, Map<String, ?> params, Map<String, String> headers)
            throws GeneralSecurityException, IOException {
        return get(url, params, headers, DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    public static String getAndHeader(String url,  Map<String, ?> params) throws GeneralSecurityException, IOException{
        // Unlike the request-based overloads, this one reads authority from the request bound to
        // the current thread, or from the invocation context when no request is bound.
        return get(url, params, getHeaders());
    }

    /**
     * 获取请求头信息
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();

        // Spring binds request attributes only on threads that are handling a web request, so
        // worker or scheduled threads take the invocation branch.
        if (RequestContextHolder.getRequestAttributes() != null) {
            HttpServletRequest request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
            extractHeadersFromRequest(request, headers);
        } else {
            extractHeadersFromInvocation(headers);
        }

        return headers;
    }

    /**
     * 从HTTP请求提取请求头
     */
    private static void extractHeadersFromRequest(HttpServletRequest request, Map<String, String> headers) {
        // The header wins. The request attribute is read only when the header is missing or blank.
        // This path does not consult InvocationInfoProxy, unlike buildHeaders.
        String authority = request.getHeader("authority");
        if (StringUtils.isNotBlank(authority)) {
            headers.put("authority", authority);
        } else {
            try {
                Object attrAuthority = request.getAttribute("authority");
                if (attrAuthority != null && StringUtils.isNotBlank(attrAuthority.toString())) {
                    headers.put("authority", attrAuthority.toString());
                }
            } catch (Exception e) {
                // A failure to read the attribute is logged at debug and leaves the map without
                // authority rather than failing the call.
                logger.debug("获取 authority 属性失败", e);
            }
        }
    }

    /**
     * 从InvocationInfo提取请求头
     */
    private static void extractHeadersFromInvocation(Map<String, String> headers) {
        // This reads a parameter of the invocation context, not its extend attribute as
        // buildHeaders and addCommonHeaders do.
        Object authority = InvocationInfoProxy.getParameter("authority");
        if (authority != null) {
            headers.put("authority", authority.toString());
        }
    }

    /**
     * 构建完整的请求头信息
     */
    private static Map<String, String> buildHeaders(HttpServletRequest req) {
        Map<String, String> headers = new HashMap<>();

        // A null request returns an empty map, so the GET goes out with only the security key
        // header.
        if (req != null) {
            String authority = req.getHeader("authority");
            if (StringUtils.isNotBlank(authority)) {
                headers.put("authority", authority);
            } else {
                try {
                    Object attrAuthority = req.getAttribute("authority");
                    if (attrAuthority != null && StringUtils.isNotBlank(attrAuthority.toString())) {
                        headers.put("authority", attrAuthority.toString());
                    } else {
                        // This is the third source, reached only when both the header and the
                        // attribute are missing or blank.
                        Object extendAuthority = InvocationInfoProxy.getExtendAttribute("authority");
                        if (extendAuthority != null) {
                            headers.put("authority", extendAuthority.toString());
                        }
                    }
                } catch (Exception e) {
                    logger.debug("获取 authority 失败", e);
                }
            }
        }

        return headers;
    }

    public static String post(String url, String body, String mimeType, HttpServletRequest req)
            throws ConnectException, SocketTimeoutException, Exception {
        return post(url, body, mimeType, req, DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * 执行POST请求
     */
    public static String post(String url, String body, String mimeType, HttpServletRequest req,
                              Integer connTimeout, Integer readTimeout) throws ConnectException,
            SocketTimeoutException, Exception {

        // post and postForm share one pattern: build the request, attach config and headers,
        // choose a client by scheme, execute, then turn the status into a result.
        HttpPost httpPost = new HttpPost(url);

        try {
            // 设置请求体
            if (StringUtils.isNotBlank(body)) {
                HttpEntity entity = new StringEntity(body,
                        ContentType.create(mimeType, StandardCharsets.UTF_8));
                httpPost.setEntity(entity);
            }

            // 设置请求配置
            RequestConfig requestConfig = buildRequestConfig(connTimeout, readTimeout);
            httpPost.setConfig(requestConfig);

            // 添加请求头
            addCommonHeaders(httpPost, req);

            // 判断 http 还是 https
            boolean isHttps = url.toLowerCase().startsWith("https");

            // try-with-resources closes the response after handleResponse has read or rejected it,
            // which returns the connection to the pool. Exceptions from execute, such as a
            // ConnectException or SocketTimeoutException, pass straight to the caller.
            try (CloseableHttpResponse response = getHttpClient(isHttps).execute(httpPost)) {
                return handleResponse(response);
            }

        } finally {
            // releaseConnection runs even when building the request or getting a client throws, so
            // a half-prepared request never keeps a pooled connection.
            httpPost.releaseConnection();
        }
    }

    public static String postForm(String url, Map<String, String> params, Map<String, String> headers,
                                  String contentType) throws GeneralSecurityException, IOException {
        return postForm(url, params, headers, contentType, DEFAULT_CONN_TIMEOUT, DEFAULT_READ_TIMEOUT);
    }

    /**
     * 执行Form表单POST请求
     */
    public static String postForm(String url, Map<String, String> params, Map<String, String> headers,
                                  String contentType, Integer connTimeout, Integer readTimeout)
            throws GeneralSecurityException, IOException {

        HttpPost httpPost = new HttpPost(url);

        try {
            // 设置请求参数
            if (params != null && !params.isEmpty()) {
                List<NameValuePair> formParams = new ArrayList<>();
                for (Map.Entry<String, String> entry : params.entrySet()) {
                    formParams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
                }

                UrlEncodedFormEntity entity = new UrlEncodedFormEntity(formParams, Consts.UTF_8);
                // A null contentType keeps the entity's own application/x-www-form-urlencoded
                // type. postFormByJson passes "application/json", which relabels the header only,
                // and the body stays form-encoded.
                if (contentType != null) {
                    entity.setContentType(contentType);
                }
                httpPost.setEntity(entity);
            }

            // 添加请求头
            if (headers != null && !headers.isEmpty()) {
                for (Map.Entry<String, String> entry : headers.entrySet()) {
                    // addHeader appends rather than replaces, so a caller-supplied header with the
                    // same name as one set later, such as http-security-key, is sent twice.
                    httpPost.addHeader(entry.getKey(), entry.getValue());
                }
            }

            // 添加安全头
            addSecurityHeader(httpPost);

            // 设置配置
            RequestConfig requestConfig = buildRequestConfig(connTimeout, readTimeout);
            httpPost.setConfig(requestConfig);

            // 判断 http 还是 https
            boolean isHttps = url.toLowerCase().startsWith("https");

            try (CloseableHttpResponse response = getHttpClient(isHttps).execute(httpPost)) {
                return handleResponse(response);
            }

        } finally {
            httpPost.releaseConnection();
        }
    }

    private static String get(String url, Map<String, ?> params, Map<String, String> headers,
                              Integer connTimeout, Integer readTimeout) throws GeneralSecurityException, IOException {

        // The query string is built before the request object, so the https check below is made on
        // the final URL.
        String fullUrl = buildUrlWithParams(url, params);
        HttpGet httpGet = new HttpGet(fullUrl);

        try {
            // 设置请求配置
            RequestConfig requestConfig = buildRequestConfig(connTimeout, readTimeout);
            httpGet.setConfig(requestConfig);

            // 添加安全头
            addSecurityHeader(httpGet);
            // Only the authority entry of headers is copied onto the GET; any other entries in the
            // map are not sent.
            if (headers != null && headers.containsKey("authority")) {
                httpGet.addHeader("authority", headers.get("authority"));
            }

            // 判断 http 还是 https
            boolean isHttps = fullUrl.toLowerCase().startsWith("https");

            try (CloseableHttpResponse response = getHttpClient(isHttps).execute(httpGet)) {
                return handleResponse(response);
            }

        } finally {
            httpGet.releaseConnection();
        }
    }

    /**
     * 构建请求配置
     */
    private static RequestConfig buildRequestConfig(Integer connTimeout, Integer readTimeout) {
        // Three timeouts apply. Connect and socket timeouts default to 60000 ms when null, while
        // waiting to lease a pooled connection is fixed at 5000 ms. For example, (null, 3000)
        // gives connect 60000, read 3000, lease 5000.
        return RequestConfig.custom()
                .setConnectTimeout(connTimeout != null ? connTimeout : DEFAULT_CONN_TIMEOUT)
                .setSocketTimeout(readTimeout != null ? readTimeout : DEFAULT_READ_TIMEOUT)
                .setConnectionRequestTimeout(5000)
                .build();
    }

    /**
     * 添加通用请求头
     */
    private static void addCommonHeaders(HttpRequestBase httpRequest, HttpServletRequest req) {
        HttpServletRequest request = req;
        // An explicit request takes priority; the thread-bound one is used only when req is null.
        if (request == null && RequestContextHolder.getRequestAttributes() != null) {
            request = ((ServletRequestAttributes) RequestContextHolder.getRequestAttributes()).getRequest();
        }

        if (request != null) {
            String authority = request.getHeader("authority");
            if (StringUtils.isNotBlank(authority)) {
                httpRequest.addHeader("authority", authority);
            } else {
                try {
                    Object attrAuthority = request.getAttribute("authority");
                    if (attrAuthority != null && StringUtils.isNotBlank(attrAuthority.toString())) {
                        httpRequest.addHeader("authority", attrAuthority.toString());
                    } else {
                        Object extendAuthority = InvocationInfoProxy.getExtendAttribute("authority");
                        if (extendAuthority != null) {
                            httpRequest.addHeader("authority", extendAuthority.toString());
                        }
                    }
                } catch (Exception e) {
                    logger.debug("获取 authority 失败", e);
                }
            }
        }

        // The security key is added whether or not an authority header was found.
        addSecurityHeader(httpRequest);
    }

    private static void addSecurityHeader(HttpRequestBase request) {
        // A new id from IdWorker is taken for each request, so two requests never share a key
        // value within the same generator.
        String randomKey = String.valueOf(IdWorker.getId());
        request.addHeader("http-security-key", randomKey);

        // 安全加密（如果需要）
        try {
            // Any exception from the bean lookup or the encrypt call is logged at warn and the
            // request still goes out with the plain key header.
            DataTransferEncrypt dataTransferEncrypt = ContextCoreUtil.getBean(DataTransferEncrypt.class);
            if (dataTransferEncrypt != null) {
                dataTransferEncrypt.encrypt(randomKey);
            }
        } catch (Exception e) {
            logger.warn("获取 DataTransferEncrypt Bean 失败", e);
        }
    }

    /**
     * 构建带参数的URL
     */
    private static String buildUrlWithParams(String url, Map<String, ?> params) {
        if (params == null || params.isEmpty()) {
            return url;
        }

        StringBuilder urlBuilder = new StringBuilder(url);
        boolean first = !url.contains("?");

        for (Map.Entry<String, ?> entry : params.entrySet()) {
            // Entries with null values are skipped entirely. Keys are appended unencoded, so a key
            // containing "&" or "=" changes the query's structure.
            if (entry.getValue() != null) {
                try {
                    urlBuilder.append(first ? "?" : "&")
                            .append(entry.getKey())
                            .append("=")
                            .append(URLEncoder.encode(entry.getValue().toString(), StandardCharsets.UTF_8.name()));
                    first = false;
                } catch (Exception e) {
                    // A failed encoding logs and skips only that entry; first stays unchanged, so
                    // the next pair still gets the correct separator.
                    logger.warn("URL 编码失败: {}", entry.getKey(), e);
                }
            }
        }

        return urlBuilder.toString();
    }

    /**
     * 处理响应
     */
    private static String handleResponse(CloseableHttpResponse response) throws IOException {
        int statusCode = response.getStatusLine().getStatusCode();

        // Only status 200 returns a body, read as UTF-8 whatever charset the response declares; a
        // 200 with no entity returns the empty string.
        if (statusCode == HttpStatus.SC_OK) {
            HttpEntity entity = response.getEntity();
            if (entity != null) {
                return IOUtils.toString(entity.getContent(), StandardCharsets.UTF_8);
            }
            return "";
        } else if (statusCode == HttpStatus.SC_NOT_FOUND) {
            throw new BusinessException("404, 不能连接到目标服务器!");
        } else if (statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
            throw new BusinessException("服务器错误, 状态码: " + statusCode);
        } else if (statusCode >= HttpStatus.SC_BAD_REQUEST) {
            throw new BusinessException("客户端请求错误, 状态码: " + statusCode);
        }

        // Statuses below 400 other than 200, such as 201, 204 or 302, end up here and return null,
        // so callers must handle a null result.
        return null;
    }

    /**
     * 关闭HttpClient（应用关闭时调用）
     */
    public static void shutdown() {
        // Neither field is cleared after closing, so later requests would reach closed clients;
        // call this only once no more requests will be sent.
        try {
            if (httpClient != null) {
                httpClient.close();
            }
            if (httpsClient != null) {
                httpsClient.close();
            }
        } catch (IOException e) {
            logger.error("关闭 HttpClient 失败", e);
        }
    }
}
